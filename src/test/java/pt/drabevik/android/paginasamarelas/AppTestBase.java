package pt.drabevik.android.paginasamarelas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;

import org.holoeverywhere.app.AlertDialog;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import directoryserver.DirectoryServer;
import launcher.StartApp;
import pt.drabevik.android.paginasamarelas.common.Repository;

/**
 * Runs the app as StartApp does: the directory server stand-in on loopback, a phone with network
 * and a position, and a fresh Repository for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected DirectoryServer server;

	@Before
	public void startPhone() throws Exception {
		// Each test starts a server on the same fixed port and stopServer frees it, so tests
		// cannot run in parallel.
		server = DirectoryServer.start(DirectoryServer.DEFAULT_PORT);
		freshRepository();
		StartApp.preparePhone();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** As after a restart of the app: favourites and history come back from their files. */
	protected static Repository freshRepository() {
		// Clears the singleton by the field name "mInstance", so getInstance builds a new
		// repository that reads the files again.
		ReflectionHelpers.setStaticField(Repository.class, "mInstance", null);
		return Repository.getInstance();
	}

	/** The results of a simple search, as the search screen starts them. */
	protected static ResultsActivity search(String text) {
		return launch(ResultsActivity.class, new Intent().putExtra(ResultsActivity.EXTRA_KEY_TYPE, ResultsActivity.TYPE_SIMPLE)
				.putExtra(ResultsActivity.EXTRA_KEY_SEARCH, text));
	}

	/** An ActionBarSherlock menu item that only knows its id. */
	protected static MenuItem menuItem(final int id) {
		// A dynamic proxy. getItemId returns id, boolean methods return false, int methods return
		// 0 and everything else returns null.
		return (MenuItem) Proxy.newProxyInstance(MenuItem.class.getClassLoader(), new Class<?>[] { MenuItem.class },
				(proxy, method, args) -> method.getName().equals("getItemId") ? (Object) id
						: method.getReturnType() == boolean.class ? (Object) false
						: method.getReturnType() == int.class ? (Object) 0 : null);
	}

	protected static <T extends Activity> T launch(Class<T> activity, Intent intent) {
		// setup() runs create, start, post-create, resume and visible. Settling follows, so checks
		// see the screen after its startup work.
		T started = Robolectric.buildActivity(activity, intent).setup().get();
		StartApp.settle();
		return started;
	}

	protected static <T extends Activity> T launch(Class<T> activity) {
		return launch(activity, new Intent());
	}

	/** The intent that from started last, which must be for the given activity. */
	protected static Intent started(Activity from, Class<? extends Activity> activity) {
		// Each call takes one intent off the queue, so two calls in a row check two different
		// starts.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started", intent);
		assertEquals(activity.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Launches what from started last, which must be the given activity. */
	protected static <T extends Activity> T follow(Activity from, Class<T> activity) {
		return launch(activity, started(from, activity));
	}

	/** The map that the map screen draws on. */
	protected static GoogleMap googleMap(ResultsMapActivity map) {
		return ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	/** The dialog on screen now, or null. */
	protected static AlertDialog shownDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only the latest dialog counts. If it has been dismissed or is not an AlertDialog, this
		// gives null.
		return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
	}

	/** The views on the activity's screen that show this text. */
	protected static ArrayList<View> shownTexts(Activity activity, String text) {
		ArrayList<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return found;
	}

	protected static String message(Dialog dialog) {
		// The message view of holoeverywhere dialogs, not android.R.id.message.
		return ((TextView) dialog.findViewById(org.holoeverywhere.R.id.message)).getText().toString();
	}

	protected static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Settles, so the work started by the button is done before the test checks.
		StartApp.settle();
	}
}
