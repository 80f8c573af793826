package pt.drabevik.android.paginasamarelas.common;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import pt.drabevik.android.paginasamarelas.R;
import pt.drabevik.android.paginasamarelas.domain.Banner;
import pt.drabevik.android.paginasamarelas.domain.Banner.BannerArray;
import pt.drabevik.android.paginasamarelas.domain.Detail;
import pt.drabevik.android.paginasamarelas.domain.Detail.DetailArray;
import pt.drabevik.android.paginasamarelas.domain.GenericBOItem;
import pt.drabevik.android.paginasamarelas.domain.GenericBOItem.GenericBOItemArray;
import pt.drabevik.android.paginasamarelas.domain.MoreItem;
import pt.drabevik.android.paginasamarelas.domain.MoreItem.MoreArray;
import pt.drabevik.android.paginasamarelas.domain.Result;
import pt.drabevik.android.paginasamarelas.domain.Result.ResultArray;
import pt.drabevik.android.paginasamarelas.domain.ShowParams;
import pt.drabevik.android.paginasamarelas.domain.request.BannerRequest;
import pt.drabevik.android.paginasamarelas.domain.request.DetailRequest;
import pt.drabevik.android.paginasamarelas.domain.request.LocationRequest;
import pt.drabevik.android.paginasamarelas.domain.request.RatingRequest;
import pt.drabevik.android.paginasamarelas.domain.request.SearchRequest;
import pt.drabevik.android.paginasamarelas.domain.request.SubCategoryRequest;
import pt.drabevik.android.paginasamarelas.domain.request.WebRequest;

public class PAClient {
	public static final int POSTS_QUANTITY = 10;
	/**
	 * The same 30 s (30 * 1000 ms) applies to the connect timeout and to the socket read timeout.
	 */
	private static final int timeout = 30 * 1000;

	/**
	 * Gets the banner
	 * 
	 * @param context
	 *            Context
	 * @param language
	 *            Device language
	 * @param dbType
	 *            Database type
	 * @param familyId
	 *            Category selected
	 * @param searchText
	 *            Text being searched for
	 * @param districtId
	 *            District selected
	 * @param local
	 *            Locality selected
	 * @param subCategory
	 *            Subcategory selected
	 * @return First banner, or null if none
	 * @throws IOException
	 *             Connection error
	 * @throws JsonParseException
	 *             Parse exception
	 */
	public static Banner getBanner(Context context, String language, String dbType,
			String familyId, String searchText, String districtId,
			String local, String subCategory) throws IOException,
			JsonParseException {
		// Every call in this class POSTs a JSON body to the endpoint_url resource plus a path.
		// Each builds its own DefaultHttpClient and never shuts it down.
		String url = context.getString(R.string.endpoint_url) + "/getBanners";

		DefaultHttpClient httpclient = new DefaultHttpClient();

		HttpParams httpParameters = httpclient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
		HttpConnectionParams.setSoTimeout(httpParameters, timeout);

		Gson gson = new Gson();

		HttpPost httppost = new HttpPost(url);
		httppost.setHeader("Content-type", "application/json");

		// The empty first argument is sent as is by every request in this class.
		BannerRequest request = new BannerRequest("", language, dbType,
				Utils.getDeviceName(), familyId, searchText, districtId, local,
				subCategory);
		HttpResponse response;
		Banner banner = null;
		try {
			Log.d("Get Banners", gson.toJson(request));
			StringEntity postBody = new StringEntity(gson.toJson(request));
			httppost.setEntity(postBody);
			response = httpclient.execute(httppost);
			if (response.getStatusLine().getStatusCode() == 200) {
				InputStreamReader entityContentReader = new InputStreamReader(
						response.getEntity().getContent());
				BannerArray responseArr = gson.fromJson(entityContentReader,
						BannerArray.class); // Deserialize
				// Only the first banner is used. An empty array gives null.
				if (responseArr.array.length > 0)
					banner = responseArr.array[0];
				else
					return null;
			} else {
				// Any status other than 200 becomes an IOException, and the response body is its
				// message.
				throw new IOException(inputStreamString(response.getEntity()
						.getContent()));
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} catch (NullPointerException e) {
			return null;
		}

		return banner;
	}

	/**
	 * Retrieves the categories of the application
	 * 
	 * @param context
	 *            Context
	 * @param language
	 *            Device language
	 * @param dbType
	 *            Database type
	 * @return Array of categories
	 * @throws IOException
	 *             Connection error
	 * @throws JsonParseException
	 *             Parse exception
	 */
	public static GenericBOItem[] getCategories(Context context, String language,
			String dbType) throws IOException, JsonParseException {
		String url = context.getString(R.string.endpoint_url) + "/getFamilies";

		DefaultHttpClient httpclient = new DefaultHttpClient();

		HttpParams httpParameters = httpclient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
		HttpConnectionParams.setSoTimeout(httpParameters, timeout);

		Gson gson = new Gson();

		HttpPost httppost = new HttpPost(url);
		httppost.setHeader("Content-type", "application/json");

		WebRequest request = new WebRequest("", language, dbType,
				Utils.getDeviceName());
		HttpResponse response;
		try {
			Log.d("Get Categories", gson.toJson(request));
			StringEntity postBody = new StringEntity(gson.toJson(request));
			httppost.setEntity(postBody);
			response = httpclient.execute(httppost);
			if (response.getStatusLine().getStatusCode() == 200) {
				InputStreamReader entityContentReader = new InputStreamReader(
						response.getEntity().getContent());
				GenericBOItemArray responseArr = gson.fromJson(
						entityContentReader, GenericBOItemArray.class); // Deserialize
				// Gson leaves a field null when the JSON lacks it, so callers can get null as well
				// as an empty array.
				return responseArr.categories;
			} else {
				throw new IOException(inputStreamString(response.getEntity()
						.getContent()));
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Retrieves the subcategories of the application
	 * 
	 * @param context
	 *            Context
	 * @param language
	 *            Device language
	 * @param dbType
	 *            Database type
	 * @param parentId
	 *            Parent category identifier
	 * @return Array of subcategories
	 * @throws IOException
	 *             Connection error
	 * @throws JsonParseException
	 *             Parse exception
	 */
	public static GenericBOItem[] getSubCategories(Context context,
			String language, String dbType, int parentId) throws IOException,
			JsonParseException {
		String url = context.getString(R.string.endpoint_url) + "/getTitles";

		DefaultHttpClient httpclient = new DefaultHttpClient();

		HttpParams httpParameters = httpclient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
		HttpConnectionParams.setSoTimeout(httpParameters, timeout);

		Gson gson = new Gson();

		HttpPost httppost = new HttpPost(url);
		httppost.setHeader("Content-type", "application/json");

		WebRequest request = new SubCategoryRequest("", language, dbType,
				Utils.getDeviceName(), parentId);
		HttpResponse response;
		try {
			Log.d("Get SubCategories", gson.toJson(request));
			StringEntity postBody = new StringEntity(gson.toJson(request));
			httppost.setEntity(postBody);
			response = httpclient.execute(httppost);
			if (response.getStatusLine().getStatusCode() == 200) {
				InputStreamReader entityContentReader = new InputStreamReader(
						response.getEntity().getContent());
				GenericBOItemArray responseArr = gson.fromJson(
						entityContentReader, GenericBOItemArray.class); // Deserialize
				// The reply is read through the same categories field as the top-level categories.
				return responseArr.categories;
			} else {
				throw new IOException(inputStreamString(response.getEntity()
						.getContent()));
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Retrieves the provinces of the application
	 * 
	 * @param context
	 *            Context
	 * @param language
	 *            Device language
	 * @param dbType
	 *            Database type
	 * @return Array of provinces
	 * @throws IOException
	 *             Connection error
	 * @throws JsonParseException
	 *             Parse exception
	 */
	public static GenericBOItem[] getProvinces(Context context, String language,
			String dbType) throws IOException, JsonParseException {
		String url = context.getString(R.string.endpoint_url) + "/getProvinces";

		DefaultHttpClient httpclient = new DefaultHttpClient();

		HttpParams httpParameters = httpclient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
		HttpConnectionParams.setSoTimeout(httpParameters, timeout);

		Gson gson = new Gson();

		HttpPost httppost = new HttpPost(url);
		httppost.setHeader("Content-type", "application/json");

		WebRequest request = new WebRequest("", language, dbType,
				Utils.getDeviceName());
		HttpResponse response;
		try {
			Log.d("Get Provinces", gson.toJson(request));
			StringEntity postBody = new StringEntity(gson.toJson(request));
			httppost.setEntity(postBody);
			response = httpclient.execute(httppost);
			if (response.getStatusLine().getStatusCode() == 200) {
				InputStreamReader entityContentReader = new InputStreamReader(
						response.getEntity().getContent());
				GenericBOItemArray responseArr = gson.fromJson(
						entityContentReader, GenericBOItemArray.class); // Deserialize
				// Provinces come back in the categories field as well.
				return responseArr.categories;
			} else {
				throw new IOException(inputStreamString(response.getEntity()
						.getContent()));
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Retrieves the locations of a province
	 * 
	 * @param context
	 *            Context
	 * @param language
	 *            Device language
	 * @param dbType
	 *            Database type
	 * @param parentId
	 *            Province identifier
	 * @return Array of locations
	 * @throws IOException
	 *             Connection error
	 * @throws JsonParseException
	 *             Parse exception
	 */
	public static GenericBOItem[] getProvinces(Context context, String language,
			String dbType, int parentId) throws IOException,
			JsonParseException {
		String url = context.getString(R.string.endpoint_url) + "/getLocations";

		DefaultHttpClient httpclient = new DefaultHttpClient();

		HttpParams httpParameters = httpclient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
		HttpConnectionParams.setSoTimeout(httpParameters, timeout);

		Gson gson = new Gson();

		HttpPost httppost = new HttpPost(url);
		httppost.setHeader("Content-type", "application/json");

		WebRequest request = new LocationRequest("", language, dbType,
				Utils.getDeviceName(), parentId);
		HttpResponse response;
		try {
			// The log tag is the same as the other getProvinces overload, so the two cannot be
			// told apart in the log.
			Log.d("Get Provinces", gson.toJson(request));
			StringEntity postBody = new StringEntity(gson.toJson(request));
			httppost.setEntity(postBody);
			response = httpclient.execute(httppost);
			if (response.getStatusLine().getStatusCode() == 200) {
				InputStreamReader entityContentReader = new InputStreamReader(
						response.getEntity().getContent());
				GenericBOItemArray responseArr = gson.fromJson(
						entityContentReader, GenericBOItemArray.class); // Deserialize
				return responseArr.categories;
			} else {
				throw new IOException(inputStreamString(response.getEntity()
						.getContent()));
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Retrieves the media types
	 * 
	 * @param context
	 *            Context
	 * @param language
	 *            Device language
	 * @param dbType
	 *            Database type
	 * @return Array of media types
	 * @throws IOException
	 *             Connection error
	 * @throws JsonParseException
	 *             Parse exception
	 */
	public static GenericBOItem[] getMediaTypes(Context context, String language,
			String dbType) throws IOException, JsonParseException {
		String url = context.getString(R.string.endpoint_url) + "/getMediaType";

		DefaultHttpClient httpclient = new DefaultHttpClient();

		HttpParams httpParameters = httpclient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
		HttpConnectionParams.setSoTimeout(httpParameters, timeout);

		Gson gson = new Gson();

		HttpPost httppost = new HttpPost(url);
		httppost.setHeader("Content-type", "application/json");

		WebRequest request = new WebRequest("", language, dbType,
				Utils.getDeviceName());
		HttpResponse response;
		try {
			// The log tag is the same one getCategories uses.
			Log.d("Get Categories", gson.toJson(request));
			StringEntity postBody = new StringEntity(gson.toJson(request));
			httppost.setEntity(postBody);
			response = httpclient.execute(httppost);
			if (response.getStatusLine().getStatusCode() == 200) {
				InputStreamReader entityContentReader = new InputStreamReader(
						response.getEntity().getContent());
				GenericBOItemArray responseArr = gson.fromJson(
						entityContentReader, GenericBOItemArray.class); // Deserialize
				return responseArr.categories;
			} else {
				throw new IOException(inputStreamString(response.getEntity()
						.getContent()));
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Retrieves the main categories of the application
	 * 
	 * @param context
	 *            Context
	 * @param language
	 *            Device language
	 * @param dbType
	 *            Database type
	 * @return Array of categories
	 * @throws IOException
	 *             Connection error
	 * @throws JsonParseException
	 *             Parse exception
	 */
	public static GenericBOItem[] getMainCategories(Context context,
			String language, String dbType) throws IOException, JsonParseException {
		String url = context.getString(R.string.endpoint_url)
				+ "/getMainCategories";

		DefaultHttpClient httpclient = new DefaultHttpClient();

		HttpParams httpParameters = httpclient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
		HttpConnectionParams.setSoTimeout(httpParameters, timeout);

		Gson gson = new Gson();

		HttpPost httppost = new HttpPost(url);
		httppost.setHeader("Content-type", "application/json");

		WebRequest request = new WebRequest("", language, dbType,
				Utils.getDeviceName());
		HttpResponse response;
		try {
			// This log line also records the full URL.
			Log.d("Get Main ",
					url + " " + gson.toJson(request));
			StringEntity postBody = new StringEntity(gson.toJson(request));
			httppost.setEntity(postBody);
			response = httpclient.execute(httppost);
			if (response.getStatusLine().getStatusCode() == 200) {
				InputStreamReader entityContentReader = new InputStreamReader(
						response.getEntity().getContent());
				GenericBOItemArray responseArr = gson.fromJson(
						entityContentReader, GenericBOItemArray.class); // Deserialize
				return responseArr.categories;
			} else {
				throw new IOException(inputStreamString(response.getEntity()
						.getContent()));
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Search with specified parameters
	 * 
	 * @param context
	 *            Context of the application
	 * @param language
	 *            Language id
	 * @param databaseType
	 *            Database requested
	 * @param latitude
	 *            Latitude of source
	 * @param longitude
	 *            Longitude of source
	 * @param searchText
	 *            Text being searched for
	 * @param districtId
	 *            District selected for search
	 * @param local
	 *            Locality selected for search
	 * @param familyId
	 *            Category selected for search
	 * @param subCategory
	 *            Subcategory selected for search
	 * @param contactType
	 *            Type of contact
	 * @param contact
	 *            Contact
	 * @param startingItem
	 *            Starting search item
	 * @param responseQuantity
	 *            Number of items to return
	 * @param nic
	 *            NIC identifier
	 * @param orderType
	 *            Sort order
	 * @return Search results
	 * @throws IOException
	 *             Connection error
	 * @throws JsonParseException
	 *             Parse exception
	 */
	public static Result[] search(Context context, String language,
			String databaseType, double latitude, double longitude,
			String searchText, String districtId, String local,
			String familyId, String subCategory, String contactType,
			String contact, int startingItem, int responseQuantity, int nic,
			int orderType) throws IOException, JsonParseException {
		String url = context.getString(R.string.endpoint_url) + "/search";

		DefaultHttpClient httpclient = new DefaultHttpClient();

		HttpParams httpParameters = httpclient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
		HttpConnectionParams.setSoTimeout(httpParameters, timeout);

		Gson gson = new Gson();

		HttpPost httppost = new HttpPost(url);
		httppost.setHeader("Content-type", "application/json");

		// The argument order here differs from the method's own parameter order, because familyId
		// comes before latitude.
		SearchRequest request = new SearchRequest("", language, databaseType,
				Utils.getDeviceName(), familyId, latitude, longitude,
				searchText, districtId, local, subCategory, contactType,
				contact, startingItem, responseQuantity, nic, orderType);
		HttpResponse response;
		try {
			Log.d("Search", gson.toJson(request));
			StringEntity postBody = new StringEntity(gson.toJson(request));
			httppost.setEntity(postBody);
			response = httpclient.execute(httppost);
			if (response.getStatusLine().getStatusCode() == 200) {
				InputStreamReader entityContentReader = new InputStreamReader(
						response.getEntity().getContent());
				ResultArray responseArr = gson.fromJson(entityContentReader,
						ResultArray.class); // Deserialize
				return responseArr.array;
			} else {
				throw new IOException(inputStreamString(response.getEntity()
						.getContent()));
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Retrieves details of a selected entity
	 * 
	 * @param context
	 *            Context of the application
	 * @param language
	 *            Language id
	 * @param databaseType
	 *            Database requested
	 * @param id
	 *            Identifier of the entity
	 * @return Information of the entity
	 * @throws IOException
	 *             Connection error
	 * @throws JsonParseException
	 *             Parse exception
	 */
	public static Detail getDetails(Context context, String language,
			String databaseType, String id, double latitude, double longitude)
			throws IOException, JsonParseException {
		String url = context.getString(R.string.endpoint_url)
				+ "/getCustomerDetail";

		DefaultHttpClient httpclient = new DefaultHttpClient();

		HttpParams httpParameters = httpclient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
		HttpConnectionParams.setSoTimeout(httpParameters, timeout);

		Gson gson = new Gson();

		HttpPost httppost = new HttpPost(url);
		httppost.setHeader("Content-type", "application/json");

		// The coordinates are sent as strings, built with Double.toString, for example 38.7
		// becomes "38.7".
		DetailRequest request = new DetailRequest("", language, databaseType,
				Utils.getDeviceName(), id, Double.toString(latitude),
				Double.toString(longitude));
		HttpResponse response;

		try {
			Log.d("Get Details", gson.toJson(request));
			StringEntity postBody = new StringEntity(gson.toJson(request));
			httppost.setEntity(postBody);
			response = httpclient.execute(httppost);
			if (response.getStatusLine().getStatusCode() == 200) {
				InputStreamReader entityContentReader = new InputStreamReader(
						response.getEntity().getContent());
				DetailArray responseArr = gson.fromJson(entityContentReader,
						DetailArray.class); // Deserialize
				return responseArr.detail;
			} else {
				throw new IOException(inputStreamString(response.getEntity()
						.getContent()));
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}

	}

	/**
	 * Submits a rating for a selected entity
	 * 
	 * @param context
	 *            Context of the application
	 * @param language
	 *            Language id
	 * @param databaseType
	 *            Database requested
	 * @param id
	 *            Identifier of the entity
	 * @param nic
	 *            NIC identifier
	 * @param rating
	 *            Rating given
	 * @return true if the server answered "OK"
	 * @throws IOException
	 *             Connection error
	 * @throws JsonParseException
	 *             Parse exception
	 */
	public static boolean insertRating(Context context, String language,
			String databaseType, String id, String nic, int rating)
			throws IOException, JsonParseException {
		String url = context.getString(R.string.endpoint_url) + "/insertRating";

		DefaultHttpClient httpclient = new DefaultHttpClient();

		HttpParams httpParameters = httpclient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
		HttpConnectionParams.setSoTimeout(httpParameters, timeout);

		Gson gson = new Gson();

		HttpPost httppost = new HttpPost(url);
		httppost.setHeader("Content-type", "application/json");

		// Along with the device name, the request carries the device's ANDROID_ID.
		RatingRequest request = new RatingRequest("", language, databaseType,
				Utils.getDeviceName(), nic, id, rating, Settings.Secure.getString(
						context.getContentResolver(),
						Settings.Secure.ANDROID_ID));
		HttpResponse response;

		try {
			Log.d("Insert Rating", gson.toJson(request));
			StringEntity postBody = new StringEntity(gson.toJson(request));
			httppost.setEntity(postBody);
			response = httpclient.execute(httppost);
			if (response.getStatusLine().getStatusCode() == 200) {
				InputStreamReader entityContentReader = new InputStreamReader(
						response.getEntity().getContent());

				// A reply that is not a JSON object throws from JsonParser or getAsJsonObject, and
				// those are not IOExceptions, so they pass through uncaught.
				JsonParser parser = new JsonParser();
				JsonElement jsonElement = parser.parse(entityContentReader);

				JsonObject jsonObject = jsonElement.getAsJsonObject();
				// The reply must be a JSON object with a string field "d". Only "OK" counts as
				// success, compared case-sensitively.
				String responseString = jsonObject.getAsJsonPrimitive("d")
						.getAsString();

				if (responseString.equals("OK")) {
					return true;
				} else {
					return false;
				}

			} else {
				throw new IOException(inputStreamString(response.getEntity()
						.getContent()));
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}

	}

	/**
	 * Retrieves the items for the more fragment
	 * 
	 * @param context
	 *            Context
	 * @param language
	 *            Device language
	 * @param dbType
	 *            Database type
	 * @return Array of items
	 * @throws IOException
	 *             Connection error
	 * @throws JsonParseException
	 *             Parse exception
	 */
	public static MoreItem[] getMore(Context context, String language, String dbType)
			throws IOException, JsonParseException {
		String url = context.getString(R.string.endpoint_url) + "/getMore";

		DefaultHttpClient httpclient = new DefaultHttpClient();

		HttpParams httpParameters = httpclient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
		HttpConnectionParams.setSoTimeout(httpParameters, timeout);

		Gson gson = new Gson();

		HttpPost httppost = new HttpPost(url);
		httppost.setHeader("Content-type", "application/json");

		WebRequest request = new WebRequest("", language, dbType,
				Utils.getDeviceName());
		HttpResponse response;
		try {
			// The log tag says "Get Banners" although the call is /getMore.
			Log.d("Get Banners", gson.toJson(request));
			StringEntity postBody = new StringEntity(gson.toJson(request));
			httppost.setEntity(postBody);
			response = httpclient.execute(httppost);
			if (response.getStatusLine().getStatusCode() == 200) {
				InputStreamReader entityContentReader = new InputStreamReader(
						response.getEntity().getContent());
				MoreArray responseArr = gson.fromJson(entityContentReader,
						MoreArray.class); // Deserialize
				return responseArr.array;
			} else {
				throw new IOException(inputStreamString(response.getEntity()
						.getContent()));
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}

	}

	/**
	 * Retrieves params to show in layout
	 * 
	 * @param context
	 *            Context
	 * @param language
	 *            Device language
	 * @param dbType
	 *            Database type
	 * @return ShowParams
	 * @throws IOException
	 *             Connection error
	 * @throws JsonParseException
	 *             Parse exception
	 */
	public static ShowParams getShowParams(Context context, String language,
			String dbType) throws IOException, JsonParseException {
		String url = context.getString(R.string.endpoint_url) + "/getParamsShow";

		DefaultHttpClient httpclient = new DefaultHttpClient();

		HttpParams httpParameters = httpclient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
		HttpConnectionParams.setSoTimeout(httpParameters, timeout);

		Gson gson = new Gson();

		HttpPost httppost = new HttpPost(url);
		httppost.setHeader("Content-type", "application/json");

		WebRequest request = new WebRequest("", language, dbType,
				Utils.getDeviceName());
		HttpResponse response;
		try {
			Log.d("Get Params", gson.toJson(request));
			StringEntity postBody = new StringEntity(gson.toJson(request));
			httppost.setEntity(postBody);
			response = httpclient.execute(httppost);
			if (response.getStatusLine().getStatusCode() == 200) {
				InputStreamReader entityContentReader = new InputStreamReader(
						response.getEntity().getContent());
				GenericBOItemArray responseArr = gson.fromJson(
						entityContentReader, GenericBOItemArray.class); // Deserialize

				ShowParams params = new ShowParams();
				// The flags arrive as id/name pairs, and the name "1" means show. Ids that are not
				// recognised are ignored, and flags missing from the reply keep the defaults of
				// ShowParams.
				for (GenericBOItem gItem : responseArr.categories) {
					if (gItem.getId().equals("SHOW_FAM_TIT")) {
						if (gItem.getName().equals("1")) {
							params.setShowFamily(true);
						} else {
							params.setShowFamily(false);
						}
					} else if (gItem.getId().equals("SHOW_LOC")) {
						if (gItem.getName().equals("1")) {
							params.setShowLocation(true);
						} else {
							params.setShowLocation(false);
						}
					} else if (gItem.getId().equals("SHOW_TITLES")) {
						if (gItem.getName().equals("1")) {
							params.setShowTitles(true);
						} else {
							params.setShowTitles(false);
						}
					}
				}

				return params;
			} else {
				throw new IOException(inputStreamString(response.getEntity()
						.getContent()));
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} catch (NullPointerException e) {
			return null;
		}

	}

	/**
	 * Converts the InputStream of a Response to String
	 * 
	 * @param stream
	 *            Input stream content
	 * @return String representation
	 */
	public static String inputStreamString(InputStream stream) {
		// The stream is decoded with the platform default charset. Line breaks are dropped, so a
		// body of "a\nb" becomes "ab".
		BufferedReader br = new BufferedReader(new InputStreamReader(stream));
		StringBuilder sb = new StringBuilder();

		String line;
		try {
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
			// On a read error this returns null, and the caller's IOException then has a null
			// message.
			return null;
		}

		return sb.toString();
	}
}
