/*
 * Checks how both content handlers use the app's cache folder, and how ImageLoader keeps decoded
 * images in memory. Robolectric runs with native graphics so that real PNGs can be encoded and
 * decoded. The network is a fake Connection that serves a 3-pixel-wide PNG and counts reads.
 * cached() plants a 5-pixel-wide PNG with a chosen age, so the width of the returned bitmap shows
 * which source a handler used.
 */
package pt.drabevik.android.paginasamarelas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ContentHandler;
import java.net.URL;
import java.net.URLConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import launcher.StartApp;
import pt.drabevik.android.paginasamarelas.common.imageloader.BitmapContentHandler;
import pt.drabevik.android.paginasamarelas.common.imageloader.ImageLoader;
import pt.drabevik.android.paginasamarelas.common.imageloader.PrefetchBitmapContentHandler;

/**
 * The content handlers' cache folder and the image loader's memory cache.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageCachingTest {
	/**
	 * One day in milliseconds. Files aged half a day count as fresh, and files aged a day plus a
	 * minute count as stale.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000L;
	/**
	 * Every cache test runs the same steps for both handlers. The memory test reuses the second
	 * handler.
	 */
	private final ContentHandler[] handlers = { new BitmapContentHandler(), new PrefetchBitmapContentHandler() };

	/** A connection serving one 3x2 PNG, counting the reads of its data. */
	private static class Connection extends URLConnection {
		/**
		 * Accumulates over every stream this connection hands out. Zero means the network copy was
		 * never read.
		 */
		int reads;

		Connection(String path) throws IOException {
			// The URL only gives the handler a path to map into the cache folder, because
			// connect() does nothing and the bytes come from memory.
			super(new URL("http://127.0.0.1:8089" + path));
		}

		@Override
		public void connect() {
		}

		@Override
		public InputStream getInputStream() {
			// Each call builds a fresh stream over a new 3-wide PNG. Only the three-argument read
			// is counted.
			return new ByteArrayInputStream(png(3)) {
				@Override
				public synchronized int read(byte[] b, int off, int len) {
					reads++;
					return super.read(b, off, len);
				}
			};
		}
	}

	/**
	 * The width is the marker: 3 means the data was fetched, 5 means it came from the cache
	 * folder.
	 */
	private static byte[] png(int width) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(width, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	private static File cached(String path, long age) throws IOException {
		// The path starts with a slash, so it is appended straight to the cache directory, for
		// example cache dir plus "/img/fresh.png".
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir() + path);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(png(5));
		out.close();
		// Backdating the modification time is what makes the handler treat the file as that old.
		file.setLastModified(System.currentTimeMillis() - age);
		return file;
	}

	@Test
	public void aFreshCachedImageIsReadFromTheCacheFolder() throws Exception {
		for (ContentHandler handler : handlers) {
			// Planted again on each pass, because the previous handler may have rewritten the
			// file.
			cached("/img/fresh.png", DAY / 2);
			Connection connection = new Connection("/img/fresh.png");
			// Width 5 proves the cached copy was decoded, and zero reads prove the connection's
			// stream was never touched.
			assertEquals(5, ((Bitmap) handler.getContent(connection)).getWidth());
			assertEquals(0, connection.reads);
		}
	}

	@Test
	public void aStaleOrMissingImageIsFetchedAndCached() throws Exception {
		for (ContentHandler handler : handlers) {
			File stale = cached("/img/stale.png", DAY + 60000);
			assertEquals(3, ((Bitmap) handler.getContent(new Connection("/img/stale.png"))).getWidth());
			// Fetching must rewrite the stale file, so its modification time is now less than a
			// day old.
			assertTrue(System.currentTimeMillis() - stale.lastModified() < DAY);

			// The handler's hash code gives each pass its own path that was never cached. This
			// keeps the second handler from finding the file the first one wrote.
			File missing = new File(RuntimeEnvironment.getApplication().getCacheDir(), "new/" + handler.hashCode() + ".png");
			handler.getContent(new Connection("/new/" + handler.hashCode() + ".png"));
			assertTrue(missing.length() > 0);
		}
	}

	@Test
	public void aPathOutsideTheCacheFolderIsRefused() throws Exception {
		for (ContentHandler handler : handlers) {
			try {
				// After "/../../" the path resolves above the cache folder, and the handler must
				// refuse it with exactly this message.
				handler.getContent(new Connection("/../../outside.png"));
				fail();
			} catch (IOException e) {
				assertEquals("Image path is outside the cache folder", e.getMessage());
			}
		}
	}

	@Test
	public void aSecondBindOfTheSameUrlComesFromMemory() throws Exception {
		StartApp.preparePhone();
		final Connection connection = new Connection("/img/logo.png");
		// Ignores the loader's own connection and always reads through the counting one, so the
		// reads show whether the network path ran.
		ImageLoader loader = new ImageLoader(new ContentHandler() {
			@Override
			public Object getContent(URLConnection ignored) throws IOException {
				return handlers[1].getContent(connection);
			}
		}, null);
		ImageView first = new ImageView(RuntimeEnvironment.getApplication());
		ImageView second = new ImageView(RuntimeEnvironment.getApplication());
		loader.bind(first, "http://127.0.0.1:8089/img/logo.png", null);
		// The first bind completes only after settling. Its read count becomes the baseline.
		StartApp.settle();
		int reads = connection.reads;
		assertTrue(reads > 0);
		// No settle follows this bind. The drawable must already be set, and the count must be
		// unchanged, so the image came from memory.
		loader.bind(second, "http://127.0.0.1:8089/img/logo.png", null);
		assertNotNull(second.getDrawable());
		assertEquals(reads, connection.reads);
	}
}
