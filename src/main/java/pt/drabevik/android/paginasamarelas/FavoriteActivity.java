/*
 * Shows the favorites list through an OfflineDetailsAdapter built from this activity alone, and
 * shows an error text instead when the adapter is empty. initViews inflates the layout and wires
 * the adapter and the click listener. onResume refreshes the adapter and picks which view to show.
 * A tap opens DetailsActivity with the tapped Detail, an offline flag and this tab's navigation
 * index.
 */
package pt.drabevik.android.paginasamarelas;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;

import pt.drabevik.android.paginasamarelas.adapter.OfflineDetailsAdapter;
import pt.drabevik.android.paginasamarelas.domain.Detail;

/**
 * This activity displays a list view with all favorites.<br>
 * 
 */
public class FavoriteActivity extends NavigationActivity implements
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
		// The count is read after notifying, so both views are set again on every resume and
		// exactly one of the error text and the list is visible.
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
		currentActivity = NavigationActivity.FAVORITES;
	}

	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		Intent intent = new Intent(FavoriteActivity.this,
				DetailsActivity.class);
		intent.putExtra("DETAILS_OFFLINE", true);
		// The cast picks the putExtra overload for a Detail, so the item at pos must be a Detail.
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
		// Only the context is passed here, whereas HistoryActivity hands its adapter a list.
		listAdapter = new OfflineDetailsAdapter(FavoriteActivity.this);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(this);
		// The shared results layout has an ad view, which this screen removes from the layout.
		findViewById(R.id.ad_view).setVisibility(View.GONE);
	}
}
