/*
 * Sends a user's rating for one listing, identified by the detail's id and nic, in the background,
 * and then shows a long toast with the success or failure text. The execute parameters are
 * ignored. Network and parse errors both count as failure.
 */
package pt.drabevik.android.paginasamarelas.common.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.JsonParseException;

import java.io.IOException;

import org.holoeverywhere.widget.Toast;

import pt.drabevik.android.paginasamarelas.R;
import pt.drabevik.android.paginasamarelas.common.PAClient;
import pt.drabevik.android.paginasamarelas.common.Repository;
import pt.drabevik.android.paginasamarelas.domain.Detail;

public class InsertRatingTask extends AsyncTask<String, Void, Boolean> {

	private Context context;
	private Detail detail;
	private int rating;

	public InsertRatingTask(Context context, Detail detail, int rating) {
		this.context = context;
		this.detail = detail;
		this.rating = rating;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		Boolean result;
		try {
			// The result is whatever the client reports for the insert; a false value shows the
			// same failure toast as an exception.
			result = PAClient
					.insertRating(
							context,
							Repository.getInstance().getLanguage(),
							Repository.getInstance().getTheme() == R.style.PaginasAmarelas_Theme_Yellow ? "pa"
									: "pb", detail.getId(), detail.getNic(),
							rating);
		} catch (IOException e) {
			e.printStackTrace();
			result = false;
		} catch (JsonParseException e) {
			result = false;
		}
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		if (result) {
			Toast.makeText(context, R.string.dialog_rate_success,
					Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(context, R.string.dialog_rate_fail,
					Toast.LENGTH_LONG).show();
		}
	}
}
