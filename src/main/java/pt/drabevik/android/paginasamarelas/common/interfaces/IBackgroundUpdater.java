package pt.drabevik.android.paginasamarelas.common.interfaces;

import android.content.BroadcastReceiver;

/**
 * Callback surface for screens that refresh from background downloads.
 */
public interface IBackgroundUpdater {

	void unregister(BroadcastReceiver broadcastReceiver);

	void notifyNewData();

	void hideLoadingDialog();

}
