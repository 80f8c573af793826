/*
 * Shows the history list through an OfflineDetailsAdapter filled from Repository.getAllHistory,
 * and shows an error text instead when the adapter is empty. initViews builds the views and the
 * adapter once. onResume refreshes the adapter and chooses between the list and the error. A tap
 * opens DetailsActivity with the tapped Detail, an offline flag and this tab's navigation index.
 */
package pt.drabevik.android.paginasamarelas;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;

import pt.drabevik.android.paginasamarelas.adapter.OfflineDetailsAdapter;
import pt.drabevik.android.paginasamarelas.common.Repository;
import pt.drabevik.android.paginasamarelas.domain.Detail;

/**
 * This activity displays a list view with all the history.<br>
 * 
 */
public class HistoryActivity extends NavigationActivity implements
		AdapterView.OnItemClickListener {

	private TextView error;
	private OfflineDetailsAdapter listAdapter;
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getSupportActionBar().setHomeButtonEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		
		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// On every resume exactly one of the error text and the list ends up visible, depending on
		// whether the adapter holds any rows.
		listAdapter.notifyDataSetChanged();
		if (listAdapter.getCount() == 0) {
			error.setVisibility(View.VISIBLE);
			listView.setVisibility(View.INVISIBLE);
		} else {
			error.setVisibility(View.INVISIBLE);
			listView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void setCurrentActivity() {
		currentActivity = NavigationActivity.HISTORY;
	}

	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		Intent intent = new Intent(HistoryActivity.this,
				DetailsActivity.class);
		intent.putExtra("DETAILS_OFFLINE", true);
		// The cast picks the putExtra overload for a Detail, so every adapter item must be a
		// Detail.
		intent.putExtra("DETAILS_RESULT",
				(Detail) listAdapter.getItem(pos));
		intent.putExtra("HOME_ACTIVITY_KEY", currentActivity);
		startActivity(intent);
	}

	@Override
	protected void initViews() {
		setContentView(R.layout.activity_results_list);

		error = (TextView) findViewById(R.id.result_error);
		error.setVisibility(View.INVISIBLE);
		listView = (ListView) findViewById(R.id.results_list);
		listView.setVisibility(View.VISIBLE);
		// The history list is read once here, so rows shown by later resumes depend on what the
		// adapter does with this list.
		listAdapter = new OfflineDetailsAdapter(HistoryActivity.this,
				Repository.getInstance().getAllHistory(HistoryActivity.this));
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(this);
		// The shared results layout has an ad view, which this screen removes from the layout.
		findViewById(R.id.ad_view).setVisibility(View.GONE);
	}
}
