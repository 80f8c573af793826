/*
 * Runs PAClient calls against a local JDK HttpServer whose status and body each test sets with
 * answer(). The server starts before each test and stops after it. The handler reads status and
 * body only when a request arrives, so answer() must come before the client call it serves. The
 * cases cover error replies, banner selection, display flags and the rating reply.
 */
package pt.drabevik.android.paginasamarelas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pt.drabevik.android.paginasamarelas.common.PAClient;
import pt.drabevik.android.paginasamarelas.domain.ShowParams;

/**
 * PAClient against a server that gives exactly the answer each case needs.
 */
@RunWith(RobolectricTestRunner.class)
public class PAClientTest {
	private HttpServer server;
	private int status;
	private String body;
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void startServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
		server.createContext("/", exchange -> {
			// The content length is the byte count of the UTF-8 encoding, not the character count.
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
	}

	@After
	public void stopServer() {
		// Stops with no delay so that the next test can bind the same port again.
		server.stop(0);
	}

	private void answer(int status, String body) {
		this.status = status;
		this.body = body;
	}

	@Test
	public void anAnswerOtherThan200IsAnIOExceptionWithTheBody() throws Exception {
		answer(500, "database\nunavailable");
		try {
			PAClient.getCategories(context, "pt", "pa");
			fail();
		} catch (IOException e) {
			// A non-200 status becomes an IOException. Its message is the body with the line break
			// removed: "database\nunavailable" gives "databaseunavailable".
			assertEquals("databaseunavailable", e.getMessage());
		}
	}

	@Test
	public void bannerIsTheFirstOfTheArrayAndNullWhenEmpty() throws Exception {
		answer(200, "{\"d\":[{\"url\":\"http://x/1.png\",\"link\":\"http://x/1\"},{\"url\":\"http://x/2.png\"}]}");
		assertEquals("http://x/1", PAClient.getBanner(context, "pt", "pa", "", "", "", "", "").getLink());
		answer(200, "{\"d\":[]}");
		// An empty "d" array yields null instead of a banner.
		assertNull(PAClient.getBanner(context, "pt", "pa", "", "", "", "", ""));
	}

	@Test
	public void showParamsShowWhatIsOneAndKeepDefaultsForMissingFlags() throws Exception {
		// SHOW_FAM_TIT "1" turns on family display and SHOW_LOC "0" turns off location. The
		// unknown "OTHER" id is ignored, and the absent titles flag keeps its default of false.
		answer(200, "{\"d\":[{\"id\":\"SHOW_FAM_TIT\",\"name\":\"1\"},{\"id\":\"SHOW_LOC\",\"name\":\"0\"},"
				+ "{\"id\":\"OTHER\",\"name\":\"1\"}]}");
		ShowParams params = PAClient.getShowParams(context, "pt", "pa");
		assertTrue(params.isShowFamily());
		assertFalse(params.isShowLocation());
		assertFalse(params.isShowTitles());
	}

	@Test
	public void ratingIsAcceptedOnlyWhenTheServerSaysOK() throws Exception {
		answer(200, "{\"d\":\"OK\"}");
		// Only the exact string "OK" is success. Lowercase "ok" returns false, not an exception.
		assertTrue(PAClient.insertRating(context, "pt", "pa", "1001", "501000011", 5));
		answer(200, "{\"d\":\"ok\"}");
		assertFalse(PAClient.insertRating(context, "pt", "pa", "1001", "501000011", 5));
	}
}
