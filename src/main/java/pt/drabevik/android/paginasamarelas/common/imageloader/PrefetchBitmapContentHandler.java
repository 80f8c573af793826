/*
 * Loads bitmaps through the same file cache as BitmapContentHandler, but opens the network stream
 * only when the cache file is missing or older than 24 hours. A fresh copy is decoded from disk
 * without reading the connection at all. Repository builds its ImageLoader with this handler.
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

public class PrefetchBitmapContentHandler extends ContentHandler{

	private static final int TIMEOUT_24H_MS = 1000 * 60 * 60 * 24;
	
	@Override
	public Bitmap getContent(URLConnection connection) throws IOException {
		Bitmap img = null;
		InputStream s = null;
		FileOutputStream fos = null;
		File cacheLocation = PAApplication.getContext().getCacheDir();
		try {
			// getFile includes the query, so two URLs that differ only in their query get separate
			// cache files.
			File name = new File(cacheLocation + connection.getURL().getFile());
			if (!isInside(cacheLocation, name)) {
				throw new IOException("Image path is outside the cache folder");
			}
			//Check cache
			if (!name.exists()) {
				// Get from network
				s = connection.getInputStream();
				//Wrap with blocking stream
				s = new BlockingFilterInputStream(s);
				img = BitmapFactory.decodeStream(s);
					// A null decode means the data was unreadable; throwing here keeps a broken or
					// empty file out of the cache.
					if (img == null) {
						throw new IOException("Image could not be decoded");
					}
					// Save to cache		
					name.getParentFile().mkdirs();
					name.createNewFile();
					fos = new FileOutputStream(name);
					img.compress(Bitmap.CompressFormat.PNG, 60, fos);
					
				}//Is in cache
				else{
					// If its too old
					if ((System.currentTimeMillis() - name.lastModified()) > TIMEOUT_24H_MS) {
						// Get from network
						s = connection.getInputStream();
						//Wrap with blocking stream
						s = new BlockingFilterInputStream(s);
						img = BitmapFactory.decodeStream(s);
						if (img == null) {
							throw new IOException("Image could not be decoded");
						}
						// Replace in cache
						
						name.delete();
						fos = new FileOutputStream(name);
						img.compress(Bitmap.CompressFormat.PNG, 60, fos);
					}
					// Its not, just create bitmap
					else{
						img = BitmapFactory.decodeFile(name.getAbsolutePath());
					}
				}
			
		}finally {
			// s stays null on the fresh-cache path, which is why it is checked before closing.
			if (s != null) {
				s.close();
			}
			if (fos!=null) {
				fos.close();
			}
		}
	
		return img;
	}

	private static boolean isInside(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}
	
}
