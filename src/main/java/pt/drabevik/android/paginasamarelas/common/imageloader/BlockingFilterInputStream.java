package pt.drabevik.android.paginasamarelas.common.imageloader;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A stream whose skip(n) skips n bytes unless the stream ends: slow network streams may skip
 * nothing before their data arrives, which BitmapFactory takes for the end of the image.
 */
public class BlockingFilterInputStream extends FilterInputStream {

	public BlockingFilterInputStream(InputStream input) {
		super(input);
	}

	@Override
	public long skip(long n) throws IOException {
		long skipped = 0;
		// An n of zero or less returns 0 without touching the stream.
		while (skipped < n) {
			long step = in.skip(n - skipped);
			if (step == 0) {
				// Nothing skipped: read a byte instead, which blocks until data or the end.
				if (read() < 0) {
					// The stream ended, so fewer than n bytes are reported as skipped.
					break;
				}
				step = 1;
			}
			skipped += step;
		}
		return skipped;
	}
}
