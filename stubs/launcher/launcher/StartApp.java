/*
 * The start of the app on this machine: Robolectric stands in for the phone. It starts the
 * directory server stand-in (stubs/server) on loopback, puts the device in the state of a user's
 * phone (network connected, location on with a last known position), launches the activity that
 * the manifest marks MAIN/LAUNCHER, lets its background work finish, prints what the screen shows
 * and writes a picture of it to target/search-screen.png.
 *
 * Run: mvn -q test -Dtest=StartApp
 */
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import directoryserver.DirectoryServer;
import pt.drabevik.android.paginasamarelas.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartApp {

	/** Where the phone is: central Lisbon. */
	public static final double LATITUDE = 38.7223, LONGITUDE = -9.1393;

	/**
	 * Network connected (Robolectric's default) and location on, with a last known position.
	 * Background tasks run as soon as they are started; {@link #settle()} delivers their results.
	 */
	public static void preparePhone() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Location location = new Location(LocationManager.PASSIVE_PROVIDER);
		location.setLatitude(LATITUDE);
		location.setLongitude(LONGITUDE);
		shadowOf(lm).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, location);
	}

	/** Runs the UI thread's pending work, including what that work posts in turn and redraws. */
	public static void settle() {
		for (int i = 0; i < 5; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	@Test
	public void start() throws Exception {
		DirectoryServer server = DirectoryServer.start(DirectoryServer.configuredPort());
		try {
			preparePhone();
			Context app = RuntimeEnvironment.getApplication();
			Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage(app.getPackageName());
			List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
			Class<? extends Activity> launcher = Class.forName(launchers.get(0).activityInfo.name)
					.asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(launcher, main).setup().get();
			settle();
			describe(activity);
			picture(activity, "target/search-screen.png");
		} finally {
			server.stop();
		}
	}

	private static void describe(Activity activity) {
		System.out.println("Started " + activity.getClass().getName() + " against " + activity.getString(R.string.endpoint_url));
		int item = ((org.holoeverywhere.app.Activity) activity).getSupportActionBar().getSelectedNavigationIndex();
		System.out.println("Action bar: " + activity.getResources().getStringArray(R.array.navigation_list)[item]);
		TabHost tabs = (TabHost) activity.findViewById(android.R.id.tabhost);
		for (int i = 0; i < tabs.getTabWidget().getTabCount(); i++) {
			TextView label = (TextView) tabs.getTabWidget().getChildTabViewAt(i).findViewById(R.id.tabsText);
			System.out.println("Tab: " + label.getText() + (i == tabs.getCurrentTab() ? " (selected)" : ""));
		}
		GridView grid = (GridView) activity.findViewById(R.id.search_mostpopular);
		System.out.println("Popular categories (" + (grid.isShown() ? "shown" : "hidden") + "):");
		for (int i = 0; i < grid.getChildCount(); i++) {
			View cell = grid.getChildAt(i);
			ImageView image = (ImageView) cell.findViewById(R.id.mostpopular_image);
			boolean loaded = image.getDrawable() instanceof BitmapDrawable;
			System.out.println("  " + ((TextView) cell.findViewById(R.id.mostpopular_text)).getText()
					+ (loaded ? " [picture loaded]" : " [placeholder]"));
		}
		ImageView banner = (ImageView) activity.findViewById(R.id.ad_view);
		System.out.println("Banner: " + (banner.isShown() ? "shown, opens " + banner.getTag() : "hidden"));
		Dialog dialog = ShadowDialog.getLatestDialog();
		System.out.println("Dialog: " + (dialog != null && dialog.isShowing() ? shadowOf(dialog).getTitle() : "none"));
	}

	private static void picture(Activity activity, String file) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		System.out.println("Picture: " + file + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
	}
}
