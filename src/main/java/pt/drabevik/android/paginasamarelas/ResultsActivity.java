/*
 * Shows the result list of a search and drives its paging, sorting and map view. onResume reads
 * the search type and filters from the launching intent, stores them in fields and starts an
 * AdvancedSearchTask on the list adapter. It also starts a BannerTask into the ad view. The stored
 * filters, currentPage and currentOrder are reused later: by the "more" row to fetch the next
 * page, by the sorting dialog's task, and by the map menu item, which hands the adapter's results
 * to ResultsMapActivity. The type extra is removed after use, so a later resume keeps the loaded
 * list.
 */
package pt.drabevik.android.paginasamarelas;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;

import pt.drabevik.android.paginasamarelas.adapter.ResultAdapter;
import pt.drabevik.android.paginasamarelas.common.DialogUtils;
import pt.drabevik.android.paginasamarelas.common.PAClient;
import pt.drabevik.android.paginasamarelas.common.Repository;
import pt.drabevik.android.paginasamarelas.common.tasks.BannerTask;
import pt.drabevik.android.paginasamarelas.domain.Result;

/**
 * Implements the list's item click listener so one handler serves both result rows and the row
 * that loads more.
 */
public class ResultsActivity extends NavigationActivity implements AdapterView.OnItemClickListener {

	public static final String EXTRA_KEY_TYPE = "result_type";
	public static final int TYPE_SIMPLE = 0;
	public static final int TYPE_CATEGORY = 1;
	public static final int TYPE_ADVANCED = 2;

	public static final String EXTRA_KEY_SEARCH = "extra_searchterm";
	public static final String EXTRA_KEY_CATEGORY = "extra_category";
	public static final String EXTRA_KEY_SUBCATEGORY = "extra_subcategory";
	public static final String EXTRA_KEY_LOCATION = "extra_location";
	public static final String EXTRA_KEY_SUBLOCATION = "extra_sublocation";
	public static final String EXTRA_KEY_CONTACTTYPE = "extra_contacttype";
	public static final String EXTRA_KEY_CONTACT_TEXT = "extra_contacttext";

	/**
	 * Filled by initViews in onCreate, before any task receives it in onResume.
	 */
	private ListView listView;
	private TextView errorText;
	private ResultAdapter listAdapter;
	private String searchTerm, category, subCategory, contactType, contact, district, local;
	/**
	 * currentPage counts pages from 0, and currentOrder is the sort order passed to tasks that
	 * load more results.
	 */
	private int currentPage = 0, currentOrder = 0;
	private Context mContext;
	private Dialog loadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = this;
		listAdapter = new ResultAdapter(this);

		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Without a network, SearchActivity is brought forward with FLAG_ACTIVITY_CLEAR_TOP, which
		// removes the activities above it, and no search runs.
		if (!isNetworkAvailable(this)) {
			Intent i = new Intent(mContext, SearchActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		} else {
			// The type extra is present only until the first search has started (it is removed
			// below), so resuming after DetailsActivity does not search again.
			if (getIntent().hasExtra(EXTRA_KEY_TYPE)) {

				// All filters are reset first, so a type that sets only some of them does not keep
				// values from an earlier intent; paging and sorting send every field.
				searchTerm = category = subCategory = district = local = contactType = contact = "";

				loadingDialog = DialogUtils.loadingDialog(this);

				switch (getIntent().getIntExtra(EXTRA_KEY_TYPE, -1)) {
				case TYPE_SIMPLE:
					searchTerm = getIntent().getStringExtra(EXTRA_KEY_SEARCH);

					// The start index is currentPage * POSTS_QUANTITY + 1; with a page size of 10
					// on page 0 this is 1.
					listAdapter.new AdvancedSearchTask(this, loadingDialog, listView, errorText, searchTerm, "", "", "",
							"", "", "", currentPage * PAClient.POSTS_QUANTITY + 1, false).execute();
					break;

				case TYPE_CATEGORY:

					category = getIntent().getStringExtra(EXTRA_KEY_CATEGORY);
					subCategory = getIntent().getStringExtra(EXTRA_KEY_SUBCATEGORY);

					listAdapter.new AdvancedSearchTask(this, loadingDialog, listView, errorText, "", category,
							subCategory, "", "", "", "", currentPage * PAClient.POSTS_QUANTITY + 1, false).execute();
					break;

				case TYPE_ADVANCED:
					searchTerm = getIntent().getStringExtra(EXTRA_KEY_SEARCH);
					// Each advanced filter that is missing from the intent becomes "", so the task
					// always receives non-null strings.
					searchTerm = (searchTerm == null) ? "" : searchTerm;

					category = getIntent().getStringExtra(EXTRA_KEY_CATEGORY);
					category = (category == null) ? "" : category;

					subCategory = getIntent().getStringExtra(EXTRA_KEY_SUBCATEGORY);
					subCategory = (subCategory == null) ? "" : subCategory;

					district = getIntent().getStringExtra(EXTRA_KEY_LOCATION);
					district = (district == null) ? "" : district;

					local = getIntent().getStringExtra(EXTRA_KEY_SUBLOCATION);
					local = (local == null) ? "" : local;

					contactType = getIntent().getStringExtra(EXTRA_KEY_CONTACTTYPE);
					contactType = (contactType == null) ? "" : contactType;

					contact = getIntent().getStringExtra(EXTRA_KEY_CONTACT_TEXT);
					contact = (contact == null) ? "" : contact;

					listAdapter.new AdvancedSearchTask(this, loadingDialog, listView, errorText, searchTerm, category,
							subCategory, district, local, contactType, contact, currentPage * PAClient.POSTS_QUANTITY + 1, false).execute();
					break;

				default:
					break;
				}

				Repository repo = Repository.getInstance();
				new BannerTask(this, (ImageView) findViewById(R.id.ad_view), repo.getFamilyId(), repo.getSearchText(),
						repo.getDistrictId(), repo.getLocal(), repo.getSubCategory()).execute();

				// Removing the extra marks this intent as handled.
				getIntent().removeExtra(EXTRA_KEY_TYPE);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.activity_results, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (item.getItemId() == R.id.menu_map) {
			// Verify location services are available
			if (Repository.getInstance().getLocController(this).checkLocationAvailability()) {
				boolean hasPositions = false;
				// The map is opened only if at least one result has a parseable, non-(0,0)
				// position, the same test ResultsMapActivity uses before adding a marker.
				for (Result result : listAdapter.getResults()) {
					if (result.getLatitude() != null && result.getLatitude().length() > 0 &&
							result.getLongitude() != null && result.getLongitude().length() > 0) {

						try {
							// Coordinates may use a comma as the decimal separator, so "38,72"
							// becomes "38.72" before parsing.
							float lat = Float.valueOf(result.getLatitude().replace(",", "."));
							float lon = Float.valueOf(result.getLongitude().replace(",", "."));
							if (lat != 0 || lon != 0) {
								hasPositions = true;
								break;
							}
						} catch (NumberFormatException e) {
							// invalid coordinates get no marker either
						}
					}
				}

				if (hasPositions) {
					Intent intent = new Intent(this, ResultsMapActivity.class);
					// The whole result list is passed, including entries without positions; the
					// map activity skips those itself.
					intent.putExtra(ResultsMapActivity.RESULTS_MAP_KEY, listAdapter.getResults());
					startActivity(intent);
				}
				else {
					DialogUtils.attentionDialog(this, getString(R.string.dialog_location_nolocations)).show();
				}
			} else {
				DialogUtils.locationDialog(this).show();
			}
		} else if (item.getItemId() == R.id.menu_sorting) {
			
			// The task is built with the current filters from the first page but not started; the
			// sorting dialog decides when to run it.
			ResultAdapter.AdvancedSearchTask task = listAdapter.new AdvancedSearchTask(this, loadingDialog, listView,
					errorText, searchTerm, category, subCategory, district, local, contactType, contact, 1, false);

			// The sorting dialog gets this activity as well, presumably to reach setCurrentOrder
			// and getCurrentOrder.
			DialogUtils.sortingDialog(this, task, this).show();
		}
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long index) {
		switch (listAdapter.getItemViewType(pos)) {
		// A result row opens its details; the last row loads more results.
		case ResultAdapter.RESULT_TYPE:
			Intent intent = new Intent(this, DetailsActivity.class);
			Result clickedResult = (Result) listAdapter.getItem(pos);
			// The current theme from Repository is stored on the result before it is passed to
			// DetailsActivity.
			clickedResult.setBdType(Repository.getInstance().getTheme());
			intent.putExtra("DETAILS_RESULT", clickedResult);
			intent.putExtra("HOME_ACTIVITY_KEY", currentActivity);
			startActivity(intent);
			break;
		case ResultAdapter.MORE_TYPE:
			// The page is incremented before the offset is computed; with a page size of 10, page
			// 1 starts at 11.
			currentPage++;

			loadingDialog = DialogUtils.loadingDialog(this);

			// This loading dialog can be cancelled, unlike the one created for the first search,
			// which keeps the default setting.
			loadingDialog.setCancelable(true);

			// Unlike the first search, this task is given true as its last argument and receives
			// currentOrder in execute, so later pages keep the chosen sort order.
			listAdapter.new AdvancedSearchTask(this, loadingDialog, listView, errorText, searchTerm, category,
					subCategory, district, local, contactType, contact, currentPage * PAClient.POSTS_QUANTITY + 1, true).execute(currentOrder);

			break;
		default:
			break;
		}
	}

	@Override
	protected void setCurrentActivity() {
		// The search tab is passed to DetailsActivity as HOME_ACTIVITY_KEY.
		currentActivity = NavigationActivity.SEARCH;
	}

	@Override
	protected void initViews() {
		setContentView(R.layout.activity_results_list);
		listView = (ListView) findViewById(R.id.results_list);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(this);

		errorText = (TextView) findViewById(R.id.result_error);
	}

	public int getCurrentOrder() {
		return currentOrder;
	}

	public void setCurrentOrder(int currentOrder) {
		this.currentOrder = currentOrder;
		// The sorted list starts again from the first page.
		currentPage = 0;
	}
}
