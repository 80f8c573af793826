/*
 * Lists saved Detail entries, taken from the repository's favorites by default or from a given
 * list, in the results row layout. Each row shows name, address and an optional description, and a
 * rating image is chosen by getStarResource from the parsed rate. The distance text is filled in
 * but always hidden.
 */
package pt.drabevik.android.paginasamarelas.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.TextView;

import pt.drabevik.android.paginasamarelas.R;
import pt.drabevik.android.paginasamarelas.common.Repository;
import pt.drabevik.android.paginasamarelas.domain.Detail;

public class OfflineDetailsAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	private ArrayList<Detail> detailList;
	
	public OfflineDetailsAdapter(Context context) {
		mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Loads every saved favorite at construction; the list is not refreshed later, so a new
		// adapter is needed to show changes.
		detailList = Repository.getInstance().getAllFavorites(mContext);
	}
	
	public OfflineDetailsAdapter(Context context, ArrayList<Detail> results) {
		mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		detailList = results;
	}
	
	@Override
	public int getCount() {
		// A null list is treated as empty, but getItem, getItemId and getView still read the list
		// without a null check.
		return detailList == null ? 0 : detailList.size();
	}

	@Override
	public Object getItem(int pos) {
		// A position one past the end yields null instead of throwing.
		return pos == detailList.size() ? null : detailList.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		// Returns -1 for the position one past the end or when the entry has no id; otherwise the
		// id is converted with Long.valueOf.
		return pos == detailList.size() ? -1 : detailList.get(pos).getId() != null ? Long.valueOf(detailList.get(pos).getId()) : -1;
	}
	
	@Override
	public int getViewTypeCount() {
		return 1;
	}


	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.results_list_item, null);
			holder.name = (TextView) convertView.findViewById(R.id.result_title);
			holder.address = (TextView) convertView.findViewById(R.id.result_address);
			holder.distance = (TextView) convertView.findViewById(R.id.results_distance);
			holder.description = (TextView) convertView.findViewById(R.id.result_extra);
			holder.noRating = (TextView) convertView.findViewById(R.id.results_norating);
			holder.rating = (ImageView) convertView.findViewById(R.id.results_rate);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Detail result = detailList.get(index);
		holder.name.setText(result.getName());
		holder.address.setText(result.getAddress());
		// Filled for completeness, then hidden just below, so offline rows never show distance.
		holder.distance.setText(result.getDistance() + " " + mContext.getString(R.string.distance_measure));
		holder.distance.setVisibility(View.GONE);
		if(result.getDescription() != null && result.getDescription().length() != 0) {
			holder.description.setVisibility(View.VISIBLE);
			holder.description.setText(result.getDescription());
		} else {
			holder.description.setVisibility(View.GONE);
		}
		if(result.getRate() != null && result.getRate().length() != 0) {
			// Comma decimals are turned into dots before parsing, so "4,3" becomes 4.3; text that
			// still is not a number throws NumberFormatException.
			float floatRating = Float.valueOf(result.getRate().replace(",", "."));
			//If rating is equal or higher than 1,0, assign the proper resource image. If not, show message "No Rating"
			if(floatRating >= 1.0f) {
				holder.noRating.setVisibility(View.GONE);
				holder.rating.setVisibility(View.VISIBLE);
				holder.rating.setImageResource(getStarResource(floatRating));
			} else {
				holder.rating.setVisibility(View.GONE);
				holder.noRating.setVisibility(View.VISIBLE);
			}
		} else {
			holder.rating.setVisibility(View.GONE);
			holder.noRating.setVisibility(View.VISIBLE);
		}
		return convertView;
	}
	
	static class ViewHolder {
		TextView name;
		TextView address;
		TextView distance;
		TextView description;
		TextView noRating;
		ImageView rating;
	}
	

	/**
	 * Getter for the rating star resource
	 * @param rate	The rate of the item. Must be higher than or equal to 1,0
	 * @return		The proper resource for the rating value
	 */
	private int getStarResource(float rate) {
		int rating;
		boolean isYellow = Repository.getInstance().getTheme() == R.style.PaginasAmarelas_Theme_Yellow;
		if(rate < 1.25) {
			rating = isYellow ? R.drawable.estrelas_amar_1 : R.drawable.estrelas_1;
		} else if(rate < 1.75) {
			rating = isYellow ? R.drawable.estrelas_amar_15 : R.drawable.estrelas_15;
		} else if(rate < 2.25) {
			rating = isYellow ? R.drawable.estrelas_amar_2 : R.drawable.estrelas_2;
		} else if(rate < 2.75) {
			rating = isYellow ? R.drawable.estrelas_amar_25 : R.drawable.estrelas_25;
		} else if(rate < 3.25) {
			rating = isYellow ? R.drawable.estrelas_amar_3 : R.drawable.estrelas_3;
		} else if(rate < 3.75) {
			rating = isYellow ? R.drawable.estrelas_amar_35 : R.drawable.estrelas_35;
		} else if(rate < 4.25) {
			rating = isYellow ? R.drawable.estrelas_amar_4 : R.drawable.estrelas_4;
		} else if(rate < 4.75) {
			rating = isYellow ? R.drawable.estrelas_amar_45 : R.drawable.estrelas_45;
		} else {
			rating = isYellow ? R.drawable.estrelas_amar_5 : R.drawable.estrelas_5;
		}
		return rating;
	}
}
