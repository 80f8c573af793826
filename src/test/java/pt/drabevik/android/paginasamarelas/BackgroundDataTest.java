/*
 * Robolectric tests on the phone and local server that AppTestBase sets up. download runs
 * BackgroundDataTask and captures its one broadcast, which lets one test check that the
 * repository's lists fill after success and are emptied after the server is stopped. A recording
 * IBackgroundUpdater shows the order in which BackgroundDownloadReceiver calls back for a success
 * and for a failure. The last test turns off both location providers and location access to show
 * that LocationController then reports no position.
 */
package pt.drabevik.android.paginasamarelas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import launcher.StartApp;
import pt.drabevik.android.paginasamarelas.adapter.CategoryAdapter;
import pt.drabevik.android.paginasamarelas.common.LocationController;
import pt.drabevik.android.paginasamarelas.common.Repository;
import pt.drabevik.android.paginasamarelas.common.broadcasters.BackgroundDownloadReceiver;
import pt.drabevik.android.paginasamarelas.common.interfaces.IBackgroundUpdater;
import pt.drabevik.android.paginasamarelas.common.tasks.BackgroundDataTask;

/**
 * The lookup data download and its broadcast, and the location that searches send.
 */
public class BackgroundDataTest extends AppTestBase {

	/** Runs the download with the categories adapter in place, as the screens do. */
	private Intent download(Context context) {
		// Collects every broadcast carrying the task's action; it is final so that the anonymous
		// receiver can add to it.
		final List<Intent> broadcasts = new ArrayList<Intent>();
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				broadcasts.add(intent);
			}
		}, new IntentFilter(BackgroundDataTask.BROADCAST_BACKGROUND_DOWNLOAD));
		// A new adapter on each call, so a second download in the same test does not start from
		// the first one's categories.
		Repository.getInstance().setCategoriesAdapter(new CategoryAdapter(context));
		new BackgroundDataTask(context).execute();
		// settle runs the task's background work and delivers its broadcast, so the count check
		// sees exactly one.
		StartApp.settle();
		assertEquals(1, broadcasts.size());
		return broadcasts.get(0);
	}

	@Test
	public void theDownloadFillsTheListsAndBroadcastsItsResult() {
		FavoriteActivity context = Robolectric.buildActivity(FavoriteActivity.class).setup().get();
		// The default is false, so a broadcast without the "result" extra fails this check.
		assertTrue(download(context).getBooleanExtra("result", false));
		Repository repository = Repository.getInstance();
		assertEquals("Restaurantes", repository.getCategoriesAdapter().getCategories().get(0).getName());
		// Four provinces and three media types are what the local server returns.
		assertEquals(4, repository.getProvinces().size());
		assertEquals(3, repository.getMediaTypes().size());
		assertTrue(repository.getShowParams().isShowFamily());

		server.stop();
		// With the server stopped the same download fails. The default of true means only an
		// explicit false passes, and the repository's adapter and provinces are cleared, not left
		// over from the first run.
		assertFalse(download(context).getBooleanExtra("result", true));
		assertNull(repository.getCategoriesAdapter());
		assertEquals(0, repository.getProvinces().size());
	}

	@Test
	public void theReceiverReportsNewDataOnlyOnSuccessAndHandlesOneBroadcast() {
		// Records the updater's calls in the order the receiver makes them.
		final List<String> calls = new ArrayList<String>();
		BackgroundDownloadReceiver receiver = new BackgroundDownloadReceiver(new IBackgroundUpdater() {
			@Override
			public void unregister(BroadcastReceiver broadcastReceiver) {
				calls.add("unregister");
			}

			@Override
			public void notifyNewData() {
				calls.add("new data");
			}

			@Override
			public void hideLoadingDialog() {
				calls.add("hide");
			}
		});
		// The context is null: these paths of the receiver never use it. The missing extra in the
		// second intent counts as a failure, so that intent gives only hide and unregister,
		// without new data.
		receiver.onReceive(null, new Intent().putExtra("result", true));
		receiver.onReceive(null, new Intent());
		assertEquals("[new data, hide, unregister, hide, unregister]", calls.toString());
	}

	@Test
	public void withNoLocationProviderThereIsNoLocation() {
		FavoriteActivity activity = Robolectric.buildActivity(FavoriteActivity.class).setup().get();
		// Before anything is turned off, the controller returns the latitude that preparePhone
		// set, within 1e-9.
		assertEquals(StartApp.LATITUDE, Repository.getInstance().getLocController(activity).getLocation().getLatitude(), 1e-9);

		LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		Shadows.shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Shadows.shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		// The controller is built only after both providers and location access are off, so it
		// starts out seeing that state.
		Repository.getInstance().setAccessLocation(false);
		LocationController controller = new LocationController(activity);
		assertFalse(controller.checkLocationAvailability());
		// The controller gives null, not the position seen earlier in this test.
		assertNull(controller.getLocation());
	}
}
