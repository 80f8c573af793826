/*
 * Backs a results list with Result rows plus an optional trailing row that asks for more, and
 * fetches those rows with a background search. AdvancedSearchTask is an inner task bound to one
 * adapter. Its constructor records the search context in Repository. doInBackground calls
 * PAClient.search with the current location, a theme code and a page offset. onPostExecute either
 * replaces or appends the adapter's list, decides from the page size whether the trailing row
 * stays, toggles the list and error views, and then dismisses the loading dialog. getView picks
 * between the two row layouts by comparing the position with the list size.
 */
package pt.drabevik.android.paginasamarelas.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;

import pt.drabevik.android.paginasamarelas.R;
import pt.drabevik.android.paginasamarelas.common.DialogUtils;
import pt.drabevik.android.paginasamarelas.common.PAClient;
import pt.drabevik.android.paginasamarelas.common.Repository;
import pt.drabevik.android.paginasamarelas.domain.Result;

/**
 * Class to populate the results list.
 * 
 * This class performs the request to the server to get more result if the
 * resultlist is at the end and download the subsequent result items.
 * 
 * @see PAClient
 * @see Result
 * 
 */
public class ResultAdapter extends BaseAdapter
{

    /**
     * View type ids returned by getItemViewType; they must stay within 0 to getViewTypeCount() -
     * 1, so adding a type means raising the count of 2.
     */
    public static final int RESULT_TYPE = 0;
    public static final int MORE_TYPE = 1;

    private LayoutInflater mInflater;
    private Activity mContext;
    /**
     * When true, getCount adds one row past the last result, and that extra position is the one
     * equal to results.size().
     */
    private boolean showMore;
    private ArrayList<Result> results;

    /**
     * Starts with an empty list and the trailing row shown, so until a search fills it the list
     * has exactly one row, the more row.
     */
    public ResultAdapter(Activity context)
    {
        mContext = context;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        showMore = true;
        results = new ArrayList<Result>();
    }

    /**
     * Keeps the given list by reference rather than copying it, so addResults also grows the
     * caller's list; the trailing row starts hidden.
     */
    public ResultAdapter(Activity context, ArrayList<Result> results)
    {
        mContext = context;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        showMore = false;
        this.results = results;
    }

    /**
     * Copies the array into a new list, which replaces any list given to the constructor instead
     * of changing it.
     */
    public void setResults(Result[] results)
    {
        this.results = new ArrayList<Result>(Arrays.asList(results));
    }

    /**
     * Appends after the current rows; the list only redraws after notifyDataSetChanged, as
     * onPostExecute calls it.
     */
    public void addResults(Result[] results)
    {
        this.results.addAll(Arrays.asList(results));
    }

    public ArrayList<Result> getResults()
    {
        return results;
    }

    public void setShowMore(boolean show)
    {
        showMore = show;
    }

    @Override
    public int getCount()
    {
        // Example: 20 results with showMore true give 21 rows, positions 0 to 19 for results and
        // 20 for the more row.
        return showMore ? results.size() + 1 : results.size();
    }

    @Override
    public Object getItem(int position)
    {
        // The position just past the last result is the more row, which has no item.
        return position == results.size() ? null : results.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The more row gets -1; result rows use their Result id passed through Long.valueOf.
        return position == results.size() ? -1 : Long.valueOf(results.get(
                position).getId());
    }

    @Override
    public int getItemViewType(int position)
    {
        return position == results.size() ? MORE_TYPE : RESULT_TYPE;
    }

    @Override
    public int getViewTypeCount()
    {
        // One recycled-view pool per type, so ListView only hands back a convertView that was
        // built for the same type as the position.
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A ViewHolder keeps references to children views to avoid unnecessary
        // calls
        // to findViewById() on each row.
        ViewHolder holder;

        // When convertView is not null, we can reuse it directly, there is no
        // need
        // to reinflate it. We only inflate a new View when the convertView
        // supplied
        // by ListView is null.
        if (convertView == null)
        {
            // New rows are always built from the result layout with their children cached in the
            // tag; for the more row this view is replaced further down.
            holder = new ViewHolder();

            convertView = mInflater.inflate(R.layout.results_list_item, null);

            holder.name = (TextView) convertView
                    .findViewById(R.id.result_title);
            holder.address = (TextView) convertView
                    .findViewById(R.id.result_address);
            holder.description = (TextView) convertView
                    .findViewById(R.id.result_extra);
            holder.distance = (TextView) convertView
                    .findViewById(R.id.results_distance);
            holder.noRating = (TextView) convertView
                    .findViewById(R.id.results_norating);
            holder.rating = (ImageView) convertView
                    .findViewById(R.id.results_rate);

            convertView.setTag(holder);
        } else
        {
            // Get the ViewHolder back to get fast access to the TextView
            holder = (ViewHolder) convertView.getTag();
        }

        // Bind the data efficiently with the holder.
        switch (getItemViewType(position))
        {
            case RESULT_TYPE:
                Result r = results.get(position);
                holder.name.setText(r.getName());
                holder.address.setText(r.getAddress());
                if( r.getDistance() != null && r.getDistance().length()!=0 )
                {
                    // A distance of exactly "0" is shown as it is, since it has no comma part to
                    // split.
                    if( r.getDistance().equals("0") )
                    {
                        holder.distance.setText(r.getDistance()
                                + " "
                                + mContext
                                        .getString(R.string.distance_measure));
                        holder.distance.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        try
                        {
                            // Expects a comma decimal with at least two fraction digits; e.g.
                            // "3,456" shows "3.45". With no comma or a single fraction digit the
                            // missing index hides the distance.
                            String[] distanceSplit = r.getDistance().split(",");
                            holder.distance
                            .setText(distanceSplit[0]
                                    + "."
                                    + distanceSplit[1].substring(0,2)
                                    + " "
                                    + mContext
                                    .getString(R.string.distance_measure));
                            holder.distance.setVisibility(View.VISIBLE);
                        }
                        catch(IndexOutOfBoundsException e)
                        {
                            holder.distance.setVisibility(View.GONE);
                        }
                    }
                }
                else
                {
                    holder.distance.setVisibility(View.GONE);
                }
                if( r.getDescription() != null
                        && r.getDescription().length() != 0 )
                {
                    holder.description.setVisibility(View.VISIBLE);
                    holder.description.setText(r.getDescription());
                }
                else
                {
                    holder.description.setVisibility(View.GONE);
                }
                if( r.getRating() != null && r.getRating().length() != 0 )
                {
                    // Ratings may use a comma decimal; for example "3,6" becomes 3.6, which picks
                    // the three-and-a-half-star image.
                    float rating = Float.valueOf(r.getRating().replace(",", "."));
                    // A rating below 1 counts as unrated: the star image is hidden and the
                    // no-rating text is shown instead.
                    if( rating >= 1 )
                    {
                        holder.noRating.setVisibility(View.GONE);
                        holder.rating.setVisibility(View.VISIBLE);
                        holder.rating
                                .setImageResource(getStarResource(rating));
                    }
                    else
                    {
                        holder.rating.setVisibility(View.GONE);
                        holder.noRating.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    holder.rating.setVisibility(View.GONE);
                    holder.noRating.setVisibility(View.VISIBLE);
                }
                break;

            case MORE_TYPE:
                // The more row ignores the holder and inflates its own layout here, so no part of
                // the result layout shows in that row.
                convertView = mInflater.inflate(R.layout.results_list_more,
                        null);
                break;

            default:
                break;
        }

        return convertView;
    }

    /**
     * Maps a rating to a half-star image using buckets 0.5 wide around each half step: 2.3 falls
     * in [2.25, 2.75) and gets the 2.5 image, anything from 4.75 up gets 5, and anything below
     * 1.25 gets 1. The yellow theme has its own image set.
     */
    private int getStarResource(float rating)
    {
        boolean yellowTheme = Repository.getInstance().getTheme() == R.style.PaginasAmarelas_Theme_Yellow;
        if( rating < 1.25 )
        {
            return yellowTheme ? R.drawable.estrelas_amar_1
                    : R.drawable.estrelas_1;
        }
        else if( rating < 1.75 )
        {
            return yellowTheme ? R.drawable.estrelas_amar_15
                    : R.drawable.estrelas_15;
        }
        else if( rating < 2.25 )
        {
            return yellowTheme ? R.drawable.estrelas_amar_2
                    : R.drawable.estrelas_2;
        }
        else if( rating < 2.75 )
        {
            return yellowTheme ? R.drawable.estrelas_amar_25
                    : R.drawable.estrelas_25;
        }
        else if( rating < 3.25 )
        {
            return yellowTheme ? R.drawable.estrelas_amar_3
                    : R.drawable.estrelas_3;
        }
        else if( rating < 3.75 )
        {
            return yellowTheme ? R.drawable.estrelas_amar_35
                    : R.drawable.estrelas_35;
        }
        else if( rating < 4.25 )
        {
            return yellowTheme ? R.drawable.estrelas_amar_4
                    : R.drawable.estrelas_4;
        }
        else if( rating < 4.75 )
        {
            return yellowTheme ? R.drawable.estrelas_amar_45
                    : R.drawable.estrelas_45;
        }
        else
        {
            return yellowTheme ? R.drawable.estrelas_amar_5
                    : R.drawable.estrelas_5;
        }
    }

    /**
     * Child views of one result row, stored as the row's tag so that recycled rows skip
     * findViewById.
     */
    static class ViewHolder
    {
        TextView name;
        TextView address;
        TextView distance;
        TextView description;
        TextView noRating;
        ImageView rating;
    }

    /**
     * Being an inner, non-static class, it updates the enclosing adapter directly. It also acts as
     * the dismiss listener for some error dialogs, which closes the activity.
     */
    public class AdvancedSearchTask extends
    AsyncTask<Integer, Void, Result[]> implements
    DialogInterface.OnDismissListener
    {

        private Activity activity;
        private Dialog loadingDialog;
        private String searchTerm;
        private String category;
        private String subCategory;
        private String district;
        private String local;
        private String contactType;
        private String contact;
        /**
         * Offset of the first result to request, sent to PAClient.search together with a page size
         * of PAClient.POSTS_QUANTITY.
         */
        private int startingItem;
        /**
         * True appends the fetched page to the current rows; false replaces them and hides the
         * list while loading.
         */
        private boolean toAdd;
        private ListView listView;
        private TextView errorText;

        public AdvancedSearchTask(Activity activity,
                Dialog loadingDialog, ListView listView, TextView errorText, String searchTerm, String category,
                String subCategory, String district, String local,
                String contactType, String contact, int startingItem,
                boolean addToList)
        {
            this.activity = activity;
            this.loadingDialog = loadingDialog;
            this.searchTerm = searchTerm;
            this.category = category;
            this.subCategory = subCategory;
            this.district = district;
            this.local = local;
            this.contactType = contactType;
            this.contact = contact;
            this.startingItem = startingItem;
            this.toAdd = addToList;
            this.listView = listView;
            this.errorText = errorText;

            // The search context is stored at construction, before execute, so it is set even if
            // the task never runs.
            Repository.getInstance().setSearchContext(category, searchTerm,
                    district, local, subCategory);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Only a fresh search hides the list; when appending, the current rows stay visible
            // during the request.
            if( !toAdd )
            {
                listView.setVisibility(View.GONE);
                errorText.setVisibility(View.GONE);
            }

        }

        @Override
        protected Result[] doInBackground(Integer... params)
        {

            Result[] results = null;
            try
            {
                // The optional first execute parameter is the sort order passed to
                // PAClient.search; if it is missing or null, 0 is used.
                Integer order = null;
                if( params.length > 0 )
                {
                    order = params[0];
                }
                if( order == null )
                {
                    order = 0;
                }
                Location l = Repository.getInstance()
                        .getLocController(mContext).getLocation();
                // Without a known location, 0 is sent for both coordinates.
                double longitude = 0;
                double latitude = 0;
                if( l != null )
                {
                    longitude = l.getLongitude();
                    latitude = l.getLatitude();
                }
                // Language and theme come from Repository at request time, and the theme decides
                // which of the two code strings is sent.
                results = PAClient.search(
                        mContext,
                        Repository.getInstance().getLanguage(),
                        (Repository.getInstance().getTheme() == R.style.PaginasAmarelas_Theme_Yellow) ? "pa"
                                : "pb", latitude, longitude, searchTerm,
                                district, local, category, subCategory,
                                contactType, contact, startingItem, PAClient.POSTS_QUANTITY, 0, order);

            }catch(JsonParseException e)
            {
                // Parse and I/O failures both yield null, which onPostExecute reports as a lost
                // connection.
                results = null;
            }
            catch(IOException e)
            {
                e.printStackTrace();
                results = null;
            }
            return results;
        }

        @Override
        protected void onPostExecute(Result[] result)
        {
            super.onPostExecute(result);

            if( result != null )
            {
                // A short page means the server has no further rows, so the more row is dropped; a
                // full page keeps it.
                if( result.length < PAClient.POSTS_QUANTITY )
                {
                    setShowMore(false);
                }
                else
                {
                    setShowMore(true);
                }
                if( toAdd )
                {
                    // An empty appended page keeps the existing rows and the activity, since this
                    // dialog has no dismiss listener. Here results is the adapter's list, not the
                    // fetched page.
                    if( result.length == 0 )
                    {
                        Dialog attentionDialog = DialogUtils.attentionDialog(
                                mContext,
                                mContext.getString(
                                        R.string.results_nomore_error));
                        attentionDialog.show();
                        if( results.size() > 0 )
                        {
                            listView.setVisibility(View.VISIBLE);
                            errorText.setVisibility(View.GONE);
                        }
                        else
                        {
                            listView.setVisibility(View.GONE);
                            errorText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        addResults(result);
                        listView.setVisibility(View.VISIBLE);
                        errorText.setVisibility(View.GONE);
                    }
                }
                else
                {
                    // An empty first page shows the error view, and dismissing the dialog finishes
                    // the activity.
                    if( result.length == 0 )
                    {
                        Dialog attentionDialog = DialogUtils.attentionDialog(
                                mContext,
                                mContext.getString(
                                        R.string.results_error));
                        attentionDialog.setOnDismissListener(this);
                        attentionDialog.show();
                        listView.setVisibility(View.GONE);
                        errorText.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        setResults(result);
                        listView.setVisibility(View.VISIBLE);
                        errorText.setVisibility(View.GONE);
                    }
                }

                // Called for every non-null response so that the list reflects both the new rows
                // and any change to showMore.
                notifyDataSetChanged();

            }
            else
            {
                // A null result from a failed request also closes the activity once its dialog is
                // dismissed.
                Dialog attentionDialog = DialogUtils.attentionDialog(mContext,
                        mContext.getString(R.string.dialog_no_connection));
                attentionDialog.setOnDismissListener(this);
                attentionDialog.show();
                listView.setVisibility(View.GONE);
                errorText.setVisibility(View.VISIBLE);
            }

            // The loading dialog is dismissed on every path, so it must be set before the task
            // reaches this point.
            loadingDialog.dismiss();
        }

        @Override
        public void onDismiss(DialogInterface dialog)
        {
            // Registered only on the empty-first-page and failed-request dialogs.
            activity.finish();
        }

        /**
         * Lets the caller change which dialog onPostExecute will dismiss while the task is
         * running.
         */
        public void setLoadingDialog(Dialog loadingDialog)
        {
            this.loadingDialog = loadingDialog;
        }

    }

}
