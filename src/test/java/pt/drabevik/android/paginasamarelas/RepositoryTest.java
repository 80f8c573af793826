/*
 * Checks that Repository stores favourites and history in app files and rebuilds them from those
 * files. reload() clears the static mInstance by reflection, so the next getInstance() creates a
 * new repository that must read both lists back. @Before does the same reset, so no test inherits
 * another test's in-memory lists. The tests cover ordering, the history cap, removal and files
 * that cannot be parsed.
 */
package pt.drabevik.android.paginasamarelas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.Gson;

import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import pt.drabevik.android.paginasamarelas.common.Repository;
import pt.drabevik.android.paginasamarelas.domain.Detail;

@RunWith(RobolectricTestRunner.class)
public class RepositoryTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void freshRepository() {
		reload();
	}

	/** As after a restart of the app: the lists come back from their files. */
	private static Repository reload() {
		// Cleared by its field name through reflection, so renaming the field breaks these tests.
		ReflectionHelpers.setStaticField(Repository.class, "mInstance", null);
		return Repository.getInstance();
	}

	private static Detail detail(String id) {
		// Two calls with the same id build separate objects. The contains() checks below pass only
		// if Detail equality compares content.
		return new Gson().fromJson("{\"id\":\"" + id + "\",\"name\":\"Listing " + id + "\"}", Detail.class);
	}

	@Test
	public void favouritesSurviveAReloadFromTheirFile() {
		Repository.getInstance().addFavorite(detail("1"), context);
		Repository.getInstance().addFavorite(detail("2"), context);
		ArrayList<Detail> favorites = reload().getAllFavorites(context);
		assertEquals(2, favorites.size());
		// The newest favourite comes first: "Listing 2" at index 0.
		assertEquals("Listing 2", favorites.get(0).getName());
		assertTrue(favorites.contains(detail("1")));

		Repository.getInstance().removeFavorite(detail("1"), context);
		// The removal must already be in the file, because it is checked on a fresh instance.
		assertFalse(reload().getAllFavorites(context).contains(detail("1")));
	}

	@Test
	public void historyKeepsTheTwentyNewestWithoutDuplicates() {
		Repository repository = Repository.getInstance();
		// After 25 additions only ids 25 down to 6 fit in the 20 slots. Adding 10 again moves it
		// to the front instead of duplicating it, giving 10, 25, 24 and onward, with 5 gone.
		for (int i = 1; i <= 25; i++) {
			repository.addHistory(detail(String.valueOf(i)), context);
		}
		repository.addHistory(detail("10"), context);
		ArrayList<Detail> history = reload().getAllHistory(context);
		assertEquals(20, history.size());
		assertEquals("10", history.get(0).getId());
		assertEquals("25", history.get(1).getId());
		assertFalse(history.contains(detail("5")));
		// lastIndexOf 0 proves that id 10 appears exactly once.
		assertEquals(0, history.lastIndexOf(detail("10")));
	}

	@Test
	public void unreadableFilesStartTheListsAgain() throws Exception {
		// Both files hold text that is not a list. The repository must start the lists empty
		// instead of failing.
		for (String file : new String[] { Repository.FAVORITES_FILE, Repository.HISTORY_FILE }) {
			FileOutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
			out.write("not a list".getBytes());
			out.close();
		}
		Repository.getInstance().addFavorite(detail("1"), context);
		Repository.getInstance().addHistory(detail("2"), context);
		// The single item read back shows that the bad content was replaced by a valid file.
		assertEquals("1", reload().getAllFavorites(context).get(0).getId());
		assertEquals("2", Repository.getInstance().getAllHistory(context).get(0).getId());
	}
}
