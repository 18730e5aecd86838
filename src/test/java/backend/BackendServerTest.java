/*
 * Checks the backend's HTTP rules against its seed data, which is reset before every test: Basic
 * authentication with a challenge, the check-in error codes and stamp counting, bonus and offer
 * claims, and sign-up. open builds a localhost connection with a hand-made Basic header and an
 * optional form body. call requires status 200 and parses the body as JSON, and scan, claim and
 * signUp wrap call for the demo account. The tests rely on the demo account's seeded cards, so
 * each one starts from the same state.
 */
package backend;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/** The backend stand-in's rules the app's jobs rest on, over HTTP, against the seed data. */
public class BackendServerTest {
	static final String DEMO = "demo@poteo.example", PASSWORD = "demo123";
	/**
	 * Position fragments for a scan form: from AT_CAFE, code K1001 is accepted; from AT_KAMPPI it
	 * is refused as too far, while the chain code W1003 is accepted.
	 */
	static final String AT_CAFE = "&lat=60.1669&lng=24.9530", AT_KAMPPI = "&lat=60.1690&lng=24.9321";

	@Before
	public void resetSeed() {
		// The reset is a Runnable kept in the system properties under poteo.backend.reset; if none
		// is stored there, run throws NullPointerException.
		BackendServer.start();
		((Runnable) System.getProperties().get("poteo.backend.reset")).run();
	}

	static HttpURLConnection open(String path, String user, String password, String form) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost/" + path).openConnection();
		if (user != null)
			c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(UTF_8)));
		// Writing a body makes the connection send a POST; with no form it stays a GET.
		if (form != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(form.getBytes(UTF_8));
		}
		return c;
	}

	static JSONObject call(String path, String user, String form) throws Exception {
		HttpURLConnection c = open(path, user, PASSWORD, form);
		assertEquals(200, c.getResponseCode());
		return new JSONObject(new String(c.getInputStream().readAllBytes(), UTF_8));
	}

	static JSONObject scan(String code, String position) throws Exception {
		return call("scan/", DEMO, "scan=" + code + position + "&accuracy=10&bssid=");
	}

	static JSONObject claim(int id, String type) throws Exception {
		return call("claim/index.php?couponid=" + id + "&type=" + type, DEMO, null);
	}

	static JSONObject signUp(String email) throws Exception {
		return call("signup/index.php", null, "username=" + URLEncoder.encode(email, UTF_8) + "&password=" + PASSWORD);
	}

	@Test
	public void challengesThenRefusesWrongCredentials() throws Exception {
		HttpURLConnection anonymous = open("", null, null, "");
		assertEquals(401, anonymous.getResponseCode());
		assertEquals("Basic realm=\"poteo\"", anonymous.getHeaderField("WWW-Authenticate"));
		assertEquals(401, open("", DEMO, "wrong", "").getResponseCode());

		// The app's client sends its credentials only when challenged
		DefaultHttpClient client = new DefaultHttpClient();
		client.getCredentialsProvider().setCredentials(new AuthScope(null, 80), new UsernamePasswordCredentials(DEMO, PASSWORD));
		HttpResponse response = client.execute(new HttpPost("http://localhost/"));
		assertEquals(200, response.getStatusLine().getStatusCode());
		JSONObject user = new JSONObject(EntityUtils.toString(response.getEntity())).getJSONObject("user");
		assertEquals(DEMO, user.getString("email"));
		// Server time goes out in a fixed UTC+1 zone
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		f.setTimeZone(TimeZone.getTimeZone("GMT+01:00"));
		assertEquals(System.currentTimeMillis(), f.parse(user.getString("timestamp")).getTime(), 5000);
	}

	@Test
	public void checkInErrorsAndStampCap() throws Exception {
		// Codes: 2 for an unknown code, 4 for a closed venue, 1 for too far, 3 for already checked
		// in. The accepted scan takes K1001's card to 10, so repeating it gets 3.
		assertEquals(2, scan("X9999", AT_CAFE).getInt("error"));
		assertEquals(4, scan("J1006", "&lat=60.1565&lng=24.9560").getInt("error"));
		assertEquals(1, scan("K1001", AT_KAMPPI).getInt("error"));
		assertEquals("10", scan("K1001", AT_CAFE).getJSONObject("bonus").getString("current"));
		assertEquals(3, scan("K1001", AT_CAFE).getInt("error"));

		// A chain venue stamps the chain's card, which is full already (5 of 5)
		JSONObject chainBonus = scan("W1003", AT_KAMPPI).getJSONObject("bonus");
		// Card 2 stays at 5, so a full card is not counted past its size.
		assertEquals(2, chainBonus.getInt("id"));
		assertEquals("5", chainBonus.getString("current"));
	}

	@Test
	public void claimNeedsFullCardAndRunsCouponTimer() throws Exception {
		// Error 6 refuses a card that is not full. One scan fills card 1, the claim then succeeds,
		// and a second claim gets 7.
		assertEquals(6, claim(1, "bonus").getInt("error"));
		scan("K1001", AT_CAFE);
		JSONObject bonus = claim(1, "bonus").getJSONObject("bonus");
		// expiresUnix must equal now plus couponTimer within 2 seconds, so the coupon's time
		// starts at the claim.
		assertEquals(System.currentTimeMillis() / 1000 + bonus.getInt("couponTimer"), bonus.getLong("expiresUnix"), 2);
		assertEquals(7, claim(1, "bonus").getInt("error"));

		assertTrue(claim(1, "offer").has("offer"));
		assertEquals(7, claim(1, "offer").getInt("error"));
	}

	@Test
	public void signUpRefusesBadAndTakenEmail() throws Exception {
		// 1 for a malformed address, 2 for one already registered, 0 on success; the new account
		// then passes Basic authentication straight away.
		assertEquals(1, signUp("not-an-address").getInt("error"));
		assertEquals(2, signUp(DEMO).getInt("error"));
		assertEquals(0, signUp("new@poteo.example").getInt("error"));
		assertEquals(200, open("", "new@poteo.example", PASSWORD, "").getResponseCode());
	}
}
