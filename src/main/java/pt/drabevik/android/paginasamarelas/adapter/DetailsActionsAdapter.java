/*
 * Supplies a fixed list of actions whose labels come from one string array and whose icons come
 * from a matching typed array, paired by position, with rows laid out using the most-popular item
 * layout.
 */
package pt.drabevik.android.paginasamarelas.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.TextView;

import pt.drabevik.android.paginasamarelas.R;

public class DetailsActionsAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	private String[] labels;
	private TypedArray resources;
	
	public DetailsActionsAdapter(Context context) {
		mContext = context;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		labels = mContext.getResources().getStringArray(R.array.details_actions);
		// The typed array must have at least as many entries as labels, because getView reads an
		// icon at every label index.
		resources = mContext.getResources().obtainTypedArray(R.array.details_actions_resources);
	}

	@Override
	public int getCount() {
		// The row count follows the labels only; the icon array is not counted.
		return labels.length;
	}

	@Override
	public Object getItem(int pos) {
		return labels[pos];
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView == null) {
			holder = new ViewHolder();
			// Shares its row layout with the most-popular grid, so the id lookups below depend on
			// that layout.
			convertView = mInflater.inflate(R.layout.mostpopular_item, null);
			holder.name = (TextView) convertView.findViewById(R.id.mostpopular_text);
			holder.image = (ImageView) convertView.findViewById(R.id.mostpopular_image);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.name.setText(labels[index]);
		// Index i shows label i with icon i, so reordering one array without the other mismatches
		// rows.
		holder.image.setImageDrawable(resources.getDrawable(index));
		return convertView;
	}

	static class ViewHolder {
		TextView name;
		ImageView image;
	}
}
