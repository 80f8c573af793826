/*
 * Runs downloads for the search screens off the UI thread, in one of two modes chosen by whether
 * any parameters are passed. With none, it fetches show params (only if the Repository has none
 * yet), categories, provinces and media types, and stores them in the shared Repository singleton
 * and its category adapter. With three parameters, it loads the children of one item and, on the
 * main thread, puts them into the given spinner. Each request sends "pa" as the database type when
 * the yellow theme is active and "pb" otherwise. Both modes end by broadcasting
 * BROADCAST_BACKGROUND_DOWNLOAD with a boolean "result" extra.
 */
package pt.drabevik.android.paginasamarelas.common.tasks;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.holoeverywhere.widget.Spinner;

import pt.drabevik.android.paginasamarelas.R;
import pt.drabevik.android.paginasamarelas.adapter.CategoryAdapter;
import pt.drabevik.android.paginasamarelas.adapter.SpinnerGenericBOItemAdapter;
import pt.drabevik.android.paginasamarelas.common.PAClient;
import pt.drabevik.android.paginasamarelas.common.Repository;
import pt.drabevik.android.paginasamarelas.domain.GenericBOItem;

public class BackgroundDataTask extends AsyncTask<Object, Void, Boolean> {
	private Spinner spinner = null;
	private GenericBOItem childItem = null;
	private Context mContext;
	/**
	 * Type codes passed as the third parameter in child mode; any other value loads nothing and
	 * leaves the spinner disabled.
	 */
	public static int CATEGORY_TYPE = 0;
	public static int LOCATION_TYPE = 1;
	/**
	 * Intent action sent from onPostExecute on success and on failure alike, so listeners can
	 * always clear a loading state.
	 */
	public static String BROADCAST_BACKGROUND_DOWNLOAD = "pt.drabevik.android.paginasamarelas.common.tasks.broadcast_background_download";

	public BackgroundDataTask(Context mContext) {
		this.mContext = mContext;
	}

	@Override
	protected Boolean doInBackground(Object... params) {
		Repository repository = Repository.getInstance();
		CategoryAdapter adapter = repository.getCategoriesAdapter();
		try {
			if (params.length == 0) {

				// Provinces are emptied first, so if a later fetch throws they stay empty rather
				// than keeping the previous list.
				repository.setProvinces(new GenericBOItem[0]);

				// Show params are fetched once and then reused by later runs of this mode.
				if (repository.getShowParams() == null)
					repository.setShowParams(PAClient
							.getShowParams(
									mContext,
									Repository.getInstance().getLanguage(),
									Repository.getInstance().getTheme() == R.style.PaginasAmarelas_Theme_Yellow ? "pa"
											: "pb"));

				adapter.setCategories(PAClient.getCategories(mContext,
						Repository.getInstance().getLanguage(),
						Repository.getInstance().getTheme() == R.style.PaginasAmarelas_Theme_Yellow ? "pa"
								: "pb"));
				repository.setProvinces(PAClient.getProvinces(mContext,
						Repository.getInstance().getLanguage(),
						Repository.getInstance().getTheme() == R.style.PaginasAmarelas_Theme_Yellow ? "pa"
								: "pb"));
				repository.setMediaTypes(PAClient.getMediaTypes(mContext,
						Repository.getInstance().getLanguage(),
						Repository.getInstance().getTheme() == R.style.PaginasAmarelas_Theme_Yellow ? "pa"
								: "pb"));

				return true;
			} else {
				// Child mode expects exactly item, spinner, Integer type in that order; the
				// spinner is kept in a field because onPostExecute needs it.
				childItem = (GenericBOItem) params[0];
				spinner = (Spinner) params[1];
				int type = (Integer) params[2];
				// Children already loaded are not fetched again, so reopening the same item costs
				// no request.
				if (childItem.getChilds() == null) {
					if (type == CATEGORY_TYPE)
						childItem
								.setChilds(PAClient.getSubCategories(
										mContext,
										Repository.getInstance().getLanguage(),
										Repository.getInstance().getTheme() == R.style.PaginasAmarelas_Theme_Yellow ? "pa"
												: "pb", Integer.valueOf(childItem.getId())));
					else if (type == LOCATION_TYPE)
						childItem
								.setChilds(PAClient.getProvinces(
										mContext,
										Repository.getInstance().getLanguage(),
										Repository.getInstance().getTheme() == R.style.PaginasAmarelas_Theme_Yellow ? "pa"
												: "pb",
										Integer.valueOf(childItem.getId()).intValue()));
				}

				return true;
			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		// Reached only after a caught IOException or JsonSyntaxException; other exceptions, such
		// as a non-numeric item id, are not caught here.
		repository.setCategoriesAdapter(null);
		return false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		Intent intent = new Intent(BROADCAST_BACKGROUND_DOWNLOAD);
		if (result) {
			// The spinner is null in the no-parameter mode, so this block only runs for child
			// loads.
			if (spinner != null) {
				// Null children mean nothing was loaded (for example an unknown type code), so the
				// spinner is disabled instead of being given an empty adapter.
				if (childItem.getChilds() != null) {
					SpinnerGenericBOItemAdapter adapter = new SpinnerGenericBOItemAdapter(
							mContext,
							android.R.layout.simple_spinner_item,
							new ArrayList<GenericBOItem>(Arrays
									.asList(childItem.getChilds())),
							mContext.getString(R.string.advanced_sub_hint));
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					spinner.setEnabled(true);
					spinner.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				} else
					spinner.setEnabled(false);
			}
			intent.putExtra("result", true);
		} else
			intent.putExtra("result", false);
		// The broadcast goes to every registered receiver of this action.
		mContext.sendBroadcast(intent);
	}
}
