/*
 * Two-level category browser: tapping a parent category loads its subcategories into the same
 * CategoryAdapter, and tapping a subcategory opens ResultsActivity with both ids. The adapter is
 * shared through Repository so loaded categories are reused. If it is missing, onResume stores it
 * and starts a BackgroundDataTask, and the receiver from initViews drives notifyNewData and
 * hideLoadingDialog. The back key and the home button step from children to parents, then from
 * parents to SearchActivity. Without network, resuming or tapping returns to SearchActivity,
 * clearing activities above it.
 */
package pt.drabevik.android.paginasamarelas;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.actionbarsherlock.view.MenuItem;

import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.widget.ListView;

import pt.drabevik.android.paginasamarelas.adapter.CategoryAdapter;
import pt.drabevik.android.paginasamarelas.common.DialogUtils;
import pt.drabevik.android.paginasamarelas.common.Repository;
import pt.drabevik.android.paginasamarelas.common.broadcasters.BackgroundDownloadReceiver;
import pt.drabevik.android.paginasamarelas.common.interfaces.IBackgroundUpdater;
import pt.drabevik.android.paginasamarelas.common.tasks.BackgroundDataTask;
import pt.drabevik.android.paginasamarelas.common.tasks.BannerTask;
import pt.drabevik.android.paginasamarelas.domain.GenericBOItem;

public class CategoriesActivity extends NavigationActivity implements
		AdapterView.OnItemClickListener, IBackgroundUpdater {

	private CategoryAdapter listAdapter;
	private ListView listView;
	private Dialog loadingDialog;
	private BackgroundDownloadReceiver receiver;
	/**
	 * Id of the parent category last tapped, sent as extra_category together with the chosen
	 * subcategory.
	 */
	private String currentParent;
	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mContext = this;
		
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		if (!isNetworkAvailable(this)) {
			Intent i = new Intent(mContext, SearchActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		} else {
			Repository repo = Repository.getInstance();
			
			new BannerTask(this, (ImageView) findViewById(R.id.ad_view),
					repo.getFamilyId(), repo.getSearchText(), repo.getDistrictId(),
					repo.getLocal(), repo.getSubCategory()).execute();
			
			// The dialog shows when there is no adapter or its list is empty. Only a missing
			// adapter causes this activity's adapter to be stored and a load to start; an existing
			// empty adapter gets the dialog alone.
			if (repo.getCategoriesAdapter() == null 
					|| Repository.getInstance().getCategoriesAdapter().getCategories().size() == 0) {
				loadingDialog = DialogUtils.loadingDialog(this);
				
				if (repo.getCategoriesAdapter() == null) {
					repo.setCategoriesAdapter(listAdapter);
					new BackgroundDataTask(mContext).execute();
					
					listView.setAdapter(listAdapter);
				}
			} else {
				// The data is present, so the list is refreshed and the receiver dropped; the
				// exception for an already-unregistered receiver is ignored.
				listAdapter.notifyDataSetChanged();
				
				try {
					unregisterReceiver(receiver);
				} catch (IllegalArgumentException e) {
					
				}
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The superclass result is discarded; only home is handled and reported as consumed.
		super.onOptionsItemSelected(item);

		boolean result = false;
		
		switch (item.getItemId()) {
		case android.R.id.home:
			if (!listAdapter.isBrowsingParent()) {
				listAdapter.setBrowseChilds(false);
			} else {
				Intent i = new Intent(this, SearchActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
			result = true;
			break;
		}
		
		return result;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		if (!isNetworkAvailable(this)) {
			Intent i = new Intent(mContext, SearchActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		} else {
			// At parent level the id is saved before setSubCategory replaces the list contents,
			// and the dialog is handed over for the adapter to manage.
			if (listAdapter.isBrowsingParent()) {
				loadingDialog = DialogUtils.loadingDialog(this);
				currentParent = ((GenericBOItem) listAdapter.getItem(pos)).getId();
				listAdapter.setSubCategory(pos, loadingDialog);
			} else {
				Intent i = new Intent(this, ResultsActivity.class);
				i.putExtra("result_type", ResultsActivity.TYPE_ADVANCED);
				i.putExtra("extra_category", currentParent);
				i.putExtra("extra_subcategory", ((GenericBOItem) listAdapter.getItem(pos)).getId());
	
				startActivity(i);
			}
		}
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean handled = false;
    	
        // Back is consumed only at child level, returning to the parents; otherwise the default
        // handling applies.
        if (keyCode == KeyEvent.KEYCODE_BACK && !listAdapter.isBrowsingParent()) {
        	listAdapter.setBrowseChilds(false);
            handled = true;
        }
        if (!handled) {
            handled = super.onKeyDown(keyCode, event);
        }
        
        return handled;
    }

	@Override
	protected void setCurrentActivity() {
		currentActivity = NavigationActivity.CATEGORIES;
	}

	@Override
	protected void initViews() {
		IntentFilter broadcastfilter = new IntentFilter(
				BackgroundDataTask.BROADCAST_BACKGROUND_DOWNLOAD);
		receiver = new BackgroundDownloadReceiver(this);
		registerReceiver(receiver,broadcastfilter);
		
		setContentView(R.layout.activity_categories);

		// The repository adapter is reused when present. A fallback adapter is only put into
		// Repository by onResume.
		listAdapter = Repository.getInstance().getCategoriesAdapter();
		listView = (ListView) findViewById(R.id.categories_list);
		
		if(listAdapter == null){
			listAdapter = new CategoryAdapter(this);
		}
		
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void notifyNewData() {
		listAdapter.notifyDataSetChanged();
	}

	@Override
	public void hideLoadingDialog() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
	}

	@Override
	public void unregister(BroadcastReceiver receiver) {
		unregisterReceiver(receiver);
	}

}
