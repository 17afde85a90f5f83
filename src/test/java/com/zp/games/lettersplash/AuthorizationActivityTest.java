/*
 * Robolectric tests drive AuthorizationActivity's PIN sign-in and HttpRequest's portal login
 * against one local HTTP server, started once for the class. System properties point the twitter4j
 * OAuth URLs and the game portal at that server. The open helper fetches the authorize page
 * itself, reads the seven-digit PIN, fires onPageFinished and types the PIN. All tests share the
 * static server and portal URL, so the error test restarts the server on the same port and
 * restores the portal property in finally blocks.
 */
package com.zp.games.lettersplash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import com.sun.net.httpserver.HttpServer;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stubs.StandIn;

@RunWith(RobolectricTestRunner.class)
public class AuthorizationActivityTest {
	/**
	 * Shared by every test; the error test replaces it when it restarts the server.
	 */
	private static HttpServer server;
	/**
	 * Kept so a test that points the portal elsewhere can put the real address back.
	 */
	private static String portal;

	@BeforeClass
	public static void startStandIn() throws Exception {
		// Port 0 lets the system pick a free port, which is read back on the next line.
		server = StandIn.start(0);
		String site = "http://127.0.0.1:" + server.getAddress().getPort();
		System.setProperty("twitter4j.oauth.requestTokenURL", site + "/oauth/request_token");
		System.setProperty("twitter4j.oauth.authorizationURL", site + "/oauth/authorize");
		System.setProperty("twitter4j.oauth.accessTokenURL", site + "/oauth/access_token");
		System.setProperty("lettersplash.portal", portal = site + "/lettersplash/index.php");
	}

	@AfterClass
	public static void stopStandIn() {
		server.stop(0);
	}

	/**
	 * Polls every 10 ms and idles the main looper between checks, so work posted from background
	 * threads (toasts, finish) runs; fails after 10 s.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	// opens the screen, plays the authorization page for the player and types the PIN it shows, or none
	private static AuthorizationActivity open(String player, boolean typePin) throws Exception {
		AuthorizationActivity screen = Robolectric.buildActivity(AuthorizationActivity.class).setup().get();
		WebView web = screen.findViewById(R.id.web);
		// Later steps call the screen's WebViewClient directly, so wait until it is installed.
		waitFor(() -> shadowOf(web).getWebViewClient() != null);
		assertEquals(View.GONE, screen.findViewById(R.id.auth).getVisibility());
		// Robolectric's WebView renders nothing, so the test fetches the last loaded authorize URL
		// itself, adding screen_name, which the local server needs to issue a PIN.
		URL page = new URL(shadowOf(web).getLastLoadedUrl() + "&screen_name=" + player);
		// The local server's PIN is 1000000 plus a value below 9000000, so it always has seven
		// digits.
		Matcher pin = Pattern.compile("\\d{7}").matcher(new String(page.openStream().readAllBytes()));
		// Pretends the authorize page finished loading, which should reveal the PIN box and show
		// the toast checked below.
		shadowOf(web).getWebViewClient().onPageFinished(web, "https://api.twitter.com/oauth/authorize");
		// With typePin false the PIN stays empty, so the access-token request gets a 401.
		if (typePin && pin.find())
			((EditText) screen.findViewById(R.id.pin)).setText(pin.group());
		return screen;
	}

	@Test
	public void signsInTwoPlayersOneAfterTheOther() throws Exception {
		String first = null;
		for (String player : new String[] { "alice", "bob" }) {
			AuthorizationActivity screen = open(player, true);
			assertEquals(View.VISIBLE, screen.findViewById(R.id.pin).getVisibility());
			assertEquals("Enter Your Pin On TextBox Below", ShadowToast.getTextOfLatestToast());
			screen.findViewById(R.id.auth).performClick();
			waitFor(screen::isFinishing);

			SharedPreferences prefs = screen.getSharedPreferences("TWITTER", 0);
			assertEquals(player, prefs.getString("user_name", null));
			// The old value of first is read before the assignment, so each player's token must
			// differ from the previous one; on the first pass it only has to be non-null.
			assertNotEquals(first, first = prefs.getString("twtoken", null));
			assertEquals(1, shadowOf(screen).getResultCode());
			assertEquals("{\"id\":" + StandIn.players.get(player).get("id") + ",\"username\":\"" + player + "\"}",
					shadowOf(screen).getResultIntent().getStringExtra("response"));
		}
	}

	@Test
	public void errorsAreShownAndTheScreenGoesOn() throws Exception {
		int port = server.getAddress().getPort();
		// With the server down the request-token fetch fails; a toast must appear and the progress
		// dialog must be gone.
		server.stop(0); // request token unreachable
		try {
			Robolectric.buildActivity(AuthorizationActivity.class).setup();
			waitFor(() -> ShadowToast.shownToastCount() > 0);
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		} finally {
			// Same port, because the system properties already hold it.
			server = StandIn.start(port);
		}

		AuthorizationActivity screen = open("carol", false);
		screen.findViewById(R.id.auth).performClick();
		waitFor(screen::isFinishing);
		// The empty PIN's 401 reaches the toast, and the screen restarts itself.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("401"));
		Intent restart = shadowOf(screen).getNextStartedActivity();
		assertEquals(AuthorizationActivity.class.getName(), restart.getComponent().getClassName());
		assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0); // the caller still gets the result

		// Nothing listens on loopback port 1, so the portal call fails.
		System.setProperty("lettersplash.portal", "http://127.0.0.1:1/"); // portal stopped
		try {
			AuthorizationActivity next = open("carol", true);
			next.findViewById(R.id.auth).performClick();
			waitFor(() -> "Connection Error".equals(ShadowToast.getTextOfLatestToast()));
			// A portal failure keeps the screen open instead of finishing it.
			assertFalse(next.isFinishing());
		} finally {
			System.setProperty("lettersplash.portal", portal);
		}
	}

	@Test
	public void loginPostsThePlayerToThePortal() throws Exception {
		LinkedBlockingQueue<String> answers = new LinkedBlockingQueue<>();
		// The answer arrives on a callback, handed over through the queue; poll gives null after
		// 10 s, which fails the assertion.
		HttpRequest.getInstance().login("dave", "fb1", "tw1", "secret1", "", answers::add);
		String answer = answers.poll(10, TimeUnit.SECONDS);
		Map<String, String> posted = StandIn.players.get("dave");
		assertEquals("{\"id\":" + posted.get("id") + ",\"username\":\"dave\"}", answer);
		// The portal stores the posted fields under fbtoken, twtoken and twsecret.
		assertEquals("fb1 tw1 secret1", posted.get("fbtoken") + " " + posted.get("twtoken") + " " + posted.get("twsecret"));
	}
}
