/*
 * End-to-end Robolectric tests of the details screen and the screens around it, each starting from
 * the phone, server and fresh Repository that AppTestBase prepares. The helpers reach a details
 * page the way a user does: search, tap the first result, then follow the started intent. They
 * read texts, toasts and the intents an activity starts, and call StartApp.settle after each
 * action so that tasks started by a tap have finished before the asserts. Saved favourites and
 * history are checked through freshRepository, which makes them come back from their files. The
 * tests cover details shown online and offline, favourites and history, rating, contact saving,
 * share and link intents, call confirmation through TriggerSpinner, the More and Settings screens
 * and a language switch.
 */
package pt.drabevik.android.paginasamarelas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.preference.Preference;
import org.holoeverywhere.preference.PreferenceFragment;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import launcher.StartApp;
import pt.drabevik.android.paginasamarelas.common.PAClient;
import pt.drabevik.android.paginasamarelas.common.Repository;
import pt.drabevik.android.paginasamarelas.domain.Detail;
import pt.drabevik.android.paginasamarelas.domain.Result;
import pt.drabevik.android.paginasamarelas.views.TriggerSpinner;

public class DetailsJobsTest extends AppTestBase {

	/**
	 * Name of listing 1001, the first result the server returns for "Pescador"; the tests match
	 * texts, map markers and saved entries against it.
	 */
	private static final String PESCADOR = "Restaurante O Pescador";

	/** Searches as the search screen does and taps the first result, as a user opens a details page. */
	private static DetailsActivity details(String search) {
		ResultsActivity results = search(search);
		ListView list = (ListView) results.findViewById(R.id.results_list);
		// A null view, position 0 and id 0 run the list's click listener as a tap on the first
		// row.
		list.performItemClick(null, 0, 0);
		// follow checks that DetailsActivity started and launches it with that same intent, so the
		// page receives the extras the results list put there.
		return follow(results, DetailsActivity.class);
	}

	private static void tap(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// Settles after the click so that work started by the button finishes before the test
		// reads its effects.
		StartApp.settle();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String toast() {
		return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
	}

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	private static Intent next(Activity from) {
		// Each call takes the next started intent off the shadow's queue. Unlike started, it does
		// not check the target class, which suits action intents such as VIEW, SEND and CALL.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started", intent);
		return intent;
	}

	/** The intent offered by the chooser from started last. */
	private static Intent chosen(Activity from) {
		Intent chooser = next(from);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// A chooser carries the real intent under EXTRA_INTENT.
		return (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	private static void assertCallDialog(Activity activity, String number) {
		// Checks the confirmation text for the number, presses yes and expects a direct
		// ACTION_CALL to tel: plus that number.
		AlertDialog dialog = shownDialog();
		assertEquals(activity.getString(R.string.dialog_call, number), message(dialog));
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		Intent call = next(activity);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + number, call.getDataString());
	}



	@Test
	public void detailsShowTheListingOpenedFromResults() {
		DetailsActivity activity = details("Pescador");
		// No dialog means the details loaded; a failed load shows the no-connection dialog.
		assertNull(shownDialog());
		assertEquals(PESCADOR, text(activity, R.id.details_name));
		assertEquals("Marisqueiras", text(activity, R.id.details_category));
		assertEquals("Rua do Cais do Sodré 12, 1200-109 Lisboa", text(activity, R.id.details_address));
		TextView distance = (TextView) activity.findViewById(R.id.details_distance);
		assertEquals(View.VISIBLE, distance.getVisibility());
		// Only the pattern is checked, for example "1.23 km" with a dot and two decimals, because
		// the figure depends on the phone's position.
		assertTrue(distance.getText().toString(), distance.getText().toString().matches("\\d+\\.\\d\\d km"));
		ImageView stars = (ImageView) activity.findViewById(R.id.details_current_rate_image);
		// The rate is shown as a stars drawable, and the one drawn here must be the resource for
		// this listing's rate.
		assertEquals(R.drawable.estrelas_amar_4, shadowOf(stars.getDrawable()).getCreatedFromResId());
		Adapter numbers = ((TriggerSpinner) activity.findViewById(R.id.details_number)).getAdapter();
		// The main telephone comes first, then the two numbers split from the listing's ';' list,
		// in that order.
		assertEquals(3, numbers.getCount());
		assertEquals("213000001", numbers.getItem(0));
		assertEquals("213000002", numbers.getItem(1));
		assertEquals("912000001", numbers.getItem(2));
		ImageView logo = (ImageView) activity.findViewById(R.id.details_logo);
		// A resource id of -1 shows the drawable was not made from a resource, so the loaded logo
		// bitmap replaced any placeholder.
		assertEquals(-1, shadowOf(logo.getDrawable()).getCreatedFromResId());
		assertNotNull(((BitmapDrawable) logo.getDrawable()).getBitmap());
		WebView web = (WebView) activity.findViewById(R.id.webview);
		// The web view loads the server's page for id 1001 with the database type and language.
		assertEquals("http://127.0.0.1:8089/details?id=1001&bd=pa&lang=pt", shadowOf(web).getLastLoadedUrl());
		// Opening a page online adds exactly one history entry.
		List<Detail> history = Repository.getInstance().getAllHistory(activity);
		assertEquals(1, history.size());
		assertEquals("1001", history.get(0).getId());

		// A resource from elsewhere, even a short URL, opens the listing's video.
		shadowOf(web).getWebViewClient().onLoadResource(web, "http://a.pt/");
		assertEquals("http://www.youtube.com/watch?v=pescador01", next(activity).getDataString());

		// The page's map link opens the map with this listing alone.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "app://cache/update/start"));
		// Returning true tells the web view not to load the link itself; the screen starts the map
		// instead.
		ResultsMapActivity map = follow(activity, ResultsMapActivity.class);
		List<Marker> markers = googleMap(map).getMarkers();
		// One marker: the map shows this listing only, not the whole result list.
		assertEquals(1, markers.size());
		assertEquals(PESCADOR, markers.get(0).getTitle());

		// Home goes back to the tab the list was opened from: search.
		activity.onOptionsItemSelected(menuItem(android.R.id.home));
		Intent home = started(activity, SearchActivity.class);
		// CLEAR_TOP brings back the search screen already on the stack instead of adding another
		// one.
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void unknownListingShowsNoConnectionAndClosesOnDismiss() {
		// A result for an id the server does not know. bdType is set by hand because it is
		// transient and the app normally sets it.
		Result unknown = new Gson().fromJson("{\"id\":\"9999\",\"nic\":\"1\",\"name\":\"Ninguém\"}", Result.class);
		unknown.setBdType(Repository.getInstance().getTheme());
		DetailsActivity activity = launch(DetailsActivity.class,
				new Intent().putExtra(DetailsActivity.RESULT_EXTRA_KEY, unknown));
		AlertDialog dialog = shownDialog();
		assertEquals(activity.getString(R.string.dialog_no_connection), message(dialog));
		// The activity stays open while the dialog shows, and closes only when its button is
		// pressed.
		assertFalse(activity.isFinishing());
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		// A failed load adds nothing to the history.
		assertTrue(Repository.getInstance().getAllHistory(activity).isEmpty());
	}

	@Test
	public void favouriteIsSavedListedOpenedOfflineAndRemoved() {
		DetailsActivity online = details("Pescador");
		tap(online, R.id.details_add);
		// The button's label switches to remove once the listing is a favourite.
		assertEquals(online.getString(R.string.details_remove), text(online, R.id.details_add));
		// freshRepository drops the singleton, so the favourite is read back from its file, which
		// proves it was written.
		List<Detail> saved = freshRepository().getAllFavorites(app());
		assertEquals(1, saved.size());
		assertEquals(PESCADOR, saved.get(0).getName());

		FavoriteActivity favourites = launch(FavoriteActivity.class);
		ListView list = (ListView) favourites.findViewById(R.id.results_list);
		assertEquals(1, list.getAdapter().getCount());
		// The server is stopped before the saved favourite is opened: the page is built from the
		// stored Detail, the web view stays hidden and loads nothing, and the button still offers
		// removal.
		server.stop();
		list.performItemClick(null, 0, 0);
		DetailsActivity offline = follow(favourites, DetailsActivity.class);
		assertNull(shownDialog());
		assertEquals(PESCADOR, text(offline, R.id.details_name));
		assertEquals("Marisqueiras", text(offline, R.id.details_category));
		assertEquals(View.GONE, offline.findViewById(R.id.webview).getVisibility());
		assertNull(shadowOf((WebView) offline.findViewById(R.id.webview)).getLastLoadedUrl());
		assertEquals(offline.getString(R.string.details_remove), text(offline, R.id.details_add));

		tap(offline, R.id.details_add);
		assertEquals(offline.getString(R.string.details_add), text(offline, R.id.details_add));
		// Removal reaches the file too, not only the in-memory list.
		assertTrue(freshRepository().getAllFavorites(app()).isEmpty());
	}

	@Test
	public void historyListsAViewedPageAndOpensItOffline() {
		details("Pescador");
		HistoryActivity history = launch(HistoryActivity.class);
		ListView list = (ListView) history.findViewById(R.id.results_list);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(PESCADOR, ((Detail) list.getAdapter().getItem(0)).getName());
		// Gives the stored entry a distance; the offline page must still hide the distance view,
		// so a stored figure is never shown.
		ReflectionHelpers.setField(list.getAdapter().getItem(0), "distance", "0,5");
		list.performItemClick(null, 0, 0);
		DetailsActivity offline = follow(history, DetailsActivity.class);
		assertEquals(PESCADOR, text(offline, R.id.details_name));
		assertEquals(View.GONE, offline.findViewById(R.id.webview).getVisibility());
		assertEquals(View.GONE, offline.findViewById(R.id.details_distance).getVisibility());

		// Home goes back to the tab the page was opened from.
		offline.onOptionsItemSelected(menuItem(android.R.id.home));
		// started fails unless the history screen is what home started.
		started(offline, HistoryActivity.class);
	}

	@Test
	public void emptyFavouritesAndHistoryWarnInsteadOfOpening() {
		SearchActivity search = launch(SearchActivity.class);
		// With no favourites, the navigation entry shows a warning and starts no activity.
		search.onNavigationItemSelected(NavigationActivity.FAVORITES, 0);
		StartApp.settle();
		assertEquals(search.getString(R.string.dialog_warning_missing_favorites), message(shownDialog()));
		assertNull(shadowOf(search).getNextStartedActivity());
		// Closes the first warning so that shownDialog then finds the history one.
		click(shownDialog(), DialogInterface.BUTTON_POSITIVE);
		search.onNavigationItemSelected(NavigationActivity.HISTORY, 0);
		StartApp.settle();
		assertEquals(search.getString(R.string.dialog_warning_missing_history), message(shownDialog()));
		assertNull(shadowOf(search).getNextStartedActivity());
	}

	@Test
	public void ratingIsSentAndAFailureIsToldToTheUser() throws Exception {
		DetailsActivity activity = details("Pescador");
		tap(activity, R.id.details_rate);
		AlertDialog rate = shownDialog();
		// Index 4 is the "5" item, and the dialog sends index plus one.
		rate.getListView().performItemClick(null, 4, 0);
		click(rate, DialogInterface.BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.dialog_rate_success), toast());
		// 10 ratings averaging 4.2 plus one 5.
		assertEquals("4,3", PAClient.getDetails(activity, "pt", "pa", "1001", 0, 0).getRate());

		// With the server stopped, sending the preselected rating fails and the failure toast is
		// shown.
		server.stop();
		tap(activity, R.id.details_rate);
		click(shownDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.dialog_rate_fail), toast());
	}

	@Test
	public void detailsActionsSaveShareMailAndOpenLinks() {
		DetailsActivity activity = details("Pescador");
		tap(activity, R.id.details_save);
		List<ContentProviderOperation> ops = shadowOf(activity.getContentResolver())
				.getContentProviderOperations(ContactsContract.AUTHORITY);
		// Five operations make up the contact. Operations 1 and 2 refer back to the raw contact
		// that the first one inserts, so resolving them against a first result of raw contact 7
		// must give RAW_CONTACT_ID 7.
		assertEquals(5, ops.size());
		ContentProviderResult[] rawContact = { new ContentProviderResult(Uri.parse("content://contacts/raw/7")) };
		ContentValues name = ops.get(1).resolveValueBackReferences(rawContact, 1);
		assertEquals(PESCADOR, name.getAsString(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
		assertEquals(7L, (long) name.getAsLong(ContactsContract.Data.RAW_CONTACT_ID));
		ContentValues phone = ops.get(2).resolveValueBackReferences(rawContact, 1);
		assertEquals("213000001", phone.getAsString(ContactsContract.CommonDataKinds.Phone.NUMBER));
		assertEquals(activity.getString(R.string.toast_save), toast());

		tap(activity, R.id.details_share);
		Intent share = chosen(activity);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The shared text starts with the name and then the category, each on its own line.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(PESCADOR + "\nMarisqueiras\n"));

		tap(activity, R.id.details_email);
		Intent mail = chosen(activity);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The mail intent is addressed to the listing's e-mail.
		assertEquals("reservas@opescador.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		tap(activity, R.id.details_website);
		Intent web = next(activity);
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.opescador.example", web.getDataString());

		tap(activity, R.id.details_video);
		Intent video = next(activity);
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		assertEquals("http://www.youtube.com/watch?v=pescador01", video.getDataString());

		tap(activity, R.id.details_smstocall);
		Intent sms = next(activity);
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		// The SMS intent takes its number and message body from the listing's SMS fields.
		assertEquals("sms:3838", sms.getDataString());
		assertEquals("PESCADOR MESA", sms.getStringExtra("sms_body"));
	}

	@Test
	public void callsAskFirstForClickToCallAndEveryChosenNumber() {
		DetailsActivity activity = details("Pescador");
		tap(activity, R.id.details_clicktocall);
		// Click-to-call asks about the main telephone, the first number in the list.
		assertCallDialog(activity, "213000001");
		TriggerSpinner numbers = (TriggerSpinner) activity.findViewById(R.id.details_number);
		// setSelection is how the spinner's list reports a pick, so TriggerSpinner passes position
		// 2, the third number, on to its listener.
		numbers.setSelection(2);
		StartApp.settle();
		assertCallDialog(activity, "912000001");
		// Picking the same item again still asks; a plain Spinner does not report an unchanged
		// selection.
		numbers.setSelection(2);
		StartApp.settle();
		assertCallDialog(activity, "912000001");
	}

	@Test
	public void moreListsServerOptionsBeforeSettings() {
		MoreActivity more = launch(MoreActivity.class);
		ListView list = (ListView) more.findViewById(R.id.more_list);
		Adapter options = list.getAdapter();
		// Three options come from the server, and the local settings entry is added last.
		assertEquals(4, options.getCount());
		assertEquals("Sobre", options.getItem(0).toString());
		assertEquals("Termos de utilização", options.getItem(2).toString());
		assertEquals(more.getString(R.string.more_definitions), options.getItem(3).toString());
		assertNull(shownDialog());
		// Position 3 opens the app's settings, while position 0 opens the server option's link
		// with ACTION_VIEW.
		list.performItemClick(null, 3, 3);
		started(more, SettingsActivity.class);
		list.performItemClick(null, 0, 0);
		Intent link = next(more);
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://127.0.0.1:8089/promo/about", link.getDataString());
	}

	@Test
	public void moreOptionsAreAddedOnceWhenTheScreenComesBackWhileLoading() {
		List<Runnable> queued = new ArrayList<Runnable>();
		// AsyncTasks are queued instead of run, so the options load is still pending while the
		// screen pauses and resumes.
		ShadowPausedAsyncTask.overrideExecutor(queued::add);
		ActivityController<MoreActivity> more = Robolectric.buildActivity(MoreActivity.class).setup();
		// Coming back while loading must not start a second load that adds the options again.
		more.pause().resume();
		for (Runnable task : queued) {
			task.run();
		}
		// Runs the queued work, then settles so that the tasks' results reach the screen.
		StartApp.settle();
		// Four items means the options were added once; a second pass would leave more.
		assertEquals(4, ((ListView) more.get().findViewById(R.id.more_list)).getAdapter().getCount());
	}

	@Test
	public void moreOfflineWarns() {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Every network is marked disconnected before the screen starts, so it sees no connection
		// on creation.
		for (NetworkInfo network : cm.getAllNetworkInfo()) {
			shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		}
		MoreActivity more = launch(MoreActivity.class);
		assertEquals(more.getString(R.string.dialog_no_connection_more), message(shownDialog()));
	}

	private static PreferenceFragment settingsFragment(SettingsActivity settings) {
		return (PreferenceFragment) settings.getSupportFragmentManager().findFragmentById(R.id.settings_content);
	}

	@Test
	public void settingsCountAndClearFavouritesAndHistory() {
		tap(details("Pescador"), R.id.details_add);
		PreferenceFragment fragment = settingsFragment(launch(SettingsActivity.class));
		Preference favourites = fragment.findPreference(R.id.preferences_favorites);
		Preference history = fragment.findPreference(R.id.preferences_history);
		assertEquals("1 favoritos", favourites.getSummary().toString());
		assertEquals("1 entradas no histórico", history.getSummary().toString());
		// Positions 1 and 2 clear the favourites and the history, and the summaries update at
		// once.
		fragment.getListView().performItemClick(null, 1, 1);
		fragment.getListView().performItemClick(null, 2, 2);
		assertEquals("0 favoritos", favourites.getSummary().toString());
		assertEquals("0 entradas no histórico", history.getSummary().toString());
		// As on a rotation: the system builds the screen again with its fragment.
		SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().recreate().get();
		assertEquals("0 favoritos", settingsFragment(again).findPreference(R.id.preferences_favorites).getSummary().toString());
		// Reloads from the files to prove the clearing reached them.
		freshRepository();
		assertTrue(Repository.getInstance().getAllFavorites(app()).isEmpty());
		assertTrue(Repository.getInstance().getAllHistory(app()).isEmpty());
	}

	@Test
	public void changingLanguageReloadsListsInThatLanguage() {
		launch(SearchActivity.class);
		Repository repo = Repository.getInstance();
		assertNotNull(repo.getGridAdapter());
		assertEquals("Restaurantes", repo.getCategoriesAdapter().getCategories().get(0).getName());
		SettingsActivity settings = launch(SettingsActivity.class);
		// Position 0 is the language preference, and item 1 in its dialog chooses English.
		settingsFragment(settings).getListView().performItemClick(null, 0, 0);
		StartApp.settle();
		shownDialog().getListView().performItemClick(null, 1, 1);
		StartApp.settle();
		assertEquals("en", repo.getLanguage());
		assertTrue(repo.hasLanguageChanged());
		// The change drops the grid adapter and the More options so they are fetched again, while
		// categories and provinces are already reloaded in English.
		assertNull(repo.getGridAdapter());
		assertNull(repo.getMoreOptions());
		assertEquals("Restaurants", repo.getCategoriesAdapter().getCategories().get(0).getName());
		assertEquals("Lisbon", repo.getProvinces().get(0).getName());
		// Settings restarts itself to show the new language.
		started(settings, SettingsActivity.class);
		assertEquals(1, shownTexts(launch(SearchActivity.class), "Advanced search").size());

		settingsFragment(launch(SettingsActivity.class)).getListView().performItemClick(null, 0, 0);
		StartApp.settle();
		// Item 0 switches back to Portuguese, and the search screen's labels follow.
		shownDialog().getListView().performItemClick(null, 0, 0);
		StartApp.settle();
		assertEquals(1, shownTexts(launch(SearchActivity.class), "Pesquisa avançada").size());
	}

	@Test
	public void actionBarListOpensCategoriesAndMore() {
		SearchActivity search = launch(SearchActivity.class);
		// Navigation entries start their screens directly, with no dialog in between.
		search.onNavigationItemSelected(NavigationActivity.CATEGORIES, 0);
		started(search, CategoriesActivity.class);
		search.onNavigationItemSelected(NavigationActivity.MORE, 0);
		started(search, MoreActivity.class);
	}
}
