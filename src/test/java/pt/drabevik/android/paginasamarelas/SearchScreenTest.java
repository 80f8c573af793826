/*
 * Launches the search screen via AppTestBase and checks it: search selected in the action bar,
 * five popular categories with restaurants first, a shown banner tagged with a loopback promo
 * address, and no dialog.
 */
package pt.drabevik.android.paginasamarelas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;

public class SearchScreenTest extends AppTestBase {

	@Test
	public void showsTabsPopularCategoriesAndBanner() {
		SearchActivity activity = launch(SearchActivity.class);
		assertEquals(NavigationActivity.SEARCH, activity.getSupportActionBar().getSelectedNavigationIndex());
		GridView grid = (GridView) activity.findViewById(R.id.search_mostpopular);
		assertEquals(5, grid.getAdapter().getCount());
		// getChildAt reads laid-out views, not the adapter, so the grid must already be laid out
		// when launch returns.
		assertEquals("RESTAURANTES", ((TextView) grid.getChildAt(0).findViewById(R.id.mostpopular_text)).getText().toString());
		View banner = activity.findViewById(R.id.ad_view);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals("http://127.0.0.1:8089/promo/5", banner.getTag());
		assertNull(shownDialog());
	}
}
