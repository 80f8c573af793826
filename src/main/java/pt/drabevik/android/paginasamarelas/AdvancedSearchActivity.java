/*
 * Advanced search screen: the user narrows a query by category, subcategory, province,
 * sub-location and contact type, then opens ResultsActivity with the chosen ids as extras.
 * Reference data (categories, provinces, media types, show params) comes from the Repository
 * singleton. When it is not loaded yet, a BackgroundDataTask fetches it and the
 * BackgroundDownloadReceiver registered in initViews calls notifyNewData to fill the spinners.
 * Picking a parent category or location starts a BackgroundDataTask that loads the matching child
 * spinner, and ShowParamsTask fetches which fields to show for hideViews to apply. Position 0 of
 * each spinner is treated as "nothing selected".
 */
package pt.drabevik.android.paginasamarelas;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.JsonParseException;

import java.io.IOException;

import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.widget.AdapterView;
import org.holoeverywhere.widget.Spinner;

import pt.drabevik.android.paginasamarelas.adapter.CategoryAdapter;
import pt.drabevik.android.paginasamarelas.adapter.SpinnerGenericBOItemAdapter;
import pt.drabevik.android.paginasamarelas.common.DialogUtils;
import pt.drabevik.android.paginasamarelas.common.PAClient;
import pt.drabevik.android.paginasamarelas.common.Repository;
import pt.drabevik.android.paginasamarelas.common.broadcasters.BackgroundDownloadReceiver;
import pt.drabevik.android.paginasamarelas.common.interfaces.IBackgroundUpdater;
import pt.drabevik.android.paginasamarelas.common.tasks.BackgroundDataTask;
import pt.drabevik.android.paginasamarelas.common.tasks.BannerTask;
import pt.drabevik.android.paginasamarelas.domain.GenericBOItem;

public class AdvancedSearchActivity extends NavigationActivity implements
		AdapterView.OnItemSelectedListener, IBackgroundUpdater {

	private Spinner parentCategory;
	private Spinner childCategory;
	private Spinner parentLocation;
	private Spinner childLocation;
	private Spinner contactType;
	private EditText searchText;
	private EditText contactText;
	/**
	 * True once populateViews has filled the spinners; onResume clears it when the repository's
	 * categories no longer match the spinner, so they are rebuilt.
	 */
	private boolean hasPopulated = false;
	private BroadcastReceiver receiver;
	private Dialog loadingDialog;
	/**
	 * Kept so ShowParamsTask and the recovery path in onResume can use the activity as a Context.
	 */
	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = this;

		initViews();
	}

	@Override
	public void onResume() {
		super.onResume();

		Repository repo = Repository.getInstance();

		// The banner is requested on every resume with the repository's current search state.
		new BannerTask(this, (ImageView) findViewById(R.id.ad_view),
				repo.getFamilyId(), repo.getSearchText(), repo.getDistrictId(),
				repo.getLocal(), repo.getSubCategory()).execute();

		// If the repository's categories differ from the spinner's contents, the items at index 1
		// differ and the spinners are rebuilt. An empty list throws an index exception with the
		// same outcome. A NullPointerException, such as from a missing categories adapter, stores
		// a fresh CategoryAdapter and starts a BackgroundDataTask whose broadcast later reaches
		// notifyNewData.
		try {
			if (!repo.getCategoriesAdapter().getItem(1)
					.equals(parentCategory.getItemAtPosition(1))) {
				hasPopulated = false;
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			hasPopulated = false;
		} catch (IndexOutOfBoundsException e) {
			hasPopulated = false;
		} catch (NullPointerException e) {
			Repository.getInstance().setCategoriesAdapter(
					new CategoryAdapter(mContext));

			new BackgroundDataTask(mContext).execute();
		}

		// No provinces means the data is still loading, so only the dialog is shown and the
		// receiver stays registered to finish setup later.
		if (Repository.getInstance().getProvinces().size() == 0) {
			loadingDialog = DialogUtils.loadingDialog(this);
		} else {
			if (!hasPopulated) {
				// Show params are fetched once and cached in the repository; once cached, the
				// visibility is applied at once.
				if (Repository.getInstance().getShowParams() == null) {
					new ShowParamsTask().execute();
				} else {
					hideViews();
				}

				populateViews();
			}

			// The data is present, so the receiver is no longer needed. unregisterReceiver throws
			// IllegalArgumentException when the receiver is already unregistered, as on a later
			// resume, and that is ignored.
			try {
				unregisterReceiver(receiver);
			} catch (IllegalArgumentException e) {

			}
		}
	}

	@Override
	protected void setCurrentActivity() {
		currentActivity = NavigationActivity.SEARCH;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {
		// Position 0 is the hint and starts no load. The category list has no hint entry, so pos -
		// 1 maps the spinner position to the list index: pos 3 gives categories.get(2). The child
		// spinner stays disabled until the task fills it.
		if (pos != 0) {
			if (parent.getId() == R.id.advanced_parent_category) {
				childCategory.setEnabled(false);

				new BackgroundDataTask(this).execute(Repository.getInstance()
						.getCategoriesAdapter().getCategories().get(pos - 1),
						childCategory, BackgroundDataTask.CATEGORY_TYPE);

			} else if (parent.getId() == R.id.advanced_child_category) {

			} else if (parent.getId() == R.id.advanced_parent_location) {
				childLocation.setEnabled(false);

				// For locations the selected item itself is passed rather than a list lookup.
				new BackgroundDataTask(this).execute(
						(GenericBOItem) parent.getSelectedItem(),
						childLocation, BackgroundDataTask.LOCATION_TYPE);
			} else if (parent.getId() == R.id.advanced_child_location) {

			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Each spinner gets an adapter over a repository list with its hint string shown at position
	 * 0. Child spinners are not set here; BackgroundDataTask fills them when a parent is picked.
	 */
	@SuppressWarnings("unchecked")
	private void populateViews() {
		SpinnerGenericBOItemAdapter adapter = new SpinnerGenericBOItemAdapter(
				this, android.R.layout.simple_spinner_item, Repository
						.getInstance().getCategoriesAdapter().getCategories(),
				getString(R.string.advanced_category_hint));

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		parentCategory.setAdapter(adapter);
		adapter.notifyDataSetChanged();

		SpinnerGenericBOItemAdapter locations = new SpinnerGenericBOItemAdapter(
				this, android.R.layout.simple_spinner_item, Repository
						.getInstance().getProvinces(),
				getString(R.string.advanced_location_hint));

		locations
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		parentLocation.setAdapter(locations);
		locations.notifyDataSetChanged();

		SpinnerGenericBOItemAdapter medias = new SpinnerGenericBOItemAdapter(
				this, android.R.layout.simple_spinner_item, Repository
						.getInstance().getMediaTypes(),
				getString(R.string.advanced_contact_hint));

		medias.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		contactType.setAdapter(medias);
		medias.notifyDataSetChanged();

		hasPopulated = true;
	}

	/**
	 * Hides the parent category, child category and child location spinners when their show-param
	 * flag is false. The divider is hidden only when both category spinners are hidden. Needs
	 * non-null show params, which both callers ensure.
	 */
	private void hideViews() {
		Repository repo = Repository.getInstance();

		if (!repo.getShowParams().isShowFamily()) {
			findViewById(R.id.advanced_parent_category).setVisibility(View.GONE);
		} else {
			findViewById(R.id.advanced_parent_category)
					.setVisibility(View.VISIBLE);
		}

		if (!repo.getShowParams().isShowTitles()) {
			findViewById(R.id.advanced_child_category).setVisibility(View.GONE);
		} else {
			findViewById(R.id.advanced_child_category).setVisibility(
					View.VISIBLE);
		}

		if (!repo.getShowParams().isShowLocation()) {
			findViewById(R.id.advanced_child_location).setVisibility(View.GONE);
		} else {
			findViewById(R.id.advanced_child_location).setVisibility(
					View.VISIBLE);
		}

		if (!repo.getShowParams().isShowFamily()
				&& !repo.getShowParams().isShowTitles()) {
			findViewById(R.id.advanced_category_divider).setVisibility(
					View.GONE);
		} else {
			findViewById(R.id.advanced_category_divider).setVisibility(
					View.VISIBLE);
		}
	}

	@Override
	protected void initViews() {
		// Registered on creation so that a finished background download reaches notifyNewData;
		// onResume removes the receiver once provinces exist.
		IntentFilter broadcastfilter = new IntentFilter(
				BackgroundDataTask.BROADCAST_BACKGROUND_DOWNLOAD);
		receiver = new BackgroundDownloadReceiver(this);
		registerReceiver(receiver, broadcastfilter);

		setContentView(R.layout.activity_advanced);

		searchText = (EditText) findViewById(R.id.advanced_edittext_main);
		contactText = (EditText) findViewById(R.id.advanced_edittext_contact);
		parentCategory = (Spinner) findViewById(R.id.advanced_parent_category);
		childCategory = (Spinner) findViewById(R.id.advanced_child_category);
		parentLocation = (Spinner) findViewById(R.id.advanced_parent_location);
		childLocation = (Spinner) findViewById(R.id.advanced_child_location);
		contactType = (Spinner) findViewById(R.id.advanced_contact_type);

		// The child spinners stay disabled until a parent selection loads them.
		childCategory.setEnabled(false);
		childLocation.setEnabled(false);

		parentCategory.setOnItemSelectedListener(this);
		childCategory.setOnItemSelectedListener(this);
		parentLocation.setOnItemSelectedListener(this);
		childLocation.setOnItemSelectedListener(this);
	}

	/**
	 * Fetches show params behind a loading dialog. It returns null on an IO or JSON parse failure,
	 * so onPostExecute skips hideViews and leaves visibility unchanged; the dialog is dismissed in
	 * every case.
	 */
	private class ShowParamsTask extends AsyncTask<Object, Void, Boolean> {
		private Dialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			dialog = DialogUtils.loadingDialog(mContext);
		}

		@Override
		protected Boolean doInBackground(Object... arg0) {
			try {
				Repository repo = Repository.getInstance();

				// Checked again in case another ShowParamsTask, started from onResume or
				// notifyNewData, has already stored the params.
				if (repo.getShowParams() == null) {
					// The site code depends on the theme: "pa" for the yellow theme, "pb"
					// otherwise.
					repo.setShowParams(PAClient.getShowParams(mContext,
							Repository.getInstance().getLanguage(),
							Repository.getInstance().getTheme() == R.style.PaginasAmarelas_Theme_Yellow ? "pa"
									: "pb"));
				}
			} catch (IOException e) {
				e.printStackTrace();

				return null;
			} catch (JsonParseException e) {
				return null;
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			if (result != null) {
				hideViews();
			}

			dialog.dismiss();
		}
	}

	@Override
	public void notifyNewData() {
		if (Repository.getInstance().getShowParams() == null) {
			new ShowParamsTask().execute();
		} else {
			hideViews();
		}

		populateViews();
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

	/**
	 * Only spinners moved off the hint add their id extra; the search text is always sent and may
	 * be empty.
	 */
	public void onClickFind(View element) {
		if (checkFields()) {
			Intent i = new Intent(this, ResultsActivity.class);
			i.putExtra("result_type", ResultsActivity.TYPE_ADVANCED);
			i.putExtra("extra_searchterm", searchText.getText().toString());

			if (parentCategory.getSelectedItemPosition() != 0) {
				i.putExtra("extra_category",
						((GenericBOItem) parentCategory.getSelectedItem())
								.getId());
			}

			if (childCategory.getSelectedItemPosition() != 0) {
				i.putExtra("extra_subcategory",
						((GenericBOItem) childCategory.getSelectedItem())
								.getId());
			}

			if (parentLocation.getSelectedItemPosition() != 0) {
				i.putExtra("extra_location",
						((GenericBOItem) parentLocation.getSelectedItem())
								.getId());
			}

			if (childLocation.getSelectedItemPosition() != 0) {
				i.putExtra("extra_sublocation",
						((GenericBOItem) childLocation.getSelectedItem())
								.getId());
			}

			if (contactType.getSelectedItemPosition() != 0) {
				i.putExtra("extra_contacttype",
						((GenericBOItem) contactType.getSelectedItem()).getId());
			}

			// Sent even without a contact type; checkFields counts the contact text only when a
			// type is chosen.
			i.putExtra("extra_contacttext", contactText.getText().toString());

			startActivity(i);

		} else {
			DialogUtils.attentionDialog(this,
					getString(R.string.dialog_warning_missing_search)).show();
		}
	}

	/**
	 * Returns every field to the state initViews leaves it in: hints selected, children disabled,
	 * texts empty.
	 */
	public void onClickClear(View element) {
		searchText.setText("");
		parentCategory.setSelection(0);
		childCategory.setSelection(0);
		childCategory.setEnabled(false);
		parentLocation.setSelection(0);
		childLocation.setSelection(0);
		childLocation.setEnabled(false);
		contactType.setSelection(0);
		contactText.setText("");
	}

	/**
	 * Needs at least one of these: a parent category, a parent location, non-empty search text, or
	 * a contact type together with contact text. For example, contact text alone with no type
	 * gives false, and onClickFind shows the warning dialog.
	 */
	private boolean checkFields() {

		return parentCategory.getSelectedItemPosition() != 0
				|| parentLocation.getSelectedItemPosition() != 0
				|| searchText.getText().toString().length() > 0
				|| (contactType.getSelectedItemPosition() != 0 && contactText
						.getText().toString().length() > 0);
	}
}
