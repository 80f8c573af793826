/*
 * Receives the download-finished broadcast and relays it to an IBackgroundUpdater: it reports new
 * data only when the "result" extra is true, then hides the loading dialog and unregisters itself.
 */
package pt.drabevik.android.paginasamarelas.common.broadcasters;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import pt.drabevik.android.paginasamarelas.common.interfaces.IBackgroundUpdater;

public class BackgroundDownloadReceiver extends BroadcastReceiver {

	private IBackgroundUpdater listener;

	public BackgroundDownloadReceiver(IBackgroundUpdater parent) {
		listener = parent;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		// A missing "result" extra counts as false, so no new-data notice is sent.
		boolean notifyUser = intent.getBooleanExtra("result", false);
		if (notifyUser && listener != null) {
			listener.notifyNewData();
		}

		if (listener != null) {
			listener.hideLoadingDialog();
			listener.unregister(this);
		}
	}

}
