/*
 * Stand-in for the app's web backend, for tests and runs: an HTTP server on port 80 that answers
 * the app's calls (account data, check-in, claims, favourites, sign-up, profile, push archive and
 * the pages the app opens) from in-memory state loaded from stubs/backend/seed.json.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer {
	static final String SEED = "stubs/backend/seed.json";
	/** System property holding a Runnable that reloads the seed; its presence also marks the server as started. */
	static final String RESET = "poteo.backend.reset";
	static final int PORT = 80;
	static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}");
	static final Pattern BASIC = Pattern.compile("(?i)Basic\\s+(\\S+)");

	/** The seed data, changed in place by the requests; guarded by the class lock. */
	private static JSONObject state;

	/** Starts the server once per JVM, whichever class loader asks (Robolectric loads a copy per sandbox). */
	public static void start() {
		synchronized (System.getProperties()) {
			if (System.getProperties().get(RESET) != null)
				return;
			try {
				HttpServer server = create();
				// Started from a daemon thread, so its dispatcher thread is a daemon too and does
				// not keep a test JVM alive.
				Thread starter = new Thread(server::start);
				starter.setDaemon(true);
				starter.start();
				starter.join();
			} catch (IOException | InterruptedException e) {
				throw new IllegalStateException("backend stand-in did not start on port " + PORT, e);
			}
		}
	}

	public static void main(String[] args) throws IOException {
		create().start();
		System.out.println("Backend stand-in on http://localhost:" + PORT + "/ with " + SEED);
	}

	private static HttpServer create() throws IOException {
		load();
		HttpServer server = HttpServer.create(new InetSocketAddress(PORT), 0);
		server.createContext("/", BackendServer::handle);
		System.getProperties().put(RESET, (Runnable) BackendServer::load);
		return server;
	}

	static synchronized void load() {
		try {
			state = new JSONObject(new String(Files.readAllBytes(Paths.get(SEED)), StandardCharsets.UTF_8));
			for (JSONObject o : list("offers"))
				if (o.has("endsInDays"))
					o.put("endtimeUnix", now() + o.getLong("endsInDays") * 86400);
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("cannot read " + SEED, e);
		}
	}

	// ---------------------------------------------------------------- HTTP

	static void handle(HttpExchange ex) throws IOException {
		try {
			Map<String, String> p = params(ex);
			// "/claim/index.php" and "/claim/" both become "claim"; "/" and "/index.php" become "".
			String path = ex.getRequestURI().getPath().replaceAll("^/+", "").replaceAll("/*(index\\.php)?/*$", "");
			synchronized (BackendServer.class) {
				route(ex, path, p);
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", "server error: " + e);
		}
	}

	/** Pages and calls the app makes without credentials. */
	static void route(HttpExchange ex, String path, Map<String, String> p) throws Exception {
		String[] part = path.split("/");
		if (path.equals("signup"))
			send(ex, signUp(p.get("username"), p.get("password")));
		else if (path.equals("request-password"))
			send(ex, requestPassword(p.get("email")));
		else if (part[0].equals("image") && part.length == 2)
			page(ex, "image/svg+xml", image(find("venues", part[1])));
		else if (part[0].equals("pricelist") && part.length == 2)
			page(ex, "text/html", priceList(find("venues", part[1]), login(p.get("email"), p.get("password"))));
		else if (path.equals("intro"))
			page(ex, "text/html", intro(p.get("lang")));
		else if (path.equals("terms/user"))
			page(ex, "text/html", terms(p.get("lang")));
		else
			accountCall(ex, path, p);
	}

	/** Calls behind Basic auth; the profile also takes the RestClient's username and password headers. */
	static void accountCall(HttpExchange ex, String path, Map<String, String> p) throws Exception {
		JSONObject a = account(ex);
		if (a == null && path.equals("profile"))
			a = login(ex.getRequestHeaders().getFirst("username"), ex.getRequestHeaders().getFirst("password"));
		if (a == null) {
			ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"poteo\"");
			send(ex, 401, "application/json", error(9, "Wrong e-mail or password").toString());
		} else if (path.isEmpty() && p.containsKey("venue")) {
			JSONObject v = find("venues", p.get("venue"));
			if (v == null)
				send(ex, 404, "application/json", error(2, "No such venue").toString());
			else
				send(ex, new JSONObject().put("venue", venue(v, a)).put("bonus", bonusJson(bonusFor(v), a)));
		} else if (path.isEmpty()) {
			send(ex, accountData(a));
		} else if (path.equals("scan")) {
			send(ex, checkIn(a, p.get("scan"), p.get("lat"), p.get("lng")));
		} else if (path.equals("claim")) {
			send(ex, claim(a, p.get("couponid"), p.get("type")));
		} else if (path.equals("favorites")) {
			send(ex, favorite(a, p.containsKey("set") ? p.get("set") : p.get("unset"), p.containsKey("set"), p.get("push")));
		} else if (path.equals("profile")) {
			send(ex, profile(a, p));
		} else if (path.equals("pusharchive")) {
			JSONArray msgs = new JSONArray();
			for (JSONObject m : list(a, "messages"))
				msgs.put(new JSONObject().put("id", m.getString("id")).put("message", m.getString("message"))
						.put("venue", m.optInt("venue")).put("timestamp", m.getString("timestamp")));
			send(ex, 200, "application/json", msgs.toString());
		} else if (path.equals("notifications/android/register")) {
			if (p.get("token") == null || p.get("token").isEmpty()) {
				send(ex, error(1, "No token"));
			} else {
				a.put("pushToken", p.get("token"));
				send(ex, error(0, "Token stored"));
			}
		} else {
			send(ex, 404, "application/json", error(404, "Not found: " + path).toString());
		}
	}

	/** Query and form fields together; the form's charset comes from its Content-Type (HttpClient's default is ISO-8859-1). */
	static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<>();
		decode(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8, p);
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type == null || type.toLowerCase(Locale.ROOT).contains("form-urlencoded")) {
			Matcher m = Pattern.compile("(?i)charset=([^;\\s]+)").matcher(type == null ? "" : type);
			decode(new String(body, StandardCharsets.ISO_8859_1), m.find() ? Charset.forName(m.group(1)) : StandardCharsets.UTF_8, p);
		}
		return p;
	}

	static void decode(String s, Charset cs, Map<String, String> p) {
		if (s == null)
			return;
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			if (!pair.isEmpty())
				p.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), cs), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), cs));
		}
	}

	static JSONObject account(HttpExchange ex) throws JSONException {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		Matcher m = BASIC.matcher(auth == null ? "" : auth);
		if (!m.matches())
			return null;
		String up;
		try {
			up = new String(Base64.getDecoder().decode(m.group(1)), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
		int colon = up.indexOf(':');
		return colon < 0 ? null : login(up.substring(0, colon), up.substring(colon + 1));
	}

	static void send(HttpExchange ex, JSONObject json) throws IOException {
		send(ex, 200, "application/json", json.toString());
	}

	static void page(HttpExchange ex, String type, String text) throws IOException {
		if (text == null)
			send(ex, 404, "text/html", "<html><body><p>Not found</p></body></html>");
		else
			send(ex, 200, type, text);
	}

	static void send(HttpExchange ex, int status, String type, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	// ---------------------------------------------------------------- state

	static long now() {
		return Instant.now().getEpochSecond();
	}

	/** "yyyy-MM-dd HH:mm:ss" in the fixed UTC+1 zone the app reads server times in. */
	static String time(long unix) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT+01:00"));
		return f.format(new Date(unix * 1000));
	}

	static JSONObject[] list(String key) throws JSONException {
		return list(state, key);
	}

	static JSONObject[] list(JSONObject o, String key) throws JSONException {
		JSONArray arr = o.optJSONArray(key);
		JSONObject[] items = new JSONObject[arr == null ? 0 : arr.length()];
		for (int i = 0; i < items.length; i++)
			items[i] = arr.getJSONObject(i);
		return items;
	}

	static JSONObject find(String key, String id) throws JSONException {
		for (JSONObject o : list(key))
			if (o.getString("id").equals(id))
				return o;
		return null;
	}

	/** The object under key, made empty first if absent. */
	static JSONObject child(JSONObject o, String key) throws JSONException {
		JSONObject c = o.optJSONObject(key);
		if (c == null)
			o.put(key, c = new JSONObject());
		return c;
	}

	static JSONObject login(String email, String password) throws JSONException {
		JSONObject a = byEmail(email);
		return a != null && a.getString("password").equals(password) ? a : null;
	}

	static JSONObject byEmail(String email) throws JSONException {
		for (JSONObject a : list("accounts"))
			if (a.getString("email").equalsIgnoreCase(email))
				return a;
		return null;
	}

	static JSONObject error(int code, String text) throws JSONException {
		return new JSONObject().put("error", code).put("return", text);
	}

	static boolean covers(JSONObject bonusOrOffer, int id) throws JSONException {
		JSONArray ids = bonusOrOffer.getJSONArray("venues");
		for (int i = 0; i < ids.length() && id > 0; i++)
			if (ids.getInt(i) == id)
				return true;
		return false;
	}

	/** The bonus that covers the venue or its chain. */
	static JSONObject bonusFor(JSONObject v) throws JSONException {
		for (JSONObject b : list("bonuses"))
			if (covers(b, v.getInt("id")) || covers(b, v.optInt("chain")))
				return b;
		return null;
	}

	/** The user's stamps and coupon on a bonus; a coupon that has run out leaves a fresh, empty card. */
	static JSONObject card(JSONObject a, JSONObject b) throws JSONException {
		JSONObject c = child(child(a, "cards"), b.getString("id"));
		if (c.optLong("expiresUnix") > 0 && now() >= c.getLong("expiresUnix")) {
			c.put("current", 0);
			c.remove("expiresUnix");
		}
		return c;
	}

	/** An offer is listed until its end time, and a claimed one until its coupon runs out. */
	static boolean offerOpen(JSONObject a, JSONObject o) throws JSONException {
		long claimed = child(a, "offerCoupons").optLong(o.getString("id"));
		return !(o.has("endtimeUnix") && now() >= o.getLong("endtimeUnix")) && !(claimed > 0 && now() >= claimed);
	}

	// ---------------------------------------------------------------- JSON the app parses

	static JSONObject user(JSONObject a) throws JSONException {
		JSONObject u = new JSONObject();
		for (String k : new String[] { "id", "firstname", "middlename", "lastname", "email", "birthdayUnix", "gender", "terms" })
			u.put(k, a.has(k) ? a.get(k) : JSONObject.NULL);
		return u.put("timestamp", time(now()));
	}

	static JSONObject venue(JSONObject v, JSONObject a) throws JSONException {
		JSONObject o = new JSONObject().put("id", v.getInt("id")).put("chain", v.get("chain"))
				.put("image", v.optInt("image")).put("pricelist", v.has("prices") ? 1 : 0)
				.put("favorite", String.valueOf(child(a, "favorites").has(v.getString("id"))))
				.put("hours", v.has("hours") ? v.getJSONArray("hours") : new JSONArray())
				.put("coordinate", new JSONObject().put("lat", v.getString("lat")).put("lng", v.getString("lng")));
		for (String k : new String[] { "name", "info", "postcode", "address", "city", "type", "status" })
			o.put(k, v.optString(k));
		// The app prefixes a website with "http://" unless it is null, so an empty one goes as null.
		for (String k : new String[] { "phone", "email", "website" })
			o.put(k, v.optString(k).isEmpty() ? JSONObject.NULL : v.getString(k));
		return o;
	}

	static Object bonusJson(JSONObject b, JSONObject a) throws JSONException {
		if (b == null)
			return JSONObject.NULL;
		JSONObject c = card(a, b);
		long expires = c.optLong("expiresUnix");
		return new JSONObject().put("id", b.getInt("id")).put("text", b.getString("text"))
				.put("current", String.valueOf(c.optInt("current"))).put("total", String.valueOf(b.getInt("total")))
				.put("couponTimer", b.getInt("couponTimer")).put("venues", b.getJSONArray("venues"))
				.put("expires", expires > 0 ? time(expires) : JSONObject.NULL)
				.put("expiresUnix", expires > 0 ? (Object) expires : JSONObject.NULL);
	}

	static JSONObject offerJson(JSONObject o, JSONObject a) throws JSONException {
		long expires = child(a, "offerCoupons").optLong(o.getString("id"));
		return new JSONObject().put("id", o.getString("id")).put("status", "1").put("text", o.getString("text"))
				.put("couponTimer", o.getString("couponTimer")).put("venues", o.getJSONArray("venues"))
				.put("expiresUnix", expires > 0 ? (Object) expires : JSONObject.NULL)
				.put("endtimeUnix", o.has("endtimeUnix") ? o.get("endtimeUnix") : JSONObject.NULL);
	}

	static JSONObject accountData(JSONObject a) throws JSONException {
		JSONArray venues = new JSONArray(), bonuses = new JSONArray(), offers = new JSONArray();
		for (JSONObject v : list("venues"))
			venues.put(venue(v, a));
		for (JSONObject b : list("bonuses"))
			bonuses.put(bonusJson(b, a));
		for (JSONObject o : list("offers"))
			if (offerOpen(a, o))
				offers.put(offerJson(o, a));
		return new JSONObject().put("user", user(a)).put("venues", venues).put("bonuses", bonuses).put("offers", offers);
	}

	// ---------------------------------------------------------------- rules

	/** Errors: 2 unknown code, 4 closed venue, 1 too far, 3 checked in here too recently, 5 no bonus here. */
	static JSONObject checkIn(JSONObject a, String code, String lat, String lng) throws JSONException {
		JSONObject v = null;
		for (JSONObject o : list("venues"))
			if (o.has("code") && o.getString("code").equals(code))
				v = o;
		if (v == null)
			return error(2, "Unknown check-in code");
		JSONObject chain = find("venues", String.valueOf(v.optInt("chain")));
		if (!v.getString("status").equals("0") || (chain != null && chain.getString("status").equals("3")))
			return error(4, "This venue is closed");
		JSONObject rules = state.getJSONObject("rules");
		double d = distance(lat, lng, v);
		if (!(d <= rules.getInt("checkinDistance")))
			return error(1, "You are too far from the venue to check in");
		JSONObject checkins = child(a, "checkins");
		if (now() - checkins.optLong(v.getString("id")) < rules.getInt("checkinInterval"))
			return error(3, "You have already checked in here");
		JSONObject b = bonusFor(v);
		if (b == null)
			return error(5, "No bonus card at this venue");
		checkins.put(v.getString("id"), now());
		JSONObject c = card(a, b);
		c.put("current", Math.min(c.optInt("current") + 1, b.getInt("total")));
		return new JSONObject().put("venue", venue(v, a)).put("bonus", bonusJson(b, a));
	}

	/** Metres between the given position and the venue; NaN when the position is unknown. */
	static double distance(String lat, String lng, JSONObject v) throws JSONException {
		try {
			double la1 = Math.toRadians(Double.parseDouble(lat)), la2 = Math.toRadians(Double.parseDouble(v.getString("lat")));
			double dLng = Math.toRadians(Double.parseDouble(v.getString("lng")) - Double.parseDouble(lng));
			double h = Math.pow(Math.sin((la2 - la1) / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dLng / 2), 2);
			return 2 * 6371000 * Math.asin(Math.sqrt(h));
		} catch (NumberFormatException | NullPointerException e) {
			return Double.NaN;
		}
	}

	/** Errors: 6 card not full, 7 already claimed, 8 no such coupon. */
	static JSONObject claim(JSONObject a, String id, String type) throws JSONException {
		if ("offer".equals(type)) {
			JSONObject o = find("offers", id);
			if (o == null || !offerOpen(a, o))
				return error(8, "No such offer");
			JSONObject coupons = child(a, "offerCoupons");
			if (coupons.has(id))
				return error(7, "This offer has already been claimed");
			coupons.put(id, now() + o.getInt("couponTimer"));
			return new JSONObject().put("offer", offerJson(o, a));
		}
		JSONObject b = find("bonuses", id);
		if (b == null || !"bonus".equals(type))
			return error(8, "No such bonus");
		JSONObject c = card(a, b);
		if (c.has("expiresUnix"))
			return error(7, "This bonus has already been claimed");
		if (c.optInt("current") < b.getInt("total"))
			return error(6, "The bonus card is not full yet");
		// The card stays full while its coupon runs; card() empties it when the coupon runs out.
		c.put("expiresUnix", now() + b.getInt("couponTimer"));
		return new JSONObject().put("bonus", bonusJson(b, a));
	}

	static JSONObject favorite(JSONObject a, String id, boolean set, String push) throws JSONException {
		JSONObject v = find("venues", id);
		if (v == null)
			return error(2, "No such venue");
		if (set)
			child(a, "favorites").put(id, "1".equals(push) ? 1 : 0);
		else
			child(a, "favorites").remove(id);
		return new JSONObject().put("venue", new JSONObject().put("id", v.getInt("id")).put("favorite", String.valueOf(set)));
	}

	/** Errors: 1 bad e-mail, 2 e-mail taken; 0 account made. */
	static JSONObject signUp(String email, String password) throws JSONException {
		if (email == null || !EMAIL.matcher(email).matches())
			return error(1, "Invalid e-mail address");
		if (byEmail(email) != null)
			return error(2, "This e-mail address is already in use");
		int id = 0;
		for (JSONObject a : list("accounts"))
			id = Math.max(id, a.getInt("id"));
		state.getJSONArray("accounts").put(new JSONObject().put("id", id + 1).put("email", email)
				.put("password", password == null ? "" : password).put("firstname", "").put("middlename", "").put("lastname", "")
				.put("birthdayUnix", JSONObject.NULL).put("gender", "not set").put("terms", 1));
		return error(0, "Account created");
	}

	static JSONObject requestPassword(String email) throws JSONException {
		if (!state.has("passwordRequests"))
			state.put("passwordRequests", new JSONArray());
		state.getJSONArray("passwordRequests").put(new JSONObject().put("email", email).put("time", time(now())));
		return byEmail(email) == null ? error(1, "Unknown e-mail address") : error(0, "A new password is on its way");
	}

	/** profile/index.php sends firstname, lastname, gender, age, email and password; the RestClient sends username and password. */
	static JSONObject profile(JSONObject a, Map<String, String> p) throws JSONException {
		String email = p.containsKey("email") ? p.get("email") : p.get("username");
		if (email != null && !email.equalsIgnoreCase(a.getString("email"))) {
			if (!EMAIL.matcher(email).matches())
				return error(1, "Invalid e-mail address");
			if (byEmail(email) != null)
				return error(2, "This e-mail address is already in use");
		}
		for (String k : new String[] { "firstname", "lastname", "gender" })
			if (p.containsKey(k))
				a.put(k, p.get(k));
		if (p.containsKey("age"))
			a.put("birthdayUnix", Long.parseLong(p.get("age")));
		if (email != null)
			a.put("email", email);
		if (p.get("password") != null && !p.get("password").isEmpty())
			a.put("password", p.get("password"));
		return error(0, "Profile saved").put("user", user(a));
	}

	// ---------------------------------------------------------------- pages

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String html(String lang, String title, String body) {
		return "<!DOCTYPE html><html lang=\"" + esc(lang == null ? "en" : lang) + "\"><head><meta charset=\"utf-8\"><title>" + esc(title)
				+ "</title></head><body style=\"font-family:sans-serif\"><h1>" + esc(title) + "</h1>" + body + "</body></html>";
	}

	/** A banner: one solid shape in a colour of the venue's own, with its name. */
	static String image(JSONObject v) throws JSONException {
		if (v == null || v.optInt("image") == 0)
			return null;
		String colour = String.format("#%06x", (v.getString("name").hashCode() & 0x7f7f7f) + 0x404040);
		return "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"480\" height=\"160\"><rect width=\"480\" height=\"160\" fill=\"" + colour
				+ "\"/><text x=\"240\" y=\"92\" font-family=\"sans-serif\" font-size=\"32\" fill=\"#ffffff\" text-anchor=\"middle\">"
				+ esc(v.getString("name")) + "</text></svg>";
	}

	static String priceList(JSONObject v, JSONObject a) throws JSONException {
		if (v == null || !v.has("prices"))
			return null;
		if (a == null)
			return html("en", v.getString("name"), "<p>Log in to see the price list.</p>");
		StringBuilder rows = new StringBuilder("<table>");
		JSONArray prices = v.getJSONArray("prices");
		for (int i = 0; i < prices.length(); i++)
			rows.append("<tr><td>").append(esc(prices.getJSONArray(i).getString(0))).append("</td><td style=\"text-align:right\">")
					.append(esc(prices.getJSONArray(i).getString(1))).append(" &euro;</td></tr>");
		return html("en", v.getString("name"), rows.append("</table>").toString());
	}

	static String intro(String lang) throws JSONException {
		StringBuilder items = new StringBuilder("<ul>");
		for (JSONObject b : list("bonuses")) {
			JSONObject v = find("venues", b.getJSONArray("venues").getString(0));
			if (v != null && (v.getString("status").equals("0") || v.getString("status").equals("2")))
				items.append("<li><b>").append(esc(v.getString("name"))).append("</b>: ").append(esc(b.getString("text")))
						.append(" (").append(b.getInt("total")).append(" stamps)</li>");
		}
		return html(lang, "Welcome", "<p>Scan the code at the counter to check in. Each check-in puts a stamp on the venue's card; "
				+ "a full card gives you a coupon to show to the staff.</p>" + items.append("</ul>"));
	}

	static String terms(String lang) throws JSONException {
		JSONObject rules = state.getJSONObject("rules");
		return html(lang, "Terms of use", "<ol><li>A check-in counts only within " + rules.getInt("checkinDistance")
				+ " metres of the venue, and once in " + rules.getInt("checkinInterval") / 60 + " minutes at the same venue.</li>"
				+ "<li>A coupon runs for the time shown once it is claimed; an offer can be claimed once.</li>"
				+ "<li>Your e-mail address and check-ins are kept only to run your stamp cards.</li></ol>");
	}
}
