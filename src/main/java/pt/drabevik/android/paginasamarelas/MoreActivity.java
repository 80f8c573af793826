/*
 * Shows the "more" options held in a list inside Repository, which outlives this activity.
 * initViews seeds that list with a settings entry when none exists and binds an ArrayAdapter to
 * the same list object. onResume checks for a network, starts the banner task and, while the list
 * holds fewer than two entries, runs MoreTask behind a loading dialog. MoreTask inserts the server
 * options in front of the settings entry. A tap opens SettingsActivity for a native item and a
 * browser view of the item's URL for any other item.
 */
package pt.drabevik.android.paginasamarelas;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.widget.ListView;

import pt.drabevik.android.paginasamarelas.common.DialogUtils;
import pt.drabevik.android.paginasamarelas.common.PAClient;
import pt.drabevik.android.paginasamarelas.common.Repository;
import pt.drabevik.android.paginasamarelas.common.tasks.BannerTask;
import pt.drabevik.android.paginasamarelas.domain.MoreItem;

/**
 * This activity displays a list view with the more and settings option,
 * retrieves from the server the options to display, if the user didn't have a
 * connection shows a specific message. The banner fetching is done in here too.<br>
 * 
 */
public class MoreActivity extends NavigationActivity implements
		AdapterView.OnItemClickListener {

	private ArrayAdapter<MoreItem> listAdapter;
	private ListView listView;
	private Dialog loadingDialog;
	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept so that MoreTask, an inner class, can pass the activity to PAClient and to the
		// dialogs.
		mContext = this;

		getSupportActionBar().setHomeButtonEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		
		initViews();
	}

	@Override
	protected void setCurrentActivity() {
		currentActivity = NavigationActivity.MORE;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// With no connection only the warning is shown, and both the banner and the options fetch
		// are skipped until a later resume.
		if (!NavigationActivity.isNetworkAvailable(this)) {
			DialogUtils.attentionDialog(this,
					getString(R.string.dialog_no_connection_more)).show();
		} else {
			Repository repo = Repository.getInstance();
			BannerTask banTask = new BannerTask(MoreActivity.this,
					(ImageView) findViewById(R.id.ad_view), repo.getFamilyId(),
					repo.getSearchText(), repo.getDistrictId(),
					repo.getLocal(), repo.getSubCategory());
			banTask.execute();

			// Fewer than two entries means at most the seeded settings entry is present. For
			// example, a size of 1 starts a fetch, while a size of 5 reuses the options loaded
			// earlier.
			if (Repository.getInstance().getMoreOptions() == null
					|| Repository.getInstance().getMoreOptions().size() < 2) {
				loadingDialog = DialogUtils.loadingDialog(this);
				// The user may dismiss the dialog early, and onPostExecute dismisses it again
				// either way.
				loadingDialog.setCancelable(true);
				// doInBackground ignores its arguments, so the empty string only fills the
				// varargs.
				new MoreTask().execute("");
			}
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position indexes the Repository list directly, which is the same list object the
		// adapter was given in initViews.
		if (Repository.getInstance().getMoreOptions().get(position).isNative()) {
			Intent intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
		} else {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// The flag clears the viewer from this task when the task is reset.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			intent.setData(Uri.parse(Repository.getInstance().getMoreOptions()
					.get(position).getUrl()));
			startActivity(intent);
		}

	}

	@Override
	protected void initViews() {
		setContentView(R.layout.activity_more);

		// The seed is created only while no list exists, so it stays across visits and ends up
		// last once server options are inserted before it.
		if (Repository.getInstance().getMoreOptions() == null) {
			Repository.getInstance().setMoreOptions(new ArrayList<MoreItem>());
			Repository
					.getInstance()
					.getMoreOptions()
					.add(new MoreItem(getString(R.string.more_definitions), "",
							"", true));
		}

		listView = (ListView) findViewById(R.id.more_list);
		// The adapter wraps the Repository list itself, so inserts made by MoreTask appear after
		// notifyDataSetChanged.
		listAdapter = new ArrayAdapter<MoreItem>(MoreActivity.this,
				R.layout.more_item, Repository.getInstance().getMoreOptions());
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(this);
	}

	/**
	 * Fetches the server options in the background and, back on the main thread, inserts them into
	 * the shared list ahead of the settings entry.
	 */
	private class MoreTask extends AsyncTask<Object, Void, Boolean> {

		/**
		 * Set in the background and read in onPostExecute only when the result is true.
		 */
		private MoreItem[] moreOptions;

		@Override
		protected Boolean doInBackground(Object... params) {
			try {
				// The current theme selects the second argument: the yellow theme sends "pa" and
				// any other theme sends "pb".
				moreOptions = PAClient.getMore(mContext, Repository
						.getInstance().getLanguage(),
						Repository.getInstance().getTheme() == R.style.PaginasAmarelas_Theme_Yellow ? "pa"
								: "pb");

				// A null reply counts as a failure, just like an I/O or parse error.
				if (moreOptions == null) {
					return false;
				}
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			} catch (JsonParseException e) {
				// A parse failure returns false without printing a trace, unlike an I/O failure.
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			if (result) {
				// Inserting at index 0 keeps the native settings entry last; a task that finishes
				// after another one has filled the list adds nothing.
				if (Repository.getInstance().getMoreOptions().size() < 2) {
					Repository.getInstance().getMoreOptions()
							.addAll(0, Arrays.asList(moreOptions));
				}
				listAdapter.notifyDataSetChanged();
			} else {
				DialogUtils.attentionDialog(mContext,
						MoreActivity.this.getString(R.string.dialog_no_connection_more)).show();
			}
			// Runs on both the success path and the failure path.
			loadingDialog.dismiss();
		}
	}
}
