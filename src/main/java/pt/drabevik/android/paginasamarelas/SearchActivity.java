/*
 * Shows the search screen: a two-tab host (yellow and white) whose selected tab sets the app-wide
 * theme kept in Repository, a search box, a most-popular grid and a banner. onCreate builds the
 * views through initViews and warns when location is unavailable. onResume handles the
 * no-connection warning, cached adapters and the banner, then moves the tab host to the tab that
 * matches the stored theme. Picking the other tab stores the new theme and calls restartActivity,
 * and the ignoreTabChange flag stops the tab moves made by onResume from causing that restart.
 * Searches open ResultsActivity or AdvancedSearchActivity only when a network is available.
 */
package pt.drabevik.android.paginasamarelas;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabContentFactory;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.actionbarsherlock.view.Menu;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.widget.GridView;

import pt.drabevik.android.paginasamarelas.adapter.CategoryAdapter;
import pt.drabevik.android.paginasamarelas.adapter.MostPopularAdapter;
import pt.drabevik.android.paginasamarelas.common.DialogUtils;
import pt.drabevik.android.paginasamarelas.common.Repository;
import pt.drabevik.android.paginasamarelas.common.tasks.BackgroundDataTask;
import pt.drabevik.android.paginasamarelas.common.tasks.BannerTask;

public class SearchActivity extends NavigationActivity implements
		OnTabChangeListener, OnEditorActionListener {

	private EditText searchText;
	private GridView mostPopularGrid;
	private View popularLayout;
	public static final String SHOW_CONNECTION_ERROR = "show_connection_error";

	private Activity mContext;
	
	private TabHost tabHost;

	/**
	 * Set just before onResume moves the tab host itself, so onTabChanged skips that one
	 * programmatic change and clears the flag again.
	 */
	private boolean ignoreTabChange = false;

	private ImageView adView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		getSupportActionBar().setHomeButtonEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		initViews();

		// If location is off, a dialog is shown; when it is dismissed the check runs again, and if
		// location is still unavailable, location access is turned off in Repository.
		if (!(Repository.getInstance().getLocController(this)
				.checkLocationAvailability())) {
			Dialog dialog = DialogUtils.locationDialog(this);
			dialog.setOnDismissListener(new OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					if (!(Repository.getInstance().getLocController(mContext)
							.checkLocationAvailability()))
						Repository.getInstance().setAccessLocation(false);
				}

			});
			dialog.show();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The no-connection dialog appears once per outage: the shown flag stays set while offline
		// and is cleared on the next resume that finds a network, so a later loss of connection
		// warns again.
		if (!isNetworkAvailable(this)
				&& !Repository.getInstance().hasShownNoInternet()) {
			Dialog dialog = DialogUtils.attentionDialog(this,
					getString(R.string.dialog_no_connection));
			dialog.show();
			Repository.getInstance().setHasShownNoInternet(true);
		}

		if (isNetworkAvailable(this))
			Repository.getInstance().setHasShownNoInternet(false);

		// Categories load only when no adapter is cached yet; the adapter is stored first and
		// BackgroundDataTask is started to fill in the data.
		if (Repository.getInstance().getCategoriesAdapter() == null) {
			Repository.getInstance().setCategoriesAdapter(
					new CategoryAdapter(this));
			new BackgroundDataTask(this).execute();
		}

		Repository repo = Repository.getInstance();
		if (isNetworkAvailable(this)) {
			// A missing or empty cached adapter is replaced with a new one. Otherwise the cached
			// adapter is attached again as the grid's data source and click listener, because
			// initViews looks the grid view up afresh on each creation.
			if (repo.getGridAdapter() == null
					|| repo.getGridAdapter().getCount() < 1) {
				repo.setGridAdapter(new MostPopularAdapter(this, mostPopularGrid, popularLayout));
			}
			else
			{
				mostPopularGrid.setAdapter(repo.getGridAdapter());
				mostPopularGrid.setOnItemClickListener(repo.getGridAdapter());
			}
			
			// The banner request is built from the current search parameters held in Repository.
			new BannerTask(this, adView, repo.getFamilyId(), repo
					.getSearchText(), repo.getDistrictId(), repo.getLocal(),
					repo.getSubCategory()).execute();
		} else
			popularLayout.setVisibility(View.GONE);

		// Tab index 0 is the yellow tab and 1 the white tab, in the order initViews adds them. The
		// flag is raised only when the tab will really change, since TabHost calls onTabChanged
		// only then. For example, with the blue theme and tab 0 showing, the flag is set and the
		// callback that follows clears it without a restart. Any theme other than blue selects tab
		// 0, and the blue theme also hides the most-popular section.
		ignoreTabChange = false;
		if (Repository.getInstance().getTheme() == R.style.PaginasAmarelas_Theme_Blue) {
			popularLayout.setVisibility(View.GONE);
			if (tabHost.getCurrentTab() != 1)
				ignoreTabChange = true;
			tabHost.setCurrentTab(1);
		} else if (Repository.getInstance().getTheme() == R.style.PaginasAmarelas_Theme_Yellow) {
			if (tabHost.getCurrentTab() != 0)
				ignoreTabChange = true;
			tabHost.setCurrentTab(0);
		} else {
			if (tabHost.getCurrentTab() != 0)
				ignoreTabChange = true;
			tabHost.setCurrentTab(0);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * Adds a tab whose indicator is an inflated tabs_bg view labelled with the tag and whose
	 * content is the given view; the tag is also the tab id that onTabChanged compares against.
	 */
	private void setupTab(final View view, final String tag) {
		View tabview = createTabView(tabHost.getContext(), tag);
		TabSpec tabSpec = tabHost.newTabSpec(tag).setIndicator(tabview)
				.setContent(new TabContentFactory() {
					@Override
					public View createTabContent(String tag) {
						return view;
					}
				});
		tabHost.addTab(tabSpec);

	}

	private static View createTabView(final Context context, final String text) {
		View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg,
				null);
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setText(text);
		return view;
	}

	/**
	 * When offline, only a warning dialog is shown; otherwise the keyboard is hidden and
	 * AdvancedSearchActivity is opened.
	 */
	public void onClickAdvancedSearch(View v) {
		if (!isNetworkAvailable(this)) {
			Dialog dialog = DialogUtils.attentionDialog(this,
					getString(R.string.dialog_no_connection_search));
			dialog.show();
		} else {

			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchText.getWindowToken(),
					InputMethodManager.RESULT_UNCHANGED_SHOWN);

			Intent i = new Intent(this, AdvancedSearchActivity.class);
			startActivity(i);
		}

	}

	/**
	 * Needs both a network and a non-empty search box; the typed text goes to ResultsActivity as a
	 * simple search under the extra_searchterm key, and an empty box shows a missing-search
	 * warning instead.
	 */
	public void onClickFind(View v) {
		if (!isNetworkAvailable(this)) {
			Dialog dialog = DialogUtils.attentionDialog(this,
					getString(R.string.dialog_no_connection_search));
			dialog.show();
		} else {
			if (checkFields()) {

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchText.getWindowToken(),
						InputMethodManager.RESULT_UNCHANGED_SHOWN);

				Intent i = new Intent(this, ResultsActivity.class);
				i.putExtra("result_type", ResultsActivity.TYPE_SIMPLE);
				i.putExtra("extra_searchterm", searchText.getText().toString());
				startActivity(i);
			} else
				DialogUtils.attentionDialog(this,
						getString(R.string.dialog_warning_missing_search))
						.show();
		}
	}

	@Override
	protected void initViews() {
		getApplication().setTheme(Repository.getInstance().getTheme());
		setContentView(R.layout.activity_search);
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		mostPopularGrid = (GridView) findViewById(R.id.search_mostpopular);
		popularLayout = findViewById(R.id.search_layout_mostpopular);
		searchText = (EditText) findViewById(R.id.search_edittext);
		adView = (ImageView) findViewById(R.id.ad_view);

		tabHost.setup();
		setupTab(new TextView(this), getResources()
				.getString(R.string.tab_yellow));
		setupTab(new TextView(this), getResources()
				.getString(R.string.tab_white));
		tabHost.setOnTabChangedListener(this);

		searchText.setOnEditorActionListener(this);

		// With the blue theme the grid is hidden and no adapter is made; otherwise an adapter is
		// created only if none is cached.
		if (Repository.getInstance().getTheme() != R.style.PaginasAmarelas_Theme_Blue ){
			if (Repository.getInstance().getGridAdapter() == null )
			{
				Repository.getInstance().setGridAdapter(new MostPopularAdapter(this, mostPopularGrid, popularLayout));
			}
		}
		else
		{
			mostPopularGrid.setVisibility(View.GONE);
		}
			
		refreshActivity = false;
	}

	@Override
	protected void setCurrentActivity() {
		currentActivity = NavigationActivity.SEARCH;
	}

	private boolean checkFields() {
		boolean filled = true;

		// Only an empty box fails; text made only of spaces still passes.
		if (searchText.length() <= 0)
			filled = false;

		return filled;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Soft keyboards send the Go action without a key event
		if (actionId == EditorInfo.IME_ACTION_GO
				|| (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event
						.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
			// Enter counts only on key down, so one press does not search twice; returning true
			// marks the event as handled, while any other action falls through.
			onClickFind(searchText);
			return true;
		}
		return false;
	}

	@Override
	public void onTabChanged(String tabId) {
		// A user tab pick clears the show parameters, stores the matching theme, hides or shows
		// the most-popular views and calls restartActivity. The flag is raised first, so another
		// callback before the next onResume is skipped; onResume resets it. An id that matches
		// neither tab changes only the show parameters.
		if (!ignoreTabChange) {
			ignoreTabChange = true;
			Repository.getInstance().setShowParams(null);
			if (tabId.equals(getString(R.string.tab_white))) {
				Repository.getInstance().setTheme(
						R.style.PaginasAmarelas_Theme_Blue);
				mostPopularGrid.setVisibility(View.GONE);
				popularLayout.setVisibility(View.GONE);
				restartActivity();
			} else if (tabId.equals(getString(R.string.tab_yellow))) {
				Repository.getInstance().setTheme(
						R.style.PaginasAmarelas_Theme_Yellow);
				popularLayout.setVisibility(View.VISIBLE);
				mostPopularGrid.setVisibility(View.VISIBLE);
				restartActivity();
			}
			Repository.getInstance().setShowParams(null);
		} else {
			ignoreTabChange = false;
		}
	}
}
