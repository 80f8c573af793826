/*
 * Backs a list that shows either top-level categories or the children of one chosen category, with
 * browsingChilds choosing which list is read. CategoryDownloaderTask fetches the top categories,
 * creating the shared adapter in Repository if there is none, attaching it to the ListView and
 * filling it. setSubCategory then starts SubCategoryDownloaderTask, which fetches the children of
 * the item at a position and switches the adapter to child mode. Both tasks pick "pa" or "pb" from
 * the current theme, show a no-connection dialog on a null result and dismiss the loading dialog
 * when done. Tapping the search icon on a parent row opens ResultsActivity for that category.
 */
package pt.drabevik.android.paginasamarelas.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;

import pt.drabevik.android.paginasamarelas.R;
import pt.drabevik.android.paginasamarelas.ResultsActivity;
import pt.drabevik.android.paginasamarelas.common.DialogUtils;
import pt.drabevik.android.paginasamarelas.common.PAClient;
import pt.drabevik.android.paginasamarelas.common.Repository;
import pt.drabevik.android.paginasamarelas.domain.GenericBOItem;

public class CategoryAdapter extends BaseAdapter implements Serializable, View.OnClickListener {


	private static final long serialVersionUID = -8737617694176929529L;
	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Top-level items; replaced as a whole by setCategories, never edited in place.
	 */
	private ArrayList<GenericBOItem> categories;
	/**
	 * Stays null until setChilds runs, so setChilds must precede setBrowseChilds(true) or getCount
	 * and getView would dereference null.
	 */
	private ArrayList<GenericBOItem> childs;
	private boolean browsingChilds = false;

	public CategoryAdapter(Context context) {
		mContext = context;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		categories = new ArrayList<GenericBOItem>();
	}

	public CategoryAdapter(Context context, GenericBOItem[] list) {
		mContext = context;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		categories = new ArrayList<GenericBOItem>(Arrays.asList(list));
	}

	@Override
	public int getCount() {
		// Counts whichever list the flag selects, so it must agree with getItem and getView.
		return (browsingChilds ? childs.size() : categories.size());
	}

	@Override
	public Object getItem(int itemIndex) {
		return (browsingChilds ? childs.get(itemIndex) : categories.get(itemIndex));
	}

	@Override
	public long getItemId(int itemIndex) {
		// The position doubles as the id, since rows are only ever addressed by index.
		return itemIndex;
	}

	@Override
	public int getItemViewType(int index) {
		return super.getItemViewType(index);
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	/**
	 * Position is passed boxed as the first task parameter and the dialog as the second;
	 * doInBackground casts them back in that order.
	 */
	public void setSubCategory(int position, Dialog loadingDialog) {
		new SubCategoryDownloaderTask(mContext).execute(position, loadingDialog);
	}

	public void setBrowseChilds(boolean browse) {
		browsingChilds = browse;
		// The whole backing list switches, so the data is invalidated rather than only marked
		// changed.
		this.notifyDataSetInvalidated();
	}

	public boolean isBrowsingParent() {
		return !browsingChilds;
	}

	public void setChilds(GenericBOItem[] list) {
		childs = new ArrayList<GenericBOItem>(Arrays.asList(list));
	}

	/**
	 * Copies the array into a new list, so later changes to the caller's array are not seen here.
	 */
	public void setCategories(GenericBOItem[] list) {
		categories = new ArrayList<GenericBOItem>(Arrays.asList(list));
	}

	public ArrayList<GenericBOItem> getCategories() {
		return categories;
	}

	@Override
	public View getView(final int index, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			// Inflated without a parent, so layout params from the parent are not applied.
			convertView = mInflater.inflate(R.layout.categories_list_item, null);
			holder.name = (TextView) convertView.findViewById(R.id.category_name);
			holder.image = (ImageView) convertView.findViewById(R.id.category_icon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Child rows get a non-clickable arrow, so only parent rows can reach onClick.
		if (browsingChilds) {
			holder.name.setText(childs.get(index).getName());
			holder.image.setImageResource(R.drawable.navigation_next_item);
			// Recycled views may still carry this adapter as click listener from a parent row;
			// disabling clickability stops those clicks.
			holder.image.setClickable(false);
		} else {
			holder.name.setText(categories.get(index).getName());
			holder.image.setImageResource(R.drawable.action_search);
			holder.image.setClickable(true);
			// The category id stored in the tag is what onClick reads back and casts to String.
			holder.image.setTag(categories.get(index).getId());
			holder.image.setOnClickListener(this);
		}
		return convertView;
	}

	static class ViewHolder {
		TextView name;
		ImageView image;
	}

	/**
	 * Inner (non-static) task so it can reach the adapter's context; the loaded children go to the
	 * adapter held by Repository, which is not necessarily this instance.
	 */
	public class SubCategoryDownloaderTask extends AsyncTask<Object, Void, GenericBOItem[]> {
		private Context context;
		CategoryAdapter listAdapter = null;
		GenericBOItem parentCategory = null;
		Dialog loadingDialog;
		int position = -1;

		public SubCategoryDownloaderTask(Context context) {
			super();
			this.context = context;
		}

		@Override
		protected GenericBOItem[] doInBackground(Object... params) {
			GenericBOItem[] result = null;
			listAdapter = Repository.getInstance().getCategoriesAdapter();
			position = (Integer) params[0];
			loadingDialog = (Dialog) params[1];
			// Resolves the position against the adapter state at the moment the task runs.
			parentCategory = (GenericBOItem) listAdapter.getItem(position);
			listAdapter = Repository.getInstance().getCategoriesAdapter();
			try {
				// The parent's id is parsed to an Integer; a non-numeric id would throw
				// NumberFormatException here.
				result = PAClient.getSubCategories(mContext, Repository.getInstance().getLanguage(), Repository.getInstance().getTheme() == R.style.PaginasAmarelas_Theme_Yellow ? "pa" : "pb", Integer.valueOf(parentCategory.getId()));
			} catch (IOException e) {
				e.printStackTrace();
				result = null;
			} catch (JsonParseException e) {
			}
			return result;
		}

		@Override
		protected void onPostExecute(GenericBOItem[] result) {
			super.onPostExecute(result);
			if (result != null && result.length > 0) {
				// The children are also stored on the parent item, as well as in the adapter.
				parentCategory.setChilds(result);
				listAdapter.setChilds(result);
				listAdapter.setBrowseChilds(true);
				listAdapter.notifyDataSetChanged();
			} else if (result == null) {
				Dialog dialog = DialogUtils.attentionDialog(mContext, mContext.getString(R.string.dialog_no_connection));
				dialog.show();
			} else if (result.length == 0) {
				Toast.makeText(context, context.getString(R.string.toast_no_categories), Toast.LENGTH_LONG).show();
			}
			// Runs on every path, so the loading dialog is dismissed whether the load succeeded or
			// failed.
			loadingDialog.dismiss();
		}
	}

	/**
	 * Static, so it depends on no adapter instance; it always works through the adapter stored in
	 * Repository and takes no execute parameters.
	 */
	public static class CategoryDownloaderTask extends AsyncTask<Object, Void, GenericBOItem[]> {
		private Context mContext = null;
		private CategoryAdapter listAdapter = null;
		private Dialog loadingDialog;
		private ListView listView;

		public CategoryDownloaderTask(Context context, ListView listView, Dialog loadingDialog) {
			super();
			this.mContext = context;
			this.loadingDialog = loadingDialog;
			this.listView = listView;
		}

		@Override
		protected GenericBOItem[] doInBackground(Object... arg0) {
			GenericBOItem[] result = null;
			listAdapter = Repository.getInstance().getCategoriesAdapter();
			// Creates and registers the shared adapter on first use, so later code can always
			// fetch it from Repository.
			if (listAdapter == null) {
				Repository.getInstance().setCategoriesAdapter(new CategoryAdapter(mContext));
				listAdapter = Repository.getInstance().getCategoriesAdapter();
			}
			try {
				result = PAClient.getCategories(mContext, Repository.getInstance().getLanguage(), Repository.getInstance().getTheme() == R.style.PaginasAmarelas_Theme_Yellow ? "pa" : "pb");
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JsonParseException e) {
			}
			return result;
		}

		@Override
		protected void onPostExecute(GenericBOItem[] result) {
			super.onPostExecute(result);
			if (result != null) {
				// A null ListView is allowed; then only the shared adapter's data is refreshed.
				if (listView != null) {
					listView.setAdapter(listAdapter);
				}
				listAdapter.setCategories(result);
				listAdapter.notifyDataSetChanged();
			} else {
				Dialog dialog = DialogUtils.attentionDialog(mContext, mContext.getString(R.string.dialog_no_connection));
				dialog.show();
			}
			loadingDialog.dismiss();
		}
	}

	@Override
	public void onClick(View v) {
		Intent i = new Intent(mContext, ResultsActivity.class);
		i.putExtra("result_type", ResultsActivity.TYPE_ADVANCED);
		i.putExtra("extra_category", (String) v.getTag());
		mContext.startActivity(i);
	}

}
