/*
 * Process-wide static state for the app's screens: server address, credentials and profile, the
 * last location as decimal strings, scan and list navigation state, the phone-to-server clock
 * offset, the tab bar's hidden flag and category filters. The class writes nothing to storage and
 * has no locking, and every setter writes a single field. Birth date parts are held as ints, and
 * the Str accessors convert on every call.
 */
package com.zalnovel.poteo;

/**
 * The user's session, location and screen state, held as statics so every tab and parser can reach
 * them. Each value is kept once: a birth date set as a string is read back as a number and the
 * other way round.
 */
public class UserData {

	/**
	 * Public as well as settable, so readers take it straight from the field while setServer
	 * writes that same field.
	 */
	public static String server = "";
	public static int myScanState = 0;
	public static int listHome = 0;

	private static String pushId = "";
	private static String versionName = "";
	private static String httpHeader = "";
	private static String userId = "0";
	private static String email = "";
	private static String password = "";
	private static String firstName = "";
	private static String middleName = "";
	private static String lastName = "";
	private static String gender = "not set";
	/**
	 * These defaults hold until a profile value is set through either the int or the Str setters,
	 * which write the same fields.
	 */
	private static int birthd = 1;
	private static int birthm = 4;
	private static int birthy = 1984;
	private static boolean loggedIn = false;
	/**
	 * Location stays in the decimal text it was set with, and the "0" defaults keep getLat1E6 and
	 * getLng1E6 parseable before any fix.
	 */
	private static String lat = "0";
	private static String lng = "0";
	private static String acc = "0";
	private static String bestWifi = "";
	private static boolean wasWifiEnabled = false;
	private static String lastScanned = "";
	private static long timediff = 0;
	private static int listState = 0;
	private static int listVenue = 0;
	private static int listCaller = 0;
	private static boolean reloadList = false;
	private static boolean hideTabHost = false;
	// Category filters 1 to 20, all on until the user turns one off
	private static boolean[] filterStat = new boolean[21];
	static {
		// Sized 21 so that filter numbers 1 to 20 index the array directly; index 0 is set true as
		// well.
		java.util.Arrays.fill(filterStat, true);
	}

	public static void setServer(String s) { server = s; }
	public static void setPushId(String s) { pushId = s; }
	public static void setVersionName(String s) { versionName = s; }
	public static String getHttpHeader() { return httpHeader; }
	public static void setHttpHeader(String s) { httpHeader = s; }

	public static String getUserId() { return userId; }
	public static void setUserId(String s) { userId = s; }
	public static String getEmail() { return email; }
	public static void setEmail(String s) { email = s; }
	public static String getPassword() { return password; }
	public static void setPassword(String s) { password = s; }
	public static String getFirstName() { return firstName; }
	public static void setFirstName(String s) { firstName = s; }
	public static void setMiddleName(String s) { middleName = s; }
	public static String getLastName() { return lastName; }
	public static void setLastName(String s) { lastName = s; }
	public static String getGender() { return gender; }
	public static void setGender(String s) { gender = s; }

	public static int getBirthd() { return birthd; }
	public static void setBirthd(int d) { birthd = d; }
	public static String getBirthdStr() { return String.valueOf(birthd); }
	/**
	 * setBirthdStr("07") stores 7, so getBirthdStr then returns "7"; a non-numeric or null string
	 * throws NumberFormatException and keeps the old day.
	 */
	public static void setBirthdStr(String d) { birthd = Integer.parseInt(d); }
	public static int getBirthm() { return birthm; }
	public static void setBirthm(int m) { birthm = m; }
	public static String getBirthmStr() { return String.valueOf(birthm); }
	public static void setBirthmStr(String m) { birthm = Integer.parseInt(m); }
	public static int getBirthy() { return birthy; }
	public static void setBirthy(int y) { birthy = y; }
	public static String getBirthyStr() { return String.valueOf(birthy); }
	public static void setBirthyStr(String y) { birthy = Integer.parseInt(y); }

	public static boolean getLoggedIn() { return loggedIn; }
	public static void setLoggedIn(boolean b) { loggedIn = b; }
	/**
	 * Only the flag is reset; user id, e-mail and password stay set.
	 */
	public static void clearLogIn() { loggedIn = false; }

	public static String getLat() { return lat; }
	public static void setLat(String s) { lat = s; }
	public static String getLng() { return lng; }
	public static void setLng(String s) { lng = s; }
	public static String getAcc() { return acc; }
	public static void setAcc(String s) { acc = s; }
	/**
	 * Scales degrees to whole millionths, truncating toward zero: "12.5" gives 12500000. A lat
	 * that is not a number throws NumberFormatException, and a null one throws
	 * NullPointerException.
	 */
	public static int getLat1E6() { return (int) (Double.parseDouble(lat) * 1E6); }
	public static int getLng1E6() { return (int) (Double.parseDouble(lng) * 1E6); }
	public static String getBestWifi() { return bestWifi; }
	public static void setBestWifi(String s) { bestWifi = s; }
	public static boolean getWasWifiEnabled() { return wasWifiEnabled; }
	public static void setWasWifiEnabled(boolean b) { wasWifiEnabled = b; }
	public static String getLastScanned() { return lastScanned; }
	public static void setLastScanned(String s) { lastScanned = s; }

	/** Phone clock less server clock, in seconds. */
	public static long getTimediff() { return timediff; }
	/**
	 * With the phone 30 seconds ahead of the server the value is 30; a phone that runs behind
	 * gives a negative value.
	 */
	public static void setTimediff(long t) { timediff = t; }

	public static int getListState() { return listState; }
	public static void setListState(int s) { listState = s; }
	public static int getListVenue() { return listVenue; }
	public static void setListVenue(int v) { listVenue = v; }
	public static int getListCaller() { return listCaller; }
	public static void setListCaller(int c) { listCaller = c; }
	public static boolean getReloadList() { return reloadList; }
	public static void setReloadList(boolean b) { reloadList = b; }

	/** While the tab bar is hidden, PoteoActivity ignores taps on the tabs. */
	public static boolean getHideTabHost() { return hideTabHost; }
	public static void hideTabHost() { hideTabHost = true; }
	public static void showTabHost() { hideTabHost = false; }

	/**
	 * n must be 0 to 20; any other value throws ArrayIndexOutOfBoundsException, in the getter and
	 * the setter alike.
	 */
	public static boolean getFilterStat(int n) { return filterStat[n]; }
	public static void setFilterStat(int n, boolean on) { filterStat[n] = on; }
}
