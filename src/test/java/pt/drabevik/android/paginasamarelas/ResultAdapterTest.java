/*
 * Tests the rows ResultAdapter builds for results: the trailing "more" row, the distance text and
 * the rating stars. The adapter sits on a fully set-up FavoriteActivity, and the Repository
 * singleton is reset first so that a theme change from another test does not carry over. row()
 * replaces the data with one result and builds position 0 with no recycled view. distance() and
 * stars() then read that row's views.
 */
package pt.drabevik.android.paginasamarelas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import pt.drabevik.android.paginasamarelas.adapter.ResultAdapter;
import pt.drabevik.android.paginasamarelas.common.Repository;
import pt.drabevik.android.paginasamarelas.domain.Result;

@RunWith(RobolectricTestRunner.class)
public class ResultAdapterTest {
	private ResultAdapter adapter;

	@Before
	public void setUp() {
		// Resetting before the activity is built means the theme starts from a new Repository.
		ReflectionHelpers.setStaticField(Repository.class, "mInstance", null);
		adapter = new ResultAdapter(Robolectric.buildActivity(FavoriteActivity.class).setup().get());
	}

	private static Result result(String distance, String rating) {
		return new Gson().fromJson("{\"id\":\"1\",\"name\":\"A\",\"distance\":\"" + distance + "\",\"rating\":\"" + rating
				+ "\"}", Result.class);
	}

	private View row(Result result) {
		adapter.setResults(new Result[] { result });
		return adapter.getView(0, null, null);
	}

	private String distance(String value) {
		TextView view = (TextView) row(result(value, "")).findViewById(R.id.results_distance);
		// Null stands for a hidden distance view.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	private int stars(String rating) {
		View row = row(result("", rating));
		// A visible "no rating" view counts as zero stars. Otherwise the result is the drawable
		// resource the stars image was created from.
		if (row.findViewById(R.id.results_norating).getVisibility() == View.VISIBLE) {
			return 0;
		}
		return shadowOf(((ImageView) row.findViewById(R.id.results_rate)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void theMoreRowFollowsTheResultsWhileMoreAreExpected() {
		// With no results the only row is the "more" row.
		assertEquals(1, adapter.getCount());
		adapter.setResults(new Result[] { result("", ""), result("", "") });
		// Two results plus the "more" row make 3. The extra row has no item and id -1, and
		// setShowMore(false) removes it.
		assertEquals(3, adapter.getCount());
		assertEquals(ResultAdapter.MORE_TYPE, adapter.getItemViewType(2));
		assertNull(adapter.getItem(2));
		assertEquals(-1, adapter.getItemId(2));
		adapter.setShowMore(false);
		assertEquals(2, adapter.getCount());
	}

	@Test
	public void distancesShowTwoDecimalsAndHideWithoutAComma() {
		// "3,456" shows as "3.45 km", so digits beyond two decimals are cut, not rounded. "12",
		// "0,5" and the empty string all hide the view.
		assertEquals("0 km", distance("0"));
		assertEquals("3.45 km", distance("3,456"));
		assertNull(distance("12"));
		assertNull(distance("0,5"));
		assertNull(distance(""));
	}

	@Test
	public void starsRoundToTheNearestHalfInTheThemesColour() {
		// Ratings go to the nearest half with ties upward: 1.2 to 1, 1.25 to 1.5, 3.7 to 3.5, 3.75
		// to 4, 4.75 to 5. Values under 1 and empty ratings show no stars.
		assertEquals(0, stars("0,9"));
		assertEquals(0, stars(""));
		assertEquals(R.drawable.estrelas_amar_1, stars("1,2"));
		assertEquals(R.drawable.estrelas_amar_15, stars("1,25"));
		assertEquals(R.drawable.estrelas_amar_35, stars("3,7"));
		assertEquals(R.drawable.estrelas_amar_4, stars("3,75"));
		assertEquals(R.drawable.estrelas_amar_5, stars("4,75"));
		// The theme is read from the singleton when the row is built, so the blue theme switches
		// to the estrelas_ drawables.
		Repository.getInstance().setTheme(R.style.PaginasAmarelas_Theme_Blue);
		assertEquals(R.drawable.estrelas_45, stars("4,5"));
	}
}
