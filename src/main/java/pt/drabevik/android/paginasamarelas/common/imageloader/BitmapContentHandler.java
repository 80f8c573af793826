/*
 * Turns a URL connection into a Bitmap backed by a file cache under the app cache folder. The
 * URL's path names the cache file. A copy younger than 24 hours is decoded from disk; otherwise
 * the image is downloaded, decoded and rewritten as PNG. isInside keeps the derived path within
 * the cache folder.
 */
package pt.drabevik.android.paginasamarelas.common.imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ContentHandler;
import java.net.URLConnection;

import pt.drabevik.android.paginasamarelas.PAApplication;

public class BitmapContentHandler extends ContentHandler{

	/**
	 * 24 hours in milliseconds, 86,400,000, which fits in an int.
	 */
	private static final int TIMEOUT_24H_MS = 1000 * 60 * 60 * 24;

	@Override
	public Bitmap getContent(URLConnection connection) throws IOException {
		Bitmap img = null;
		FileOutputStream fos = null;
		InputStream s = connection.getInputStream();
		try {
		
			File cacheLocation = PAApplication.getContext().getCacheDir();
			// getFile returns the URL's path plus query, appended to the cache path; for example,
			// /img/a.png becomes <cache>/img/a.png.
			File name = new File(cacheLocation+connection.getURL().getFile());
			if (!isInside(cacheLocation, name)) {
				throw new IOException("Image path is outside the cache folder");
			}
			
			//Check cache
			if (name.exists()) {
				// If its too old
				if ((System.currentTimeMillis() - name.lastModified()) > TIMEOUT_24H_MS) {
					// Get from network
					s = connection.getInputStream();
					s = new BlockingFilterInputStream(s);
					img = BitmapFactory.decodeStream(s);

					if (img == null) {
						throw new IOException("Image could not be decoded");
					}
					// Replace in cache
					name.delete();
					fos = new FileOutputStream(name);
					img.compress(Bitmap.CompressFormat.PNG, 60, fos);
					
				}// Its not, just create bitmap
				else {
					img = BitmapFactory.decodeFile(name.getAbsolutePath());
				}
			}// Not in cache, get from network and add to cache
			else {

				//Wrap with blocking stream
				s = new BlockingFilterInputStream(s);
				img = BitmapFactory.decodeStream(s);

				if (img == null) {
					throw new IOException("Image could not be decoded");
				}
				// Save to cache

				name.getParentFile().mkdirs();
				name.createNewFile();
				fos = new FileOutputStream(name);
				img.compress(Bitmap.CompressFormat.PNG, 60, fos);
			}
		} finally {
			// The connection stream is closed on every path, and the file stream only when a cache
			// file was written.
			s.close();
			if (fos != null) {
				fos.close();
			}
		}
		return img;
	}

	/**
	 * Both paths are canonicalized, which resolves .. segments, and a trailing separator is added
	 * so that a sibling such as /x/cache2 does not pass as inside /x/cache.
	 */
	private static boolean isInside(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}
}
