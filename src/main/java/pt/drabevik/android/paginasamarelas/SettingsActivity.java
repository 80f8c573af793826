/*
 * Hosts a preference fragment for language, favourites and history. Changing the language drops
 * the category, province, grid and more-options data cached in Repository, restarts the activity
 * and reloads data in the background. Tapping favourites or history clears that stored list and
 * refreshes its summary, which shows the item count.
 */
package pt.drabevik.android.paginasamarelas;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import org.holoeverywhere.preference.Preference;
import org.holoeverywhere.preference.Preference.OnPreferenceChangeListener;
import org.holoeverywhere.preference.Preference.OnPreferenceClickListener;
import org.holoeverywhere.preference.PreferenceFragment;

import pt.drabevik.android.paginasamarelas.adapter.CategoryAdapter;
import pt.drabevik.android.paginasamarelas.common.Repository;
import pt.drabevik.android.paginasamarelas.common.tasks.BackgroundDataTask;
import pt.drabevik.android.paginasamarelas.domain.GenericBOItem;

public class SettingsActivity extends NavigationActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initViews();
	}

	@Override
	protected void setCurrentActivity() {
		currentActivity = NavigationActivity.MORE;
	}

	@Override
	protected void initViews() {
		setContentView(R.layout.activity_settings);

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.settings_content, new SettingsFragment());
		ft.commit();
	}

	public static class SettingsFragment extends PreferenceFragment implements OnPreferenceChangeListener, OnPreferenceClickListener {
		
		private Preference favoritePref, historyPref;
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// Load the preferences from an XML resource
			addPreferencesFromResource(R.xml.pa_preferences);

			// If R.id.preferences_language is absent at run time, a NoSuchFieldError is thrown and
			// caught, and the language preference is left without a listener; favourites and
			// history get their click listeners regardless.
			try {
				Preference pref = findPreference(R.id.preferences_language);
				pref.setOnPreferenceChangeListener(this);
			} catch (NoSuchFieldError e) {
			}

			favoritePref = findPreference(R.id.preferences_favorites);
			favoritePref.setOnPreferenceClickListener(this);
			historyPref = findPreference(R.id.preferences_history);
			historyPref.setOnPreferenceClickListener(this);
		}

		@Override
		public void onResume() {
			super.onResume();
			getListView().setBackgroundColor(getResources().getColor(R.color.paginasamarelas_result_gray));
			
			// The summaries are rebuilt on each resume by formatting the current list sizes into
			// the summary strings, so they reflect changes made on other screens.
			favoritePref.setSummary(String.format(getString(R.string.preferences_favorites_summary), Repository.getInstance().getAllFavorites(getActivity()).size()));
			historyPref.setSummary(String.format(getString(R.string.preferences_history_summary), Repository.getInstance().getAllHistory(getActivity()).size()));
		}
		
		@Override
		public void onPause() {
			super.onPause();
		}

		@Override
		public boolean onPreferenceChange(Preference pref, Object obj) {
			// The new value is the chosen language string. Data cached in the old language is
			// dropped: a fresh category adapter, an empty provinces array, and null grid adapter
			// and more options. The activity is then restarted and BackgroundDataTask is started
			// to reload. Returning true lets the preference save the new value.
			Repository.getInstance().setLanguage((String) obj);
			Repository.getInstance().setCategoriesAdapter(
					new CategoryAdapter(getActivity()));
			Repository.getInstance().setProvinces(new GenericBOItem[0]);
			Repository.getInstance().setGridAdapter(null);
			Repository.getInstance().setMoreOptions(null);
			((SettingsActivity) getActivity()).restartActivity();
			
			new BackgroundDataTask(getActivity()).execute();
			
			return true;
		}
		
		@Override
		public boolean onPreferenceClick(Preference pref) {
			// Preferences are told apart by resource id; a click on any other preference returns
			// false, so it is left unhandled here.
			if (pref.getResId() == historyPref.getResId()) {
				// The stored list is cleared and saved, then counted again so the summary shows the
				// new size.
				Repository.getInstance().clearHistory(getActivity());
				historyPref.setSummary(String.format(getString(R.string.preferences_history_summary), Repository.getInstance().getAllHistory(getActivity()).size()));
			} else
			if (pref.getResId() == favoritePref.getResId()) {
				Repository.getInstance().clearFavorites(getActivity());
				favoritePref.setSummary(String.format(getString(R.string.preferences_favorites_summary), Repository.getInstance().getAllFavorites(getActivity()).size()));
			} else
				return false;
			
			return true;
		}
	}
}
