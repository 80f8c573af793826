package pt.drabevik.android.paginasamarelas.views;

import android.content.Context;
import android.webkit.WebView;

/**
 * <p>
 * This web view presents it self as an editor.
 * </p>
 */
public class TolerantWebView extends WebView {

	/**
	 * Creates a new instance.
	 * 
	 * @param ctx
	 *            the context to use.
	 */
	public TolerantWebView(Context ctx) {
		super(ctx);
	}

	/**
	 * Returning true makes the input method framework treat this view as a text editor, so a soft
	 * keyboard can attach.
	 */
	@Override
	public boolean onCheckIsTextEditor() {
		return true;
	}

}
