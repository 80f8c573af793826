/*
 * Shows the main categories as a grid of image cells. The constructor starts MostPopularTask at
 * once: it hides the section, fetches the categories in the background, replaces the list and
 * prefetches every image. It then shows the grid using the adapter held by Repository, unless the
 * theme is blue or the load failed, in which case both views stay hidden. Cell height is derived
 * from the grid's height, each image is first reset to a placeholder and then bound through the
 * shared ImageLoader, and a tap opens ResultsActivity for that category.
 */
package pt.drabevik.android.paginasamarelas.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.GridView;
import org.holoeverywhere.widget.TextView;

import pt.drabevik.android.paginasamarelas.R;
import pt.drabevik.android.paginasamarelas.ResultsActivity;
import pt.drabevik.android.paginasamarelas.common.PAClient;
import pt.drabevik.android.paginasamarelas.common.Repository;
import pt.drabevik.android.paginasamarelas.common.imageloader.ImageLoader;
import pt.drabevik.android.paginasamarelas.domain.GenericBOItem;

public class MostPopularAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    private Context mContext;
    private LayoutInflater mInflater;
    private GridView gridView;
    private View popularLayout;

    /**
     * Filled in the background task; empty until the first load finishes, so the grid shows no
     * cells before that.
     */
    private ArrayList<GenericBOItem> categories;

    public MostPopularAdapter(Context context, GridView raiz, View layout) {
        mContext = context;
        gridView = raiz;
        popularLayout = layout;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        categories = new ArrayList<GenericBOItem>();
        // Starts loading inside the constructor, so gridView and popularLayout must already be
        // non-null here.
        new MostPopularTask().execute("");
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public Object getItem(int pos) {
        return categories.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        ViewHolder holder;
        ImageLoader imageLoader = Repository.getInstance().getImageLoader();

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.mostpopular_item, null);
            // Each cell is the grid height divided by 2.25, so a 450 px grid gives 200 px cells
            // and a bit over two rows are visible. Before layout the grid height is 0, which gives
            // height 0.
            AbsListView.LayoutParams param = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) (gridView.getHeight() / 2.25f));
            convertView.setLayoutParams(param);
            holder.name = (TextView) convertView.findViewById(R.id.mostpopular_text);
            holder.image = (ImageView) convertView.findViewById(R.id.mostpopular_image);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            // Recycled views laid out before the grid had a height are rebuilt
            if (convertView.getLayoutParams().height < 1) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.mostpopular_item, null);
                AbsListView.LayoutParams param = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) (gridView.getHeight() / 2.25f));
                convertView.setLayoutParams(param);
                holder.name = (TextView) convertView.findViewById(R.id.mostpopular_text);
                holder.image = (ImageView) convertView.findViewById(R.id.mostpopular_image);
                convertView.setTag(holder);
            }
        }
        // Uppercased with the device's configured locale, so letter case follows the user's
        // language rules.
        holder.name.setText(categories.get(index).getName().toUpperCase(mContext.getResources().getConfiguration().locale));
        // The placeholder replaces any image left on a recycled cell before the loader binds the
        // new URL.
        holder.image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.most_popular_default));
        imageLoader.bind(this, holder.image, categories.get(index).getImageURL());
        return convertView;
    }

    static class ViewHolder {
        TextView name;
        ImageView image;
    }

    private class MostPopularTask extends AsyncTask<Object, Void, GenericBOItem[]> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Hidden before loading so no empty section shows while the request runs.
            popularLayout.setVisibility(View.GONE);

        }

        @Override
        protected GenericBOItem[] doInBackground(Object... params) {
            GenericBOItem[] result = null;
            try {
                result = PAClient.getMainCategories(mContext, Repository.getInstance().getLanguage(), Repository.getInstance()
                        .getTheme() == R.style.PaginasAmarelas_Theme_Yellow ? "pa" : "pb");
                // The list is replaced here on the worker thread, and the grid is only told about
                // it in onPostExecute.
                categories = new ArrayList<GenericBOItem>(Arrays.asList(result));
                ImageLoader imgLoader = Repository.getInstance().getImageLoader();
                for (int i = 0; i < result.length; i++) {
                    // Each image URL is queued for prefetch so cells can bind images that were
                    // already requested.
                    imgLoader.prefetch(result[i].getImageURL());
                }
            } catch (IOException e) {
                e.printStackTrace();
                result = null;
            } catch (JsonParseException e) {
                // A parse failure is handled like a network failure: result is null and the
                // section stays hidden.
                result = null;
            }
            return result;
        }

        @Override
        protected void onPostExecute(GenericBOItem[] result) {
            super.onPostExecute(result);
            if (result != null) {
                // On the blue theme the section is hidden even after a successful load.
                if (Repository.getInstance().getTheme() == R.style.PaginasAmarelas_Theme_Blue) {
                    gridView.setVisibility(View.GONE);
                    popularLayout.setVisibility(View.GONE);
                } else {
                    // The grid gets the adapter stored in Repository as both adapter and click
                    // listener.
                    gridView.setOnItemClickListener(Repository.getInstance().getGridAdapter());
                    gridView.setAdapter(Repository.getInstance().getGridAdapter());
                    gridView.setVisibility(View.VISIBLE);
                    popularLayout.setVisibility(View.VISIBLE);
                    MostPopularAdapter.this.notifyDataSetChanged();
                }
            } else {
                gridView.setVisibility(View.GONE);
                popularLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(mContext, ResultsActivity.class);
        // A tap opens ResultsActivity in category mode, passing the item's family id as the
        // category and its title id as the subcategory.
        intent.putExtra("result_type", ResultsActivity.TYPE_CATEGORY);
        intent.putExtra("extra_category", categories.get(position).getIdFamily());
        intent.putExtra("extra_subcategory", categories.get(position).getIdTitulo());
        mContext.startActivity(intent);
    }
}
