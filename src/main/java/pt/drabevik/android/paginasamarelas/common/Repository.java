package pt.drabevik.android.paginasamarelas.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;

import org.holoeverywhere.app.Activity;

import pt.drabevik.android.paginasamarelas.R;
import pt.drabevik.android.paginasamarelas.adapter.CategoryAdapter;
import pt.drabevik.android.paginasamarelas.adapter.MostPopularAdapter;
import pt.drabevik.android.paginasamarelas.common.imageloader.BlockingFilterInputStream;
import pt.drabevik.android.paginasamarelas.common.imageloader.ImageLoader;
import pt.drabevik.android.paginasamarelas.common.imageloader.PrefetchBitmapContentHandler;
import pt.drabevik.android.paginasamarelas.domain.Detail;
import pt.drabevik.android.paginasamarelas.domain.GenericBOItem;
import pt.drabevik.android.paginasamarelas.domain.MoreItem;
import pt.drabevik.android.paginasamarelas.domain.ShowParams;

/**
 * Centralized location for reuse.
 * 
 */
public class Repository {

	public static final String HISTORY_FILE = "history_file";
	public static final String FAVORITES_FILE = "favorites_file";
	// Singleton instance
	private static Repository mInstance = null;
	// Location controller
	private LocationController locController = null;
	private boolean accessLocation = false;
	// Search context
	private String familyId;
	private String searchText;
	private String districtId;
	private String local;
	private String subCategory;
	// Adapters
	private CategoryAdapter categoriesAdapter = null;
	private MostPopularAdapter gridAdapter;
	private ArrayList<GenericBOItem> provinces = null;
	private ArrayList<GenericBOItem> mediaTypes = null;

	// Lists
	private ArrayList<Detail> favorites = null;
	private ArrayList<Detail> history = null;
	private ArrayList<MoreItem> moreOptions = null;

	private ShowParams showParams = null;

	// Controls changing language events
	private String language = null;
	private boolean changedLanguage = false;
	private boolean hasShownNoInternet = false;

	// Default theme
	private int theme = R.style.PaginasAmarelas_Theme_Yellow;

	// Image loader
	private ImageLoader mLoader = null;

	/**
	 * addHistory drops the last entry only when size exceeds this before inserting, so the list
	 * holds up to 20 entries: at 19 nothing is dropped and the add makes 20; at 20 one is dropped
	 * and the add keeps it at 20.
	 */
	private static int MAX_HISTORY_SIZE=19;
	
	/**
	 * Inits repository with default values.
	 */
	private Repository() {
		// Every image fetched by the shared loader goes through the prefetch handler, which caches
		// into the app cache folder.
		mLoader = new ImageLoader(null, new PrefetchBitmapContentHandler());
		// Empty strings rather than nulls, so the search getters return "" until a search context
		// is set.
		setSearchContext("", "", "", "", "");
	}

	/**
	 * @return returns the application singleton
	 */
	public static synchronized Repository getInstance() {
		if (mInstance == null) {
			mInstance = new Repository();
		}

		return mInstance;
	}

	/**
	 * @return a reference to the location controller
	 */
	public synchronized LocationController getLocController(Activity context) {
		if (locController == null) {
			locController = new LocationController(context);
		}

		return locController;
	}

	/**
	 * Sets the location controller
	 * 
	 * @param locController
	 *            the location controller to set
	 */
	public void setLocController(LocationController locController) {
		this.locController = locController;
	}

	/**
	 * @return the user's permission to use location based features
	 */
	public boolean isAccessLocation() {
		return accessLocation;
	}

	/**
	 * Sets the user's permission to use location based features
	 * 
	 * @param accessLocation
	 *            if the user allowed to use them
	 */
	public void setAccessLocation(boolean accessLocation) {
		this.accessLocation = accessLocation;
	}

	/**
	 * @return the active theme
	 */
	public int getTheme() {
		return theme;
	}

	/**
	 * Sets the active theme
	 * 
	 * @param theme
	 *            the theme to set
	 */
	public void setTheme(int theme) {
		this.theme = theme;
	}

	/**
	 * @return the language
	 */
	public String getLanguage() {
		return language;
	}

	/**
	 * Sets The language code
	 * 
	 * @param lang
	 *            the language to set
	 */
	public void setLanguage(String lang) {
		// The first call only records the language; changedLanguage is raised just when a later
		// call passes a different code, and stays set until setChangeLanguage(false). lang must
		// not be null once a language is stored.
		if (language != null && !lang.equals(language)) {
			changedLanguage = true;
		}
		language = lang;
	}

	public boolean hasLanguageChanged() {
		return changedLanguage;
	}

	/**
	 * @return the image loader
	 */
	public ImageLoader getImageLoader() {
		return mLoader;
	}

	/**
	 * Sets the image loader
	 * 
	 * @param loader
	 *            the loader to set
	 */
	public void setImageLoader(ImageLoader loader) {
		mLoader = loader;
	}

	/**
	 * Sets the current search context
	 * 
	 * @param familyId
	 * @param searchText
	 * @param districtId
	 * @param local
	 * @param subCategory
	 */
	public void setSearchContext(String familyId, String searchText,
			String districtId, String local, String subCategory) {
		this.familyId = familyId;
		this.searchText = searchText;
		this.districtId = districtId;
		this.local = local;
		this.subCategory = subCategory;
	}

	/**
	 * @return the familyId
	 */
	public String getFamilyId() {
		return familyId;
	}

	/**
	 * @return the searchText
	 */
	public String getSearchText() {
		return searchText;
	}

	/**
	 * @return the districtId
	 */
	public String getDistrictId() {
		return districtId;
	}

	/**
	 * @return the local
	 */
	public String getLocal() {
		return local;
	}

	/**
	 * @return the subCategory
	 */
	public String getSubCategory() {
		return subCategory;
	}

	public void setChangeLanguage(boolean change) {
		changedLanguage = change;
	}

	/**
	 * @return the categoriesAdapter
	 */
	public CategoryAdapter getCategoriesAdapter() {
		return categoriesAdapter;
	}

	/**
	 * @param categoriesAdapter
	 *            the categoriesAdapter to set
	 */
	public void setCategoriesAdapter(CategoryAdapter categoriesAdapter) {
		this.categoriesAdapter = categoriesAdapter;
	}

	/**
	 * @return the gridAdapter
	 */
	public MostPopularAdapter getGridAdapter() {
		return gridAdapter;
	}

	/**
	 * @param gridAdapter
	 *            the gridAdapter to set
	 */
	public void setGridAdapter(MostPopularAdapter gridAdapter) {
		this.gridAdapter = gridAdapter;
	}

	/**
	 * @return the provinces
	 */
	public ArrayList<GenericBOItem> getProvinces() {
		return provinces;
	}

	/**
	 * @param provinces
	 *            the provinces to set
	 */
	public void setProvinces(GenericBOItem[] provinces) {
		this.provinces = new ArrayList<GenericBOItem>(Arrays.asList(provinces));
	}

	/**
	 * @return the media types
	 */
	public ArrayList<GenericBOItem> getMediaTypes() {
		return mediaTypes;
	}

	/**
	 * @param mediatypes
	 *            the media types to set
	 */
	public void setMediaTypes(GenericBOItem[] mediatypes) {
		this.mediaTypes = new ArrayList<GenericBOItem>(Arrays
				.asList(mediatypes));
	}

	/**
	 * Adds a detail to the favorites list
	 * 
	 * @param detail
	 * @param context
	 */
	public void addFavorite(final Detail detail,	final Context context) {
	

		// Reloads from disk on every add, replacing the in-memory list. If the file exists but
		// cannot be read, favorites stays as it was, or empty if nothing was loaded before.
		loadFavorites(context);

		// Removing first and re-adding at index 0 keeps one entry per detail and moves it to the
		// front; this depends on Detail's equals.
		if (favorites.contains(detail)) {
			favorites.remove(detail);
		}

			// The logo is fetched on a separate thread, so the list is saved below before
			// setLogoFile runs. The stored copy may lack the logo file name until the next save.
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// The file name comes from the detail id with a .png suffix, e.g. id 42
						// gives 42.png in the app's private files.
						FileOutputStream fos = context.openFileOutput(detail.getId()+".png",
								Context.MODE_PRIVATE);

						URL url = new URL(detail.getLogoUrl());
						URLConnection connection = url.openConnection();
						InputStream stream = connection.getInputStream();
						//Wrap with blocking stream
						InputStream blockedStream = new BlockingFilterInputStream(
								stream);
						
						Bitmap img = BitmapFactory.decodeStream(blockedStream);
						if (img == null) {
							throw new IOException("Image could not be decoded");
						}
						
						img.compress(Bitmap.CompressFormat.PNG, 60, fos);
						detail.setLogoFile(detail.getId()+".png");
						fos.close();
						blockedStream.close();
					}catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}				
				}
			});
			t.start();   
			favorites.add(0, detail);
		

		saveFavorites(context);
	}

	/**
	 * Removes a detail from the favorites list
	 * 
	 * @param detail
	 *            the detail to remove
	 * @param context
	 *            the activity context
	 * @return true if the list changed as result of this operation
	 */
	public boolean removeFavorite(Detail detail, Context context) {
		// Uses the in-memory list without loading it, so getAllFavorites or addFavorite must have
		// run first or this throws on null.
		boolean removed = favorites.remove(detail);
		saveFavorites(context);
		return removed;
	}

	/**
	 * Clears all favorites
	 */
	public void clearFavorites(Context context) {
		// The file is saved too, or the next load would bring the favorites back.
		getAllFavorites(context).clear();
		saveFavorites(context);
	}

	/**
	 * @return all the favorites
	 */
	public synchronized ArrayList<Detail> getAllFavorites(Context context) {
		if (favorites == null) {
			loadFavorites(context);
		}
		return favorites;
	}

	/**
	 * Sets the favorites
	 * 
	 * @param favorites
	 *            the favorites to set
	 */
	public void setFavorites(ArrayList<Detail> favorites) {
		this.favorites = favorites;
	}

	/**
	 * Adds a detail to the history list
	 * 
	 * @param detail
	 */
	public void addHistory(Detail detail, Context context) {

		// Same reload-then-move-to-front pattern as addFavorite.
		loadHistory(context);

		if (history.contains(detail)) {
			history.remove(detail);
		}

		if (history.size() > MAX_HISTORY_SIZE) {
			history.remove(history.size() - 1);
		}
		history.add(0, detail);

		saveHistory(context);
	}

	/**
	 * Removes a detail from the history list
	 * 
	 * @param detail
	 *            the detail to remove
	 * @param context
	 *            the activity context
	 * @return true if the list changed as result of this operation
	 */
	public boolean removeHistory(Detail detail, Context context) {
		// Like removeFavorite, history must already be loaded.
		boolean removed = history.remove(detail);
		saveHistory(context);
		return removed;
	}

	/**
	 * Clears all history
	 */
	public void clearHistory(Context context) {
		// Saved too, like clearFavorites.
		getAllHistory(context).clear();
		saveHistory(context);
	}

	/**
	 * @return all the history
	 */
	public synchronized ArrayList<Detail> getAllHistory(Context context) {
		if (history == null) {
			loadHistory(context);
		}
		return history;
	}

	/**
	 * Sets the history list
	 * 
	 * @param history
	 *            the history to set
	 */
	public void setHistory(ArrayList<Detail> history) {
		this.history = history;
	}

	/**
	 * @return all the more options
	 */
	public ArrayList<MoreItem> getMoreOptions() {
		return moreOptions;
	}

	/**
	 * Sets the more options list
	 * 
	 * @param moreOptions
	 *            the options to set
	 */
	public void setMoreOptions(ArrayList<MoreItem> moreOptions) {
		this.moreOptions = moreOptions;
	}

	/**
	 * @return the showParams
	 */
	public ShowParams getShowParams() {
		return showParams;
	}

	/**
	 * @param showParams
	 *            the showParams to set
	 */
	public void setShowParams(ShowParams showParams) {
		this.showParams = showParams;
	}

	/**
	 * @return has user already be shown message for no internet
	 */
	public boolean hasShownNoInternet() {
		return hasShownNoInternet;
	}

	/**
	 * @param hasShownNoInternet
	 *            indicates if has user already be shown message for no internet
	 */
	public void setHasShownNoInternet(boolean hasShownNoInternet) {
		this.hasShownNoInternet = hasShownNoInternet;
	}

	/**
	 * A missing file means an empty list. Other read errors are only logged and leave the field
	 * unchanged, or an empty list when nothing was loaded before.
	 */
	private void loadFavorites(Context context) {

		try {
			FileInputStream fis = context.openFileInput(FAVORITES_FILE);
			ObjectInputStream ois = new ObjectInputStream(fis);
			favorites = (ArrayList<Detail>) ois.readObject();
			ois.close();
		} catch (FileNotFoundException e) {
			favorites = new ArrayList<Detail>();
		} catch (OptionalDataException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (favorites == null) {
			favorites = new ArrayList<Detail>();
		}
	}

	/**
	 * MODE_PRIVATE overwrites the whole file, so each save holds the complete current list.
	 */
	private void saveFavorites(Context context) {

		try {
			FileOutputStream fos = context.openFileOutput(FAVORITES_FILE,
					Context.MODE_PRIVATE);

			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(favorites);
			oos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	private void loadHistory(Context context) {

		try {
			FileInputStream fis = context.openFileInput(HISTORY_FILE);
			ObjectInputStream ois = new ObjectInputStream(fis);
			history = (ArrayList<Detail>) ois.readObject();
			ois.close();
		} catch (FileNotFoundException e) {
			history = new ArrayList<Detail>();
		} catch (OptionalDataException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (history == null) {
			history = new ArrayList<Detail>();
		}
	}

	private void saveHistory(Context context) {

		try {
			FileOutputStream fos = context.openFileOutput(HISTORY_FILE,
					Context.MODE_PRIVATE);

			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(history);
			oos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
}
