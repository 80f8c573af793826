package pt.drabevik.android.paginasamarelas.common.imageloader;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Loads images by URL off the UI thread through a content handler, keeps them in a memory cache
 * and sets them on image views.
 */
public class ImageLoader {

	public interface Callback {
		void onImageLoaded(ImageView view, String url);

		void onImageError(ImageView view, String url, Throwable error);
	}

	/**
	 * Counts bitmaps, not bytes: the 65th entry evicts the least recently used one.
	 */
	private static final int MEMORY_CACHE_SIZE = 64;

	private final ContentHandler bitmapHandler;
	private final ContentHandler prefetchHandler;

	/**
	 * Access order (true) makes get() count as a use, so eviction drops the least recently used
	 * URL. The map is synchronized because pool threads put into it.
	 */
	private final Map<String, Bitmap> cache = Collections
			.synchronizedMap(new LinkedHashMap<String, Bitmap>(16, 0.75f, true) {
				private static final long serialVersionUID = 1L;

				@Override
				protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
					return size() > MEMORY_CACHE_SIZE;
				}
			});
	// The newest URL bound to each view: an older load that ends later is not shown.
	private final Map<ImageView, String> boundUrls = new WeakHashMap<ImageView, String>();
	// URLs loading for adapter rows, so redrawn rows do not start the same load again.
	private final Set<String> pending = new HashSet<String>();

	/**
	 * @param bitmapHandler
	 *            loads the images that are bound; null for {@link BitmapContentHandler}
	 * @param prefetchHandler
	 *            loads the images that are prefetched
	 */
	public ImageLoader(ContentHandler bitmapHandler, ContentHandler prefetchHandler) {
		this.bitmapHandler = bitmapHandler != null ? bitmapHandler : new BitmapContentHandler();
		this.prefetchHandler = prefetchHandler;
	}

	/**
	 * Shows the image of url in view and tells the callback, which may be null, the outcome.
	 */
	public void bind(ImageView view, String url, Callback callback) {
		boundUrls.put(view, url);
		Bitmap bitmap = cache.get(url);
		if (bitmap != null) {
			view.setImageBitmap(bitmap);
			if (callback != null) {
				callback.onImageLoaded(view, url);
			}
		} else {
			// Not checked against pending, so a view always starts its own load, even while
			// another load for the same URL is running.
			new LoadTask(view, url, callback, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Shows a cached image at once; otherwise loads it and tells the adapter, so that its row
	 * binds the image again from the cache.
	 */
	public void bind(BaseAdapter adapter, ImageView view, String url) {
		Bitmap bitmap = cache.get(url);
		if (bitmap != null) {
			view.setImageBitmap(bitmap);
		} else if (pending.add(url)) {
			new LoadTask(null, url, null, adapter).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Loads url into the caches on the calling thread, which must not be the UI thread.
	 */
	public void prefetch(String url) {
		try {
			// Goes through the same memory cache, so a later bind shows the image without loading
			// it.
			load(prefetchHandler, url);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private Bitmap load(ContentHandler handler, String url) throws IOException {
		// The handler must return a Bitmap or null. Anything else throws ClassCastException, which
		// a load task passes on as the error.
		Bitmap bitmap = (Bitmap) handler.getContent(new URL(url).openConnection());
		if (bitmap == null) {
			// Null means the data could not be decoded. It becomes an error so that null is never
			// cached.
			throw new IOException("Image could not be decoded");
		}
		cache.put(url, bitmap);
		return bitmap;
	}

	private class LoadTask extends AsyncTask<Void, Void, Bitmap> {
		private final ImageView view;
		private final String url;
		private final Callback callback;
		private final BaseAdapter adapter;
		private Throwable error;

		LoadTask(ImageView view, String url, Callback callback, BaseAdapter adapter) {
			this.view = view;
			this.url = url;
			this.callback = callback;
			this.adapter = adapter;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			// Runtime errors are caught as well, so the callback hears of every failure.
			try {
				return load(bitmapHandler, url);
			} catch (IOException e) {
				error = e;
			} catch (RuntimeException e) {
				error = e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (adapter != null) {
				// Removed on failure too, so a later redraw of the row can try again.
				pending.remove(url);
				if (bitmap != null) {
					// Only on success: the row's next bind then finds the bitmap in the cache.
					adapter.notifyDataSetChanged();
				}
				return;
			}
			String newest = boundUrls.get(view);
			// A view bound to another URL since this load began keeps its newer image.
			if (newest == null ? url != null : !newest.equals(url)) {
				return;
			}
			if (bitmap != null) {
				view.setImageBitmap(bitmap);
				if (callback != null) {
					callback.onImageLoaded(view, url);
				}
			} else if (callback != null) {
				callback.onImageError(view, url, error);
			}
		}
	}
}
