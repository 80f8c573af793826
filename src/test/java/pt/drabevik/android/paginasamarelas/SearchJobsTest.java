/*
 * Drives the app's search screens end to end with the helpers inherited from AppTestBase. Each
 * test acts through views, dialogs and menu items, then checks the next started intent. It often
 * launches the target activity with that intent to inspect what it shows. StartApp.settle() runs
 * after actions whose results arrive later, before anything is asserted. The expected names and
 * ids are the listings and categories this setup serves, so changing that data changes these
 * expectations.
 */
package pt.drabevik.android.paginasamarelas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.AdapterView;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import launcher.StartApp;
import pt.drabevik.android.paginasamarelas.common.Repository;
import pt.drabevik.android.paginasamarelas.domain.GenericBOItem;
import pt.drabevik.android.paginasamarelas.domain.Result;

public class SearchJobsTest extends AppTestBase {

	@Test
	public void locationOffOffersSettingsAndBannerOpensItsLink() {
		// Both providers are turned off and the allowed-providers setting is emptied, so location
		// reads as off whichever way it is checked.
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "");
		SearchActivity activity = launch(SearchActivity.class);
		AlertDialog dialog = shownDialog();
		assertEquals(activity.getString(R.string.dialog_location), message(dialog));
		// The positive button must open the system location settings and close the dialog.
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		assertFalse(dialog.isShowing());

		// The banner view opens its link in an ACTION_VIEW intent with the address the banner
		// reply holds.
		activity.findViewById(R.id.ad_view).performClick();
		Intent banner = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, banner.getAction());
		assertEquals("http://127.0.0.1:8089/promo/5", banner.getDataString());
	}

	@Test
	public void offlineShowsNoConnectionOnceAndBlocksSearch() {
		// Every network the connectivity service knows of is marked disconnected.
		for (NetworkInfo network : ((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
			shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		}
		SearchActivity activity = launch(SearchActivity.class);
		AlertDialog dialog = shownDialog();
		assertEquals(activity.getString(R.string.dialog_no_connection), message(dialog));
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		// Even with search text, the offline state blocks the search with its own dialog and
		// starts nothing.
		type(activity, "hotel");
		button(activity, R.string.search_find).performClick();
		assertEquals(activity.getString(R.string.dialog_no_connection_search), message(shownDialog()));
		assertNull(shadowOf(activity).getNextStartedActivity());
		shownDialog().dismiss();
		// A second launch must stay silent, so the "told once" state lives outside the activity
		// instance.
		launch(SearchActivity.class);
		assertNull("the outage was already told", shownDialog());
	}

	@Test
	public void simpleSearchListsPagesAndLoadsMore() {
		SearchActivity activity = launch(SearchActivity.class);
		// An empty field only warns and starts nothing.
		button(activity, R.string.search_find).performClick();
		assertEquals(activity.getString(R.string.dialog_warning_missing_search), message(shownDialog()));
		assertNull(shadowOf(activity).getNextStartedActivity());
		click(shownDialog(), DialogInterface.BUTTON_POSITIVE);

		type(activity, "e");
		((EditText) activity.findViewById(R.id.search_edittext)).onEditorAction(EditorInfo.IME_ACTION_GO);
		Intent intent = started(activity, ResultsActivity.class);
		assertEquals(0, intent.getIntExtra(ResultsActivity.EXTRA_KEY_TYPE, -1));
		assertEquals("e", intent.getStringExtra(ResultsActivity.EXTRA_KEY_SEARCH));
		ResultsActivity results = launch(ResultsActivity.class, intent);
		ListView list = (ListView) results.findViewById(R.id.results_list);
		assertEquals(View.VISIBLE, list.getVisibility());
		// Ten results plus the "more" row, which is view type 1 at index 10.
		assertEquals(11, list.getAdapter().getCount());
		assertEquals(1, list.getAdapter().getItemViewType(10));
		assertEquals("Restaurante O Pescador", ((TextView) list.getChildAt(0).findViewById(R.id.result_title)).getText().toString());

		// Clicking the "more" row (position 10, id -1) appends the next page. The test then
		// expects between 11 and 19 names with no duplicates. The first name is unchanged. The
		// count equals the number of names, so no "more" row remains.
		list.performItemClick(null, 10, -1);
		StartApp.settle();
		List<String> names = names(list);
		assertEquals(list.getAdapter().getCount(), names.size());
		assertTrue(names.size() > 10 && names.size() < 20);
		assertEquals("the first page stays", "Restaurante O Pescador", names.get(0));
		assertEquals(names.size(), new HashSet<String>(names).size());
	}

	@Test
	public void whiteTabRestartsBlueAndSearchesPeople() {
		SearchActivity yellow = launch(SearchActivity.class);
		((TabHost) yellow.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		assertEquals(R.style.PaginasAmarelas_Theme_Blue, Repository.getInstance().getTheme());
		assertTrue(yellow.isFinishing());
		SearchActivity white = follow(yellow, SearchActivity.class);
		assertFalse(white.isFinishing());
		// The restarted activity must not restart again. It must open on tab 1 with the
		// most-popular section gone.
		assertNull("no second restart", shadowOf(white).getNextStartedActivity());
		assertEquals(1, ((TabHost) white.findViewById(android.R.id.tabhost)).getCurrentTab());
		assertEquals(View.GONE, white.findViewById(R.id.search_layout_mostpopular).getVisibility());

		type(white, "Costa");
		button(white, R.string.search_find).performClick();
		ResultsActivity results = follow(white, ResultsActivity.class);
		// On the people tab the search for "Costa" yields only "Rui Costa".
		assertEquals(Arrays.asList("Rui Costa"), names((ListView) results.findViewById(R.id.results_list)));
	}

	@Test
	public void popularCategoryOpensItsListings() {
		SearchActivity activity = launch(SearchActivity.class);
		GridView grid = (GridView) activity.findViewById(R.id.search_mostpopular);
		// The first popular category opens results of type 1 for category 1, subcategory 101.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Intent intent = started(activity, ResultsActivity.class);
		assertEquals(1, intent.getIntExtra(ResultsActivity.EXTRA_KEY_TYPE, -1));
		assertEquals("1", intent.getStringExtra(ResultsActivity.EXTRA_KEY_CATEGORY));
		assertEquals("101", intent.getStringExtra(ResultsActivity.EXTRA_KEY_SUBCATEGORY));
		ResultsActivity results = launch(ResultsActivity.class, intent);
		assertEquals(Arrays.asList("Tasca do Bairro", "Restaurante Zé Manel"), names((ListView) results.findViewById(R.id.results_list)));
	}

	@Test
	public void categoriesBrowseFamiliesTitlesAndResults() {
		CategoriesActivity activity = launch(CategoriesActivity.class);
		assertNull(shownDialog());
		ListView list = (ListView) activity.findViewById(R.id.categories_list);
		// Top level lists five families. Clicking the first shows its three titles, and clicking
		// the second title searches category 1, subcategory 102.
		assertEquals(Arrays.asList("Restaurantes", "Saúde", "Alojamento", "Automóveis", "Serviços Jurídicos"), rows(list));

		list.performItemClick(list.getChildAt(0), 0, 0);
		StartApp.settle();
		assertEquals(Arrays.asList("Restaurantes Tradicionais", "Marisqueiras", "Pizzarias"), rows(list));
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent intent = started(activity, ResultsActivity.class);
		assertEquals("1", intent.getStringExtra(ResultsActivity.EXTRA_KEY_CATEGORY));
		assertEquals("102", intent.getStringExtra(ResultsActivity.EXTRA_KEY_SUBCATEGORY));

		// Back is consumed, returning true, and goes back to the families instead of finishing.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		StartApp.settle();
		assertEquals(5, rows(list).size());
		assertFalse(activity.isFinishing());

		// The icon on the second family row opens that family's results directly.
		list.getChildAt(1).findViewById(R.id.category_icon).performClick();
		ResultsActivity results = follow(activity, ResultsActivity.class);
		assertEquals(Arrays.asList("Farmácia Central", "Clínica São João", "Dentista Sorriso Feliz"),
				names((ListView) results.findViewById(R.id.results_list)));
	}

	@Test
	public void advancedSearchFillsSpinnersAndClears() {
		AdvancedSearchActivity activity = launch(AdvancedSearchActivity.class);
		// Each spinner's count includes its hint row at position 0: family 6, province 5, contact
		// type 4.
		AdapterView<?> family = spinner(activity, R.id.advanced_parent_category, 6, R.string.advanced_category_hint);
		AdapterView<?> province = spinner(activity, R.id.advanced_parent_location, 5, R.string.advanced_location_hint);
		spinner(activity, R.id.advanced_contact_type, 4, R.string.advanced_contact_hint);
		assertEquals(View.VISIBLE, family.getVisibility());
		AdapterView<?> title = (AdapterView<?>) activity.findViewById(R.id.advanced_child_category);
		assertEquals(View.VISIBLE, title.getVisibility());
		assertEquals(activity.getString(R.string.advanced_sub_hint), title.getSelectedItem().toString());

		// Province position 2 fills and enables the locality spinner, with ids 1301 and 1302 after
		// the hint.
		province.setSelection(2);
		StartApp.settle();
		AdapterView<?> locality = (AdapterView<?>) activity.findViewById(R.id.advanced_child_location);
		assertTrue(locality.isEnabled());
		assertEquals(Arrays.asList("1301", "1302"), Arrays.asList(((GenericBOItem) locality.getItemAtPosition(1)).getId(),
				((GenericBOItem) locality.getItemAtPosition(2)).getId()));

		// Family position 2 enables a title spinner of 4 rows. Picking "Farmácias" with province 1
		// searches subcategory 202.
		family.setSelection(2);
		StartApp.settle();
		assertTrue(title.isEnabled());
		assertEquals(4, title.getCount());
		assertEquals("Farmácias", ((GenericBOItem) title.getItemAtPosition(2)).getName());
		title.setSelection(2);
		province.setSelection(1);
		StartApp.settle();
		button(activity, R.string.search_find).performClick();
		Intent intent = started(activity, ResultsActivity.class);
		assertEquals("202", intent.getStringExtra(ResultsActivity.EXTRA_KEY_SUBCATEGORY));
		assertEquals(Arrays.asList("Farmácia Central"),
				names((ListView) launch(ResultsActivity.class, intent).findViewById(R.id.results_list)));

		// Clear puts every spinner back on its hint, disables both child spinners and empties the
		// text. A search after that warns again.
		type(activity, R.id.advanced_edittext_main, "x");
		button(activity, R.string.advanced_clear).performClick();
		assertEquals(0, family.getSelectedItemPosition());
		assertEquals(0, title.getSelectedItemPosition());
		assertFalse(title.isEnabled());
		assertEquals(0, province.getSelectedItemPosition());
		assertFalse(locality.isEnabled());
		assertEquals("", ((TextView) activity.findViewById(R.id.advanced_edittext_main)).getText().toString());
		button(activity, R.string.search_find).performClick();
		assertEquals(activity.getString(R.string.dialog_warning_missing_search), message(shownDialog()));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void advancedSearchByProvinceListsItsListings() {
		AdvancedSearchActivity activity = launch(AdvancedSearchActivity.class);
		((AdapterView<?>) activity.findViewById(R.id.advanced_parent_location)).setSelection(2);
		StartApp.settle();
		button(activity, R.string.search_find).performClick();
		Intent intent = started(activity, ResultsActivity.class);
		assertEquals(2, intent.getIntExtra(ResultsActivity.EXTRA_KEY_TYPE, -1));
		assertEquals("13", intent.getStringExtra(ResultsActivity.EXTRA_KEY_LOCATION));
		assertFalse(intent.hasExtra(ResultsActivity.EXTRA_KEY_CATEGORY));
		ResultsActivity results = launch(ResultsActivity.class, intent);
		assertEquals(Arrays.asList("Pizzaria Bella Napoli", "Clínica São João", "Stand Auto Gaia"),
				names((ListView) results.findViewById(R.id.results_list)));
	}

	@Test
	public void sortingByNameReordersResults() {
		ResultsActivity activity = search("e");
		ListView list = (ListView) activity.findViewById(R.id.results_list);
		// A second page is loaded first, so the test can show that sorting starts again from page
		// one.
		list.performItemClick(null, 10, -1);
		StartApp.settle();
		activity.onMenuItemSelected(0, menuItem(R.id.menu_sorting));
		AlertDialog dialog = shownDialog();
		assertEquals(0, dialog.getListView().getCheckedItemPosition());
		// Item 3 replaces the default order, item 0. The dialog closes and the first 10 results
		// come back in the new order.
		dialog.getListView().performItemClick(null, 3, 0);
		StartApp.settle();
		assertFalse(dialog.isShowing());
		assertEquals(3, activity.getCurrentOrder());
		List<String> names = names(list);
		assertEquals("the sorted list starts again at the first page", 10, names.size());
		assertEquals("Clínica São João", names.get(0));
		// The next page goes on in the chosen order.
		list.performItemClick(null, 10, -1);
		StartApp.settle();
		names = names(list);
		assertTrue(names.size() > 10);
		assertEquals(names.size(), new HashSet<String>(names).size());
		List<String> sorted = new ArrayList<String>(names);
		// The expected order is Portuguese collation at primary strength, which ignores accents
		// and case.
		Collator collator = Collator.getInstance(new Locale("pt"));
		collator.setStrength(Collator.PRIMARY);
		Collections.sort(sorted, collator);
		assertEquals(sorted, names);

		activity.onMenuItemSelected(0, menuItem(R.id.menu_sorting));
		// Reopening the dialog shows the chosen order still checked.
		assertEquals(3, shownDialog().getListView().getCheckedItemPosition());
	}

	@Test
	public void mapShowsLocatedResultsAndOpensDetails() {
		ResultsActivity activity = search("e");
		ListView list = (ListView) activity.findViewById(R.id.results_list);
		List<String> located = new ArrayList<String>();
		// Stops one short to skip the "more" row. A result counts as located when its latitude is
		// not empty.
		for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
			Result result = (Result) list.getAdapter().getItem(i);
			if (result.getLatitude().length() > 0) {
				located.add(result.getName());
			}
		}
		activity.onMenuItemSelected(0, menuItem(R.id.menu_map));
		ResultsMapActivity map = follow(activity, ResultsMapActivity.class);
		GoogleMap google = googleMap(map);
		List<String> titles = new ArrayList<String>();
		for (Marker marker : google.getMarkers()) {
			titles.add(marker.getTitle());
		}
		// Markers must match the located names, in the same order, with more than one and fewer
		// than ten of them.
		assertTrue(located.size() > 1 && located.size() < 10);
		assertEquals(located, titles);

		map.onMenuItemSelected(0, menuItem(R.id.menu_hybrid));
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, google.getMapType());
		map.onMenuItemSelected(0, menuItem(R.id.menu_satellite));
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, google.getMapType());
		map.onMenuItemSelected(0, menuItem(R.id.menu_normal));
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, google.getMapType());

		// A marker's info window opens the details of the result with that title, passed under
		// "DETAILS_RESULT". The list menu item closes the map.
		Marker second = google.getMarkers().get(1);
		map.onInfoWindowClick(second);
		Result detail = (Result) started(map, DetailsActivity.class).getSerializableExtra("DETAILS_RESULT");
		assertEquals(second.getTitle(), detail.getName());
		map.onMenuItemSelected(0, menuItem(R.id.menu_list));
		assertTrue(map.isFinishing());
	}

	@Test
	public void mapSkipsAResultWhoseCoordinatesAreNoNumbers() {
		ResultsActivity activity = search("e");
		Result first = (Result) ((ListView) activity.findViewById(R.id.results_list)).getAdapter().getItem(0);
		// Set after loading, so the map must drop this result without failing. The last marker
		// must still open its own result, so skipping does not shift markers against results.
		ReflectionHelpers.setField(first, "latitude", "n/d");
		activity.onMenuItemSelected(0, menuItem(R.id.menu_map));
		ResultsMapActivity map = follow(activity, ResultsMapActivity.class);
		List<Marker> markers = googleMap(map).getMarkers();
		Marker last = markers.get(markers.size() - 1);
		map.onInfoWindowClick(last);
		Result detail = (Result) started(map, DetailsActivity.class).getSerializableExtra("DETAILS_RESULT");
		assertEquals(last.getTitle(), detail.getName());
	}

	@Test
	public void mapWithoutLocatedResultsTellsSo() {
		// The single result has no coordinates, so the map menu gives the no-locations dialog and
		// starts nothing.
		ResultsActivity activity = search("Sorriso");
		assertEquals(1, names((ListView) activity.findViewById(R.id.results_list)).size());
		activity.onMenuItemSelected(0, menuItem(R.id.menu_map));
		assertEquals(activity.getString(R.string.dialog_location_nolocations), message(shownDialog()));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}


	/** The spinner, checked to hold count rows with the hint at 0. */
	private static AdapterView<?> spinner(Activity activity, int id, int count, int hint) {
		AdapterView<?> spinner = (AdapterView<?>) activity.findViewById(id);
		assertEquals(count, spinner.getCount());
		assertEquals(activity.getString(hint), ((GenericBOItem) spinner.getItemAtPosition(0)).getName());
		return spinner;
	}

	private static void type(Activity activity, String text) {
		type(activity, R.id.search_edittext, text);
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static View button(Activity activity, int label) {
		// Takes the first view whose text equals the label.
		return shownTexts(activity, activity.getString(label)).get(0);
	}

	/** The result names the list shows, without the "more" row. */
	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// View type 0 marks result rows. Any other type, such as the "more" row, is left out.
			if (list.getAdapter().getItemViewType(i) == 0) {
				names.add(((Result) list.getAdapter().getItem(i)).getName());
			}
		}
		return names;
	}

	/**
	 * Reads only the child views currently laid out, so it gives what the screen shows, not the
	 * adapter's full contents.
	 */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(((TextView) list.getChildAt(i).findViewById(R.id.category_name)).getText().toString());
		}
		return rows;
	}

}
