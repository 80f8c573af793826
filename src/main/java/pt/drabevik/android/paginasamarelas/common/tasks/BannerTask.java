/*
 * Fetches the banner that matches a set of search filters off the UI thread, then shows it in the
 * given image view. The filters come from the constructor and the execute parameters are ignored.
 * On success the banner URL is bound through the shared ImageLoader, and the view becomes visible
 * only once the image has loaded. When no banner is returned, the request fails or the image fails
 * to load, the view is hidden.
 */
package pt.drabevik.android.paginasamarelas.common.tasks;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.JsonParseException;

import java.io.IOException;

import org.holoeverywhere.app.Activity;

import pt.drabevik.android.paginasamarelas.R;
import pt.drabevik.android.paginasamarelas.common.PAClient;
import pt.drabevik.android.paginasamarelas.common.Repository;
import pt.drabevik.android.paginasamarelas.common.imageloader.ImageLoader;
import pt.drabevik.android.paginasamarelas.domain.Banner;

public class BannerTask extends AsyncTask<Object, Void, Boolean> {

	private ImageView imageView;
	private Activity mContext;
	private String familyId, searchText, districtId, local, subCategory;
	private Banner banner;

	public BannerTask(Activity mContext, ImageView imageView, String familyId,
			String searchText, String districtId, String local,
			String subCategory) {
		this.imageView = imageView;
		this.mContext = mContext;
		this.familyId = familyId;
		this.searchText = searchText;
		this.districtId = districtId;
		this.local = local;
		this.subCategory = subCategory;
	}

	@Override
	protected Boolean doInBackground(Object... params) {
		try {
			banner = PAClient
					.getBanner(
							mContext,
							Repository.getInstance().getLanguage(),
							Repository.getInstance().getTheme() == R.style.PaginasAmarelas_Theme_Yellow ? "pa"
									: "pb", familyId, searchText, districtId,
							local, subCategory);

			// A null banner means there is nothing to show, so onPostExecute will hide the view.
			if (banner == null)
				return false;

			// The link is attached before the image loads, so the view carries it as soon as it is
			// shown.
			imageView.setTag(banner.getLink());
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (JsonParseException e) {
			return false;
		}
		return true;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		super.onPostExecute(success);
		if (success) {
			Repository repository = Repository.getInstance();
			ImageLoader imageLoader = repository.getImageLoader();
			imageLoader.bind(imageView, banner.getUrl(), new ImageLoader.Callback() {

				@Override
				public void onImageLoaded(ImageView imageView, String url) {
					// Visibility is changed on the task's own view, not on the view passed to the
					// callback.
					BannerTask.this.imageView.setVisibility(View.VISIBLE);

				}

				@Override
				public void onImageError(ImageView imageView, String url,
						Throwable error) {
					BannerTask.this.imageView.setVisibility(View.GONE);
				}
			});

		} else
			imageView.setVisibility(View.GONE);
	}
}
