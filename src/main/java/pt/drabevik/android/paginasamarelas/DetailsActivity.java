/*
 * Shows one listing's details, either from a stored offline Detail or from a Result whose full
 * Detail is fetched in the background. onCreate builds the views once; onResume then reads the
 * intent extras and removes them, so returning to the screen does not repeat the load. Both paths
 * end in populateViews, which fills labels, buttons and the phone spinner from currentDetail. The
 * click handlers read currentDetail, so they depend on it having been set by one of those paths.
 * The embedded WebView loads the endpoint page, and its clients decide which navigations and
 * geolocation requests are allowed.
 */
package pt.drabevik.android.paginasamarelas;

import android.content.ActivityNotFoundException;
import android.content.ContentProviderOperation;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonParseException;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.widget.AdapterView;
import org.holoeverywhere.widget.Toast;

import pt.drabevik.android.paginasamarelas.common.DialogUtils;
import pt.drabevik.android.paginasamarelas.common.PAClient;
import pt.drabevik.android.paginasamarelas.common.Repository;
import pt.drabevik.android.paginasamarelas.common.Utils;
import pt.drabevik.android.paginasamarelas.common.tasks.BannerTask;
import pt.drabevik.android.paginasamarelas.domain.Detail;
import pt.drabevik.android.paginasamarelas.domain.Result;
import pt.drabevik.android.paginasamarelas.views.TriggerSpinner;

/**
 * Activity class that provides a detail screen.
 * 
 */
public class DetailsActivity extends NavigationActivity implements AdapterView.OnItemSelectedListener {

	// Request keys.
	public static final String RESULT_EXTRA_KEY = "DETAILS_RESULT";
	/**
	 * When this extra is present, RESULT_EXTRA_KEY holds a Detail rather than a Result, and the
	 * screen works without the network.
	 */
	public static final String OFFLINE_EXTRA_KEY = "DETAILS_OFFLINE";
	/**
	 * Navigation index to select; onResume treats a missing extra as -1 and then leaves the
	 * selection alone.
	 */
	public static final String HOME_EXTRA_KEY = "HOME_ACTIVITY_KEY";

	// Class variables.
	private Activity mContext;
	/**
	 * Non-null only in online mode; populateViews uses it to choose between loading the banner and
	 * page or hiding them, and to enable rating and the website button.
	 */
	private Result currentResult;
	/**
	 * Set either from the offline extra or by DetailsTask.onPostExecute; every click handler
	 * dereferences it.
	 */
	private Detail currentDetail;
	/**
	 * Created in DetailsTask.onPreExecute and dismissed at the end of onPostExecute.
	 */
	private Dialog loadingDialog;

	// Phone numbers.
	private String[] contactNumbers;

	// Layout references.
	private TextView name, category, address, addAction, rateAction, videoAction, distance;
	private ImageView logo;
	/**
	 * Its positions match contactNumbers one to one, since the adapter is built from that array.
	 */
	private TriggerSpinner contacts;
	private WebView webView;
	private Button websiteButton, emailButton, moreInfoButton;
	private ImageView adview, rating;
	private TextView noRating;
	private ImageButton clickToCall, smsToCall;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Kept for the inner task and web clients, which need the activity as a Context.
		mContext = this;
		// Views must exist before onResume, which writes to them on every resume.
		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The extra is read and then removed, so a later resume without a new intent keeps the
		// current navigation item.
		homeActivity = getIntent().getIntExtra(HOME_EXTRA_KEY, -1);
		getIntent().removeExtra(HOME_EXTRA_KEY);

		if (homeActivity != -1) {
			currentActivity = homeActivity;
			getSupportActionBar().setSelectedNavigationItem(homeActivity);
		}

		// Initialize favorite variable retrieved by offline list.
		if (getIntent().hasExtra(OFFLINE_EXTRA_KEY)) {
			// currentDetail is set before populateViews because that method reads both its
			// parameter and currentDetail.
			currentDetail = (Detail) getIntent().getExtras().get(RESULT_EXTRA_KEY);
			populateViews(currentDetail);

			// Hide webview.
			webView.setVisibility(View.GONE);
			// The extras count is a string parsed as a decimal integer; only a positive count
			// shows the button that loads the page.
			if (Integer.valueOf(currentDetail.getnExtras()) > 0) {
				moreInfoButton.setVisibility(View.VISIBLE);
			} else {
				moreInfoButton.setVisibility(View.GONE);
			}
			if (currentDetail.getLogoFile() != null) {
				try {
					// Offline logos are read from app-private storage by the stored file name; a
					// missing or unreadable file only hides the logo.
					FileInputStream in = openFileInput(currentDetail.getLogoFile());
					logo.setImageBitmap(BitmapFactory.decodeStream(in));
					logo.setVisibility(View.VISIBLE);
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
					logo.setVisibility(View.GONE);
				}
			} else {
				logo.setVisibility(View.GONE);
			}
			// Null marks offline mode for the handlers that run later, such as the more-info and
			// rate buttons.
			currentResult = null;
			// Both extras are removed here, so the online check below finds no RESULT_EXTRA_KEY
			// and does not treat the Detail as a Result.
			getIntent().removeExtra(OFFLINE_EXTRA_KEY);
			getIntent().removeExtra(RESULT_EXTRA_KEY);
		}

		if (getIntent().hasExtra(RESULT_EXTRA_KEY)) {
			currentResult = (Result) getIntent().getExtras().get(RESULT_EXTRA_KEY);
			setTheme(currentResult.getBdType());

			// Inflate basic screen information.
			name.setText(currentResult.getName());
			moreInfoButton.setVisibility(View.GONE);
			webView.setVisibility(View.VISIBLE);

			// Retrieve details.
			new DetailsTask(currentResult.getId()).execute("");
			// Removing the extra stops a later resume from fetching the details again.
			getIntent().removeExtra(RESULT_EXTRA_KEY);
		}
	}

	/**
	 * Routes by view id; the buttons are enabled or disabled in populateViews according to which
	 * fields are present.
	 */
	public void onButtonClick(View view) {
		if (view.getId() == R.id.details_email) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("message/rfc822");
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { currentDetail.getEmail(), "" });
			try {
				startActivity(Intent.createChooser(intent, getString(R.string.details_send_email)));
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(this, getString(R.string.details_no_email), Toast.LENGTH_SHORT).show();
			}
		} else if (view.getId() == R.id.details_website) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			String url = currentDetail.getWebsite();
			// A value without a scheme gets the http prefix, while one starting with https already
			// begins with http and is left unchanged.
			if (!url.startsWith("http")) {
				url = "http://" + url;
			}
			intent.setData(Uri.parse(url));
			startActivity(intent);
		} else if (view.getId() == R.id.details_moreinfo) {
			// Without a connection only a warning is shown and the button stays visible.
			if (!NavigationActivity.isNetworkAvailable(this)) {
				DialogUtils.attentionDialog(this, getString(R.string.dialog_no_connection)).show();
			} else {
				// Repeats the online branch of populateViews for an offline listing: it loads the
				// banner and the endpoint page and enables rating.
				moreInfoButton.setVisibility(View.GONE);
				webView.setVisibility(View.VISIBLE);
				rateAction.setEnabled(true);
				Repository repo = Repository.getInstance();
				new BannerTask(this, adview, repo.getFamilyId(), repo.getSearchText(), repo.getDistrictId(),
						repo.getLocal(), repo.getSubCategory()).execute();
				// Format arguments are the detail id, the theme code ("pa" for the yellow theme,
				// "pb" otherwise) and the language, in that order.
				webView.loadUrl(String.format(
						mContext.getResources().getString(R.string.endpoint_webview_url),
						currentDetail.getId(),
						Repository.getInstance().getTheme() == R.style.PaginasAmarelas_Theme_Yellow ? "pa" : "pb",
						Repository.getInstance().getLanguage()));
			}
		}
	}

	public void onClickToCall(View view) {
		DialogUtils.clickToCallDialog(this, currentDetail.getClickToCall()).show();
	}

	public void onSmsToCall(View view) {
		// The sms URI is addressed to the LA value and the body carries the message; populateViews
		// shows this button only when both are non-empty.
		Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + currentDetail.getSmsToCallLA()));
		sendIntent.putExtra("sms_body", currentDetail.getSmsToCall());
		startActivity(sendIntent);
	}

	public void actionsClick(View view) {
		if (view.getId() == R.id.details_add) {
			// The label's text is the favourite state: populateViews sets it from the stored
			// favourites, and each toggle flips it.
			if (addAction.getText().toString().equals(getString(R.string.details_add))) {
				Repository.getInstance().addFavorite(currentDetail, this);
				addAction.setText(getString(R.string.details_remove));
				Toast.makeText(this, String.format(getString(R.string.toast_favorite_added), currentDetail.getName()),
						Toast.LENGTH_SHORT).show();
			} else {
				Repository.getInstance().removeFavorite(currentDetail, this);
				addAction.setText(getString(R.string.details_add));
				Toast.makeText(this, String.format(getString(R.string.toast_favorite_removes), currentDetail.getName()),
						Toast.LENGTH_SHORT).show();
			}
		} else if (view.getId() == R.id.details_save) {
			// The spinner's selected position picks the number to save; an empty or null number
			// shows the error dialog instead.
			if (contactNumbers.length >= 1 && contactNumbers[contacts.getSelectedItemPosition()] != null
					&& !contactNumbers[contacts.getSelectedItemPosition()].equals("")) {
				ArrayList<ContentProviderOperation> contactOps = new ArrayList<ContentProviderOperation>();
				// Always 0, the index of the raw-contact insert within the batch; the later rows
				// use it as a back reference, so they receive the id created by that first insert.
				int rawContactID = contactOps.size();
				// Adding insert operation to operations list
				// to insert a new raw contact in the table ContactsContract.RawContacts
				contactOps
						.add(ContentProviderOperation
								.newInsert(RawContacts.CONTENT_URI)
								.withValue(RawContacts.ACCOUNT_TYPE, null)
								.withValue(RawContacts.ACCOUNT_NAME, null)
								.build());
				// Adding insert operation to operations list
				// to insert display name in the table ContactsContract.Data
				contactOps.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
						.withValueBackReference(Data.RAW_CONTACT_ID, rawContactID)
						.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
						.withValue(StructuredName.DISPLAY_NAME, name.getText().toString())
						.build());
				// Adding insert operation to operations list
				// to insert Mobile Number in the table ContactsContract.Data
				contactOps.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
						.withValueBackReference(Phone.RAW_CONTACT_ID, rawContactID)
						.withValue(Phone.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
						.withValue(Phone.NUMBER, contactNumbers[contacts.getSelectedItemPosition()])
						.withValue(Phone.TYPE, Phone.TYPE_MOBILE)
						.build());
				// Address and email rows are added only when present, so the batch holds three to
				// five operations.
				if (currentDetail.getAddress() != null) {
					contactOps.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
							.withValueBackReference(StructuredPostal.RAW_CONTACT_ID, rawContactID)
							.withValue(StructuredPostal.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE)
							.withValue(StructuredPostal.FORMATTED_ADDRESS, currentDetail.getAddress())
							.build());
				}
				if (currentDetail.getEmail() != null) {
					contactOps.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
							.withValueBackReference(Email.RAW_CONTACT_ID, rawContactID)
							.withValue(Email.MIMETYPE, Email.CONTENT_ITEM_TYPE)
							.withValue(Email.DATA, currentDetail.getEmail())
							.withValue(Email.TYPE, Email.TYPE_HOME)
							.build());
				}
				// A failed batch is only logged, and no toast is shown.
				try {
					// Executing all the insert operations as a single database transaction
					getContentResolver().applyBatch(ContactsContract.AUTHORITY, contactOps);
					Toast.makeText(getBaseContext(), getString(R.string.toast_save), Toast.LENGTH_SHORT).show();
				} catch (RemoteException e) {
					e.printStackTrace();
				} catch (OperationApplicationException e) {
					e.printStackTrace();
				}
			} else {
				DialogUtils.attentionDialog(this, getString(R.string.dialog_save_error)).show();
			}
		} else if (view.getId() == R.id.details_rate) {
			DialogUtils.rateDialog(this, currentDetail).show();
		} else if (view.getId() == R.id.details_share) {
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			// The chooser's target is cleared from the task when the task is reset, so relaunching
			// the app returns to this screen.
			shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, currentDetail.getName());
			StringBuilder strBuilder = new StringBuilder(currentDetail.getName());
			strBuilder.append("\n");
			strBuilder.append(currentDetail.getTitle());
			strBuilder.append("\n");
			strBuilder.append(currentDetail.getAddress());
			// Phone and website lines are appended only when non-empty, while name, title and
			// address are always included.
			if (currentDetail.getTelephone() != null && currentDetail.getTelephone().length() > 0) {
				strBuilder.append("\n");
				strBuilder.append("tel: " + currentDetail.getTelephone());
			}
			if (currentDetail.getWebsite() != null && currentDetail.getWebsite().length() > 0) {
				strBuilder.append("\n");
				strBuilder.append("website: " + currentDetail.getWebsite());
			}
			shareIntent.putExtra(Intent.EXTRA_TEXT, strBuilder.toString());
			startActivity(Intent.createChooser(shareIntent, getString(R.string.details_share)));
		} else if (view.getId() == R.id.details_video) {
			// populateViews disables this action when the video is empty, and this null check
			// guards the remaining case.
			if (currentDetail.getVideo() != null) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				i.setData(Uri.parse(currentDetail.getVideo()));
				startActivity(i);
			}
		}
	}

	@Override
	protected void setCurrentActivity() {
		// Default navigation index; onResume replaces it when a home index arrives in the intent.
		currentActivity = NavigationActivity.SEARCH;
	}

	@Override
	protected void initViews() {
		setContentView(R.layout.activity_details);

		addAction = (TextView) findViewById(R.id.details_add);
		rateAction = (TextView) findViewById(R.id.details_rate);
		videoAction = (TextView) findViewById(R.id.details_video);
		name = (TextView) findViewById(R.id.details_name);
		category = (TextView) findViewById(R.id.details_category);
		distance = (TextView) findViewById(R.id.details_distance);
		address = (TextView) findViewById(R.id.details_address);
		logo = (ImageView) findViewById(R.id.details_logo);
		contacts = (TriggerSpinner) findViewById(R.id.details_number);
		webView = (WebView) findViewById(R.id.webview);
		adview = (ImageView) findViewById(R.id.ad_view);
		noRating = (TextView) findViewById(R.id.details_current_rate_txt);
		rating = (ImageView) findViewById(R.id.details_current_rate_image);
		emailButton = (Button) findViewById(R.id.details_email);
		websiteButton = (Button) findViewById(R.id.details_website);
		moreInfoButton = (Button) findViewById(R.id.details_moreinfo);
		clickToCall = (ImageButton) findViewById(R.id.details_clicktocall);
		smsToCall = (ImageButton) findViewById(R.id.details_smstocall);

		// JavaScript is needed by the endpoint page; the two clients filter navigation and answer
		// geolocation prompts.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new DetailsWebClient());
		webView.setWebChromeClient(new GeoWebChromeClient());
	}

	/**
	 * Populate views with data.
	 * 
	 * @param details the details.
	 */
	private void populateViews(Detail details) {
		name.setText(details.getName());
		name.setSelected(true);
		// Online mode loads the banner and page; it uses currentDetail's id, which callers always
		// pass in as details.
		if (currentResult != null) {
			Repository repo = Repository.getInstance();
			new BannerTask(this, adview, repo.getFamilyId(), repo.getSearchText(), repo.getDistrictId(),
					repo.getLocal(), repo.getSubCategory()).execute();
			webView.loadUrl(String.format(
					mContext.getResources().getString(R.string.endpoint_webview_url),
					currentDetail.getId(),
					Repository.getInstance().getTheme() == R.style.PaginasAmarelas_Theme_Yellow ? "pa" : "pb",
					Repository.getInstance().getLanguage()));
		} else {
			adview.setVisibility(View.GONE);
			webView.setVisibility(View.GONE);
		}
		// Relies on the favourites list's contains, and thus on Detail equality, to pick the
		// toggle label.
		if (Repository.getInstance().getAllFavorites(this).contains(details)) {
			addAction.setText(getString(R.string.details_remove));
		} else {
			addAction.setText(getString(R.string.details_add));
		}
		category.setText(details.getTitle());
		if (details.getDistance() != null && details.getDistance().length() > 0) {
			// A distance of "0" is shown as it is. Otherwise a comma-decimal value such as
			// "3,4567" turns into "3.45" plus the unit and is shown. A value with no comma, or with
			// fewer than two decimals, throws and the label is hidden.
			if (details.getDistance().equals("0")) {
				distance.setText(new StringBuilder(String.valueOf(details.getDistance()))
						.append(" ").append(getString(R.string.distance_measure)).toString());
				distance.setVisibility(View.VISIBLE);
			} else {
				try {
					// A missing comma leaves only one array element and a short fraction fails
					// substring; both exceptions are IndexOutOfBoundsException subclasses and are
					// caught here.
					String[] distanceSplit = details.getDistance().split(",");
					distance.setText(new StringBuilder(String.valueOf(distanceSplit[0])).append(".")
							.append(distanceSplit[1].substring(0, 2)).append(" ")
							.append(mContext.getString(R.string.distance_measure)).toString());
					distance.setVisibility(View.VISIBLE);
				} catch (IndexOutOfBoundsException e) {
					distance.setVisibility(View.GONE);
				}

			}
		} else {
			distance.setVisibility(View.GONE);
		}
		address.setText(details.getAddress());

		// Enable / disable email.
		if (details.getEmail() == null || details.getEmail().length() == 0) {
			emailButton.setEnabled(false);
		} else {
			emailButton.setEnabled(true);
		}

		// Enable / disable website.
		if (details.getWebsite() == null || details.getWebsite().length() == 0) {
			websiteButton.setEnabled(false);
		} else {
			websiteButton.setEnabled(true);
		}

		// Offline listings always have the website disabled, even when the field is filled in.
		if (currentResult == null) {
			websiteButton.setEnabled(false);
		}

		if (currentResult != null) {
			rateAction.setEnabled(true);
		} else {
			rateAction.setEnabled(false);
		}

		// Enable / disable video action.
		if (details.getVideo() == null || details.getVideo().length() == 0) {
			videoAction.setEnabled(false);
		} else {
			videoAction.setEnabled(true);
		}

		// Show / hide contacts.
		if (details.getTelephone() == null || details.getTelephone().length() == 0
				|| details.getTelephone().length() <= 2) {
			contacts.setVisibility(View.GONE);
		} else {
			contacts.setVisibility(View.VISIBLE);
		}

		// A comma decimal such as "3,6" becomes 3.6 and picks the 3.5-star image; below 1 the text
		// label replaces the stars, and a null or empty rate leaves both views as they were.
		if (details.getRate() != null && !details.getRate().equals("")) {
			float floatRating = Float.valueOf(details.getRate().replace(",", "."));
			if (floatRating < 1.00) {
				rating.setVisibility(View.GONE);
				noRating.setVisibility(View.VISIBLE);
			} else {
				noRating.setVisibility(View.GONE);
				rating.setImageResource(getStarResource(floatRating));
			}
		}

		// Prepare other phone numbers.
		currentDetail.setOtherNumbers(currentDetail.getOtherNumbers());
		// The main telephone is always index 0, followed by any other numbers, so the array has at
		// least one element even when the telephone is null.
		if (currentDetail.getOtherNumbersArray() != null && currentDetail.getOtherNumbersArray().length > 0) {
			contactNumbers = Utils.concat(new String[] { details.getTelephone() },
					currentDetail.getOtherNumbersArray());
		} else {
			contactNumbers = new String[] { details.getTelephone() };
		}

		// Enable or disable click to call.
		if (currentDetail.getClickToCall() != null && currentDetail.getClickToCall().length() > 0) {
			clickToCall.setVisibility(View.VISIBLE);
		} else {
			clickToCall.setVisibility(View.GONE);
		}

		// Enable or disable sms to call.
		if (currentDetail.getSmsToCall() != null && currentDetail.getSmsToCall().length() > 0
				&& currentDetail.getSmsToCallLA() != null && currentDetail.getSmsToCallLA().length() > 0) {
			smsToCall.setVisibility(View.VISIBLE);
		} else {
			smsToCall.setVisibility(View.GONE);
		}

		// The adapter is rebuilt on each populate, and the listener fires even when the same item
		// is chosen again, so every pick opens the call dialog.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
				contactNumbers);
		contacts.setAdapter(adapter);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		contacts.setOnItemSelectedEvenIfUnchangedListener(this);
	}

	/**
	 * Get star resource.
	 * 
	 * @param rating the rating.
	 * @return the star resource.
	 */
	private int getStarResource(float rating) {
		// Ratings fall into half-star buckets with bounds at .25 and .75; for example 3.6 is below
		// 3.75 and gives the 3.5 image, and 4.8 gives 5, with the yellow theme using its own set.
		boolean yellowTheme = Repository.getInstance().getTheme() == R.style.PaginasAmarelas_Theme_Yellow;
		return rating < 1.25 ? yellowTheme ? R.drawable.estrelas_amar_1 : R.drawable.estrelas_1 :
				rating < 1.75 ? yellowTheme ? R.drawable.estrelas_amar_15 : R.drawable.estrelas_15 :
						rating < 2.25 ? yellowTheme ? R.drawable.estrelas_amar_2 : R.drawable.estrelas_2 :
								rating < 2.75 ? yellowTheme ? R.drawable.estrelas_amar_25 : R.drawable.estrelas_25 :
										rating < 3.25 ? yellowTheme ? R.drawable.estrelas_amar_3 : R.drawable.estrelas_3 :
												rating < 3.75 ? yellowTheme ? R.drawable.estrelas_amar_35
														: R.drawable.estrelas_35 :
														rating < 4.25 ? yellowTheme ? R.drawable.estrelas_amar_4
																: R.drawable.estrelas_4 :
																rating < 4.75 ? yellowTheme ? R.drawable.estrelas_amar_45
																		: R.drawable.estrelas_45 :
																		yellowTheme ? R.drawable.estrelas_amar_5
																				: R.drawable.estrelas_5;
	}

	/**
	 * Simple <code>AsyncTask</code> that retrieves detail information.
	 * 
	 */
	private class DetailsTask extends AsyncTask<Object, Void, Detail> {

		/**
		 * Id of the listing to fetch, taken from the Result in onResume.
		 */
		private String detailId;

		public DetailsTask(String detailId) {
			this.detailId = detailId;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingDialog = DialogUtils.loadingDialog(mContext);
		}

		@Override
		protected Detail doInBackground(Object... params) {
			Detail details = null;
			try {
				// Without a known location the request is sent with 0.0 for both latitude and
				// longitude.
				Location location = Repository.getInstance().getLocController(mContext).getLocation();
				double longitude = 0.0, latitude = 0.0;
				if (location != null) {
					longitude = location.getLongitude();
					latitude = location.getLatitude();
				}
				details = PAClient.getDetails(
						mContext, Repository.getInstance().getLanguage(),
						Repository.getInstance().getTheme() == R.style.PaginasAmarelas_Theme_Yellow ? "pa" : "pb",
						detailId, latitude, longitude);

				// Copies id, nic and description from the list result onto the fetched detail, so
				// that favourites, history and the page URL use the same identity.
				if (currentResult != null) {
					details.setId(currentResult.getId());
					details.setNic(currentResult.getNic());
					details.setDescription(currentResult.getDescription());
				}
			} catch (IOException e) {
				e.printStackTrace();
				details = null;
			} catch (JsonParseException e) {
				details = null;
			}
			return details;
		}

		@Override
		protected void onPostExecute(Detail result) {
			super.onPostExecute(result);
			if (result != null) {
				currentDetail = result;
				// Each successful fetch is recorded in history before the views are filled.
				Repository.getInstance().addHistory(currentDetail, mContext);
				// The logo is bound asynchronously through the shared image loader; an empty URL
				// hides the logo instead.
				if (currentDetail.getLogoUrl() != null && !currentDetail.getLogoUrl().equals("")) {
					Repository.getInstance().getImageLoader().bind(logo, currentDetail.getLogoUrl(), null);
				} else {
					logo.setVisibility(View.GONE);
				}
				populateViews(currentDetail);
			} else {
				Dialog dialog = DialogUtils.attentionDialog(mContext,
						getString(R.string.dialog_no_connection));
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						finish();
					}
				});
				dialog.show();
			}
			// Runs on both branches, so the loading dialog never outlives the task's result.
			loadingDialog.dismiss();
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		// pos indexes contactNumbers in the same order the adapter shows them.
		DialogUtils.callDialog(this, contactNumbers[pos]).show();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// Nothing to do.
	}

	/**
	 * WebViewClient for the details page.
	 * 
	 */
	private class DetailsWebClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			// Shows the WebView again after each page load, in both the online and the more-info
			// paths.
			view.setVisibility(View.VISIBLE);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			// This compares the start of the URL with the first 23 characters of the endpoint and
			// with the maps prefix. Any other resource opens the listing's video, if it has one.
			if (!url.startsWith(getString(R.string.endpoint_webview_url).substring(0, 23))
					&& !url.startsWith("http://maps.googleapis.com/maps/")
					&& currentDetail.getVideo() != null && currentDetail.getVideo().length() > 0) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				i.setData(Uri.parse(currentDetail.getVideo()));
				startActivity(i);
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean load = false;
			// Returning false lets the WebView load the URL itself. A URL longer than 33
			// characters whose first 33 match the endpoint stays in place, the app scheme URL
			// opens the map for this detail, and anything else is blocked.
			if (url.length() > 33
					&& url.substring(0, 33).equals(getString(R.string.endpoint_webview_url).subSequence(0, 33))) {
				// Let the WebView load pages of the details endpoint.
			} else if (url.equals("app://cache/update/start")) {
				Intent intent = new Intent(mContext, ResultsMapActivity.class);
				intent.putExtra("SINGLE_RESULT_MAP_KEY", currentDetail);
				startActivity(intent);
				load = true;
			} else {
				load = true;
			}
			return load;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Only defers to the default handling, so a failed load leaves the page as it is.
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}

	/**
	 * Enable geolocation prompt.
	 * 
	 */
	private class GeoWebChromeClient extends WebChromeClient {
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			// Allows geolocation only for the endpoint's own host and scheme; passing false for
			// retain means the answer is not remembered, so the next request prompts again.
			callback.invoke(origin, isDetailsEndpointOrigin(origin), false);
		}

		private boolean isDetailsEndpointOrigin(String origin) {
			// A null origin is refused before any parsing.
			if (origin == null) {
				return false;
			}
			Uri endpoint = Uri.parse(getString(R.string.endpoint_webview_url));
			Uri requesting = Uri.parse(origin);
			// Host and scheme are compared without regard to case; a null host in the endpoint
			// refuses, and a null host in the origin fails the comparison.
			return endpoint.getHost() != null && endpoint.getHost().equalsIgnoreCase(requesting.getHost())
					&& endpoint.getScheme() != null && endpoint.getScheme().equalsIgnoreCase(requesting.getScheme());
		}
	}
}
