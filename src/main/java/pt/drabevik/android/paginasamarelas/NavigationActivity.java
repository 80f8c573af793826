/*
 * Serves as the base of the tab activities and runs the action bar's dropdown navigation between
 * them. onCreate applies the theme and the saved language, then fills the dropdown from a string
 * array. Each onResume asks the subclass for its tab index through setCurrentActivity and selects
 * that index. When Repository reports a language change, onResume rebuilds the dropdown and calls
 * the subclass's initViews. Choosing a dropdown entry or the home button starts the matching tab
 * activity. Favorites and history are refused while Repository returns nothing for them.
 */
package pt.drabevik.android.paginasamarelas;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ArrayAdapter;

import com.actionbarsherlock.app.ActionBar;

import java.lang.reflect.Field;
import java.util.Locale;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.preference.PreferenceManager;
import org.holoeverywhere.preference.SharedPreferences;

import pt.drabevik.android.paginasamarelas.common.DialogUtils;
import pt.drabevik.android.paginasamarelas.common.Repository;

/**
 * The parent for all the main activities, this class is in charge of displaying
 * the top navigation list.
 * <p>
 * Setting the current activity, it´s the subclass obligation that's why
 * setCurrentActivity abstract method is present.
 * <p>
 * The refresh when the current language change is also in here, to do that
 * initViews is also declared in every tab.
 * 
 */
public abstract class NavigationActivity extends Activity implements
		ActionBar.OnNavigationListener {
	/**
	 * These values are dropdown positions: onNavigationItemSelected compares the chosen position
	 * with them, and onResume selects currentActivity as a position.
	 */
	public static final int CATEGORIES = 1;
	public static final int FAVORITES = 2;
	public static final int HISTORY = 3;
	public static final int MORE = 4;
	public static final int SEARCH = 0;

	protected int currentActivity;
	/**
	 * A value of -1 means unset, and then the home button targets currentActivity.
	 */
	protected int homeActivity;
	protected boolean refreshActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(Repository.getInstance().getTheme());

		// The language is loaded and applied before the navigation array is read, so the dropdown
		// labels come out in the saved language.
		loadPrefs();
		changeLocale(Repository.getInstance().getLanguage());

		ArrayAdapter<String> list = new ArrayAdapter<String>(
				this.getBaseContext(),
				R.layout.paginasamarelas_spinner,
				android.R.id.text1,
				getResources().getStringArray(R.array.navigation_list));

		list.setDropDownViewResource(R.layout.paginasamarelas_spinner_dropdown);

		ActionBar bar = getSupportActionBar();
		bar.setHomeButtonEnabled(true);
		bar.setDisplayShowTitleEnabled(false);
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		bar.setListNavigationCallbacks(list, this);

		setTheme(Repository.getInstance().getTheme());

		// Forces the overflow menu to show even on devices with a menu key
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class
					.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				if (menuKeyField.getBoolean(config)) {
					menuKeyField.setBoolean(config, false);
				}
				menuKeyField.setAccessible(false);
			}
		} catch (Exception ex) {
			// Ignore
		}
		refreshActivity = true;
		homeActivity = -1;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The index is set before selecting it, so this selection calls onNavigationItemSelected
		// with an equal position, which does nothing.
		setCurrentActivity();
		getSupportActionBar().setSelectedNavigationItem(currentActivity);
		loadPrefs();
		if (Repository.getInstance().hasLanguageChanged()) {
			refreshActivity = true;
			changeLocale(Repository.getInstance().getLanguage());
		}

		// Only the search tab clears the flag. While the flag stays set, each resume of another
		// tab sets refreshActivity again and rebuilds that tab's views.
		if (Repository.getInstance().hasLanguageChanged() && refreshActivity) {
			if (currentActivity == NavigationActivity.SEARCH) {
				Repository.getInstance().setChangeLanguage(false);
			}
			refreshActivity = false;
			// A new adapter is built so that the labels are read again under the new locale.
			ArrayAdapter<String> list = new ArrayAdapter<String>(
					this.getBaseContext(),
					R.layout.paginasamarelas_spinner,
					android.R.id.text1,
					getResources().getStringArray(R.array.navigation_list));
			list.setDropDownViewResource(R.layout.paginasamarelas_spinner_dropdown);

			getSupportActionBar().setListNavigationCallbacks(list, this);
			// After this rebuild the selection is set again, because the callbacks were just
			// replaced.
			initViews();

			getSupportActionBar().setSelectedNavigationItem(currentActivity);
		}
	}

	protected void restartActivity() {
		Intent intent = getIntent();
		// The transition is suppressed on both the finish and the start, so the restart shows no
		// animation.
		overridePendingTransition(0, 0);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		finish();

		overridePendingTransition(0, 0);
		startActivity(intent);
	}

	protected void changeLocale(String lang) {
		// Setting the default locale affects the whole process. The resources are updated with a
		// fresh Configuration that carries only the locale.
		Locale locale = new Locale(lang);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getResources().updateConfiguration(config, null);
	}

	private void loadPrefs() {
		Repository repo = Repository.getInstance();
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Falls back to the default_language resource when the preference is unset. This runs on
		// every create and resume, so a language changed in settings is seen here.
		repo.setLanguage(prefs.getString("prefs_language",
				getString(R.string.default_language)));
	}

	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		// Picking the tab that is already current does nothing and returns false.
		if (itemPosition != currentActivity) {
			int previousActivity = currentActivity;
			currentActivity = itemPosition;
			Intent intent;

			switch (currentActivity) {
			case SEARCH:
				intent = new Intent(this, SearchActivity.class);
				// Search clears the activities above it, while the other tabs bring an existing
				// instance to the front.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				return false;
			case CATEGORIES:
				intent = new Intent(this, CategoriesActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
				return false;
			case FAVORITES:
				// With no favorites, the previous tab and its dropdown selection are restored and
				// true is returned.
				if (Repository.getInstance().getAllFavorites(this) == null
						|| Repository.getInstance().getAllFavorites(this)
								.size() == 0) {
					DialogUtils.attentionDialog(this,
							getString(R.string.dialog_warning_missing_favorites))
							.show();
					currentActivity = previousActivity;
					getSupportActionBar()
							.setSelectedNavigationItem(currentActivity);
					return true;
				} else {
					intent = new Intent(this, FavoriteActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
				}
				return false;
			case HISTORY:
				// History follows the same rule as favorites: when there is nothing to show, the
				// selection reverts.
				if (Repository.getInstance().getAllHistory(this) == null
						|| Repository.getInstance().getAllHistory(this).size() == 0) {
					DialogUtils.attentionDialog(this,
							getString(R.string.dialog_warning_missing_history))
							.show();
					currentActivity = previousActivity;
					getSupportActionBar()
							.setSelectedNavigationItem(currentActivity);
					return true;
				} else {
					intent = new Intent(this, HistoryActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
					return false;
				}
			case MORE:
				intent = new Intent(this, MoreActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
				return false;
			}
		}
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(
			com.actionbarsherlock.view.MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent intent;

			int targetActivity;
			// A subclass that sets homeActivity sends the home button to that tab. Otherwise the
			// button reopens the current tab.
			if (homeActivity != -1) {
				targetActivity = homeActivity;
				getSupportActionBar().setSelectedNavigationItem(homeActivity);
			} else {
				targetActivity = currentActivity;
			}
			switch (targetActivity) {
			case SEARCH:
				intent = new Intent(this, SearchActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				break;
			case CATEGORIES:
				intent = new Intent(this, CategoriesActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
				break;
			case FAVORITES:
				intent = new Intent(this, FavoriteActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
				break;
			case HISTORY:
				intent = new Intent(this, HistoryActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
				break;
			case MORE:
				intent = new Intent(this, MoreActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
				break;
			}
			break;
		}
		// Returns false whatever item was handled, after the superclass has also seen it.
		return false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public void onAdClicked(View view) {
		// The view's tag must be a String URL. A null or empty tag opens nothing.
		if (view.getTag() != null && ((String) view.getTag()).length() > 0) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			intent.setData(Uri.parse((String) view.getTag()));
			startActivity(intent);
		}
	}

	public static boolean isNetworkAvailable(Context context) {
		// Stays false for a null context. It turns true as soon as any reported network is
		// connected.
		boolean outcome = false;

		if (context != null) {
			ConnectivityManager cm;
			cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo[] networkInfos = cm.getAllNetworkInfo();

			for (NetworkInfo networkInfo : networkInfos) {
				if (networkInfo.isConnected()) {
					outcome = true;
					break;
				}
			}
		}

		return outcome;
	}

	/**
	 * Called at the start of every onResume, so the subclass must set currentActivity to its own
	 * tab constant.
	 */
	protected abstract void setCurrentActivity();

	/**
	 * Subclasses call it from onCreate, and onResume calls it again after a language change, so it
	 * must be able to rebuild the views from scratch.
	 */
	protected abstract void initViews();
}
