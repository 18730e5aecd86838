/*
 * Drives the venue list tab under Robolectric. Each test starts the host activity through
 * PoteoHost and opens the list tab by clicking tab 2 and idling the main looper, then reads rows,
 * icons and page fields back from the views. The helpers read what the list adapter renders, so
 * the checks are against the text and images the user sees. The venue page, the offer claim and
 * the filter all appear inside the same PoteoListActivity, so the same view lookups return
 * different content as the page changes. Background work is awaited with PoteoHost.waitFor or by
 * advancing the looper clock. A WebView shadow records the price-list request body.
 */
package com.zalnovel.poteo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** The venue list, the venue page, claiming an offer, the category filter. */
@RunWith(RobolectricTestRunner.class)
public class ListTest {

	/** Venues by distance with their category icons, re-sorted when the phone moves. */
	@Test
	public void listsVenuesByDistanceAndResortsOnMove() {
		PoteoActivity poteo = PoteoHost.startLoggedIn();
		PoteoListActivity list = openList(poteo);
		// The list re-sorts nearest first on a location update. The same chain name can appear
		// twice at different distances because each venue is its own row.
		PoteoHost.moveTo(60.1699, 24.9384, list);
		assertEquals(Arrays.asList("Burger Works 358m", "Salon Aalto 793m", "Kahvila Satama 891m", "Ravintola Meri 1.42km",
				"Baari Kallio 1.72km", "Burger Works 3.21km", "Kirjakauppa Aura 151.0km"), rows(list));
		// Icon positions refer to the rows after the sort above. Row 2 shows the cafe-with-offer
		// icon and row 1 the hairdresser icon.
		assertEquals(R.drawable.type_cafe_offer, icon(list, 2));
		assertEquals(R.drawable.type_hairdresser, icon(list, 1));

		// To the map tab and back: the list follows the phone again
		poteo.getTabWidget().getChildAt(3).performClick();
		openList(poteo);
		// After the tab round trip, a move to a second spot puts venue id 4 at 0 m in the first
		// row, so the list has resumed following the phone.
		PoteoHost.moveTo(60.1986, 24.9335, list);
		assertEquals(4, venueAt(list, 0).getVenueId());
		assertEquals("Burger Works 0m", rows(list).get(0));
	}

	/** With no venues loaded the list tab sends the user to the profile; after login it lists them. */
	@Test
	public void emptyListSendsToProfileUntilLoggedIn() {
		PoteoActivity poteo = PoteoHost.start();
		// Each tab's activity is reached through the LocalActivityManager by its tag.
		PoteoProfileActivity profile = (PoteoProfileActivity) poteo.getLocalActivityManager().getActivity("profile");
		// The login form is inflated asynchronously, so the test polls for the email field before
		// clicking.
		PoteoHost.waitFor(() -> profile.findViewById(R.id.login_email_edit) != null);
		PoteoHost.click(profile, R.string.LoginView_btn_login); // empty fields: refused, tab bar usable
		// Tab index 2 is the list tab. With no venues loaded, the click leaves the profile tab
		// selected, and the list's window is not shown.
		poteo.getTabWidget().getChildAt(2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("profile", poteo.getTabHost().getCurrentTabTag());
		assertFalse(poteo.getLocalActivityManager().getActivity("list").getWindow().getDecorView().isShown());

		PoteoHost.logIn(poteo, PoteoHost.EMAIL, PoteoHost.PASSWORD);
		PoteoListActivity list = openList(poteo);
		assertEquals("list", poteo.getTabHost().getCurrentTabTag());
		// After login, all seven venues from the first test are listed.
		assertEquals(7, rows(list).size());
	}

	/** The venue page of a chain's venue, favourite on and off, the contact actions and back. */
	@Test
	@Config(shadows = PostingWebView.class)
	public void venuePageShowsVenueAndOffersItsActions() {
		PoteoActivity poteo = PoteoHost.startLoggedIn();
		PoteoListActivity list = openList(poteo);
		// The tap picks the row by venue id, not by position, so it does not depend on the
		// distance order.
		tap(list, 3);
		// This venue belongs to a chain, so both the page header and the host title show the chain
		// name.
		assertEquals("Burger Works", text(list, R.id.bonustoptext));
		assertEquals("Burger Works", poteo.getTitleString());
		assertEquals("Urho Kekkosen katu 1\n00100 Helsinki", text(list, R.id.textViewContactAddress));
		assertEquals("+358 9 4100 1003", text(list, R.id.textViewPhone));
		assertEquals("kamppi@burgerworks.example", text(list, R.id.textViewEmail));
		assertEquals("11-21", text(list, R.id.textHourMan));
		assertEquals("12-20", text(list, R.id.textHourSon));
		assertEquals("Burgers from local beef and bread baked in the house.", text(list, R.id.textViewBeskrivelse));
		// The venue image is loaded into a WebView from a URL that ends in the venue id.
		assertEquals("http://localhost/image/3", ((WebView) list.findViewById(R.id.webViewImage)).getUrl());
		assertEquals("Free burger after 5 visits", text(list, R.id.bonusbottomtext));
		// Stamp slots follow the offer shown below: the fifth slot shows a stamp, the sixth shows
		// the trophy, and the seventh is hidden.
		assertEquals(R.drawable.stamp, image(list, R.id.stamp05));
		assertEquals(R.drawable.stamp_trophy, image(list, R.id.stamp06));
		assertEquals(View.INVISIBLE, list.findViewById(R.id.stamp07).getVisibility());
		assertEquals("Free fries with any burger", text(list, R.id.textViewInfo1));
		// The venue has only one offer, so the second offer view stays hidden.
		assertFalse(list.findViewById(R.id.offerView2).isShown());

		PoteoHost.click(list, R.string.VenueInfo_BTN_FAVORITE);
		// Turning the favourite on first asks permission in a dialog. Only the positive button
		// sets the flag.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("May Burger Works send you news through Poteo?", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The favourite flag is set in the background on the shared venue list, so the test polls
		// for it instead of reading it at once.
		PoteoHost.waitFor(() -> venue(3).getFavorite() == 1);
		// A second click turns the favourite off. This test checks no dialog at this step.
		PoteoHost.click(list, R.string.VenueInfo_BTN_FAVORITE);
		PoteoHost.waitFor(() -> venue(3).getFavorite() == 0);

		ShadowActivity started = (ShadowActivity) Shadow.extract(poteo);
		// Drains intents started earlier, so each getNextStartedActivity below returns the intent
		// from the click just before it.
		while (started.getNextStartedActivity() != null)
			;
		list.findViewById(R.id.call_txt).performClick();
		// The dial URI carries the displayed phone number with its spaces removed.
		assertEquals("tel:+358941001003", started.getNextStartedActivity().getDataString());
		list.findViewById(R.id.tableRowEmail).performClick();
		assertEquals("kamppi@burgerworks.example", started.getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		list.findViewById(R.id.tableRowWebsite).performClick();
		assertEquals("http://burgerworks.example", started.getNextStartedActivity().getDataString());
		list.findViewById(R.id.prices_txt).performClick();
		// The price list is requested by a POST whose body holds the login as form fields, with
		// the @ URL-encoded as %40. Only a prefix is checked, because the userid value follows.
		assertTrue(PostingWebView.posted.startsWith("http://localhost/pricelist/3 email=demo%40poteo.example&password=demo123&userid="));

		// The first back press leaves the price view and returns to the venue page. The second
		// returns to the list and brings back the title bar's filter button.
		back(poteo);
		assertEquals("Burger Works", text(list, R.id.bonustoptext));
		assertTrue(list.findViewById(R.id.bonustoptext).isShown());
		back(poteo);
		assertTrue(list.getListView().isShown());
		assertTrue(poteo.findViewById(R.id.buttonFilter).isShown());
	}

	/** Claim an offer, its countdown runs; when it runs out the offer leaves the page. */
	@Test
	public void claimedOfferCountsDownAndLeavesWhenRunOut() {
		PoteoActivity poteo = PoteoHost.startLoggedIn();
		PoteoListActivity list = openList(poteo);
		tap(list, 3);
		PoteoHost.click(list, R.string.VenueInfo_venueinfo_lbl_collect_offer);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(poteo.getString(R.string.ClaimView_popup_claim_msg), shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The countdown is driven by timers on the main looper. ticking advances that clock in 100
		// ms steps until the field is filled.
		ticking(() -> text(list, R.id.offer_countdown).length() > 0);
		// The countdown starts at ten minutes, so it reads 10:00 or 09:ss depending on how many
		// seconds have already elapsed.
		assertTrue(text(list, R.id.offer_countdown).matches("10:00|09:[0-5][0-9]"));
		assertEquals("Free fries with any burger", text(list, R.id.offer_description));
		// The tab bar is hidden while a claimed coupon is on screen.
		assertTrue(UserData.getHideTabHost());

		// The phone's clock, as the app reads it, moves past the coupon's ten minutes
		UserData.setTimediff(UserData.getTimediff() - 601);
		// Lowering timediff by 601, one more than the coupon's 600 seconds, puts it past expiry.
		// Two seconds of looper time then let the timer notice it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// After expiry the list state is 1 and the venue page is back. The offer is gone from the
		// page and the tab bar is visible again.
		assertEquals(1, UserData.getListState());
		assertTrue(list.findViewById(R.id.bonustoptext).isShown());
		assertFalse(list.findViewById(R.id.offerView1).isShown());
		assertFalse(UserData.getHideTabHost());
	}

	/** A claim the server refuses shows the server's text. */
	@Test
	public void refusedClaimShowsServerText() throws Exception {
		PoteoActivity poteo = PoteoHost.startLoggedIn();
		PoteoListActivity list = openList(poteo);
		tap(list, 3);
		// The server is told about the claim first, so the app's own claim request is refused.
		claimOnAnotherPhone(3);
		PoteoHost.click(list, R.string.VenueInfo_venueinfo_lbl_collect_offer);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The claim runs in the background, so the test polls until the latest dialog shows the
		// server's message.
		PoteoHost.waitFor(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().equals("This offer has already been claimed"));
	}

	/** The title bar's filter button opens the checkboxes; unticked categories leave the list. */
	@Test
	public void filterHidesUntickedCategories() {
		PoteoActivity poteo = PoteoHost.startLoggedIn();
		PoteoListActivity list = openList(poteo);
		// Uses the same spot as the first test, so the expected distances match its rows.
		PoteoHost.moveTo(60.1699, 24.9384, list);
		PoteoHost.click(poteo, R.string.type_filter);
		assertTrue(list.findViewById(R.id.CheckBoxF5).isShown());
		// Every category box starts ticked.
		assertTrue(((android.widget.CheckBox) list.findViewById(R.id.CheckBoxF5)).isChecked());
		list.findViewById(R.id.CheckBoxF5).performClick(); // burger
		list.findViewById(R.id.CheckBoxF6).performClick(); // cafe
		// The title bar's list button closes the filter and shows the list again.
		PoteoHost.click(poteo, R.string.MainUI_view_title_list);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(list.getListView().isShown());
		// These are the first test's rows with both burger rows and the cafe row removed, and the
		// remaining order is unchanged.
		assertEquals(Arrays.asList("Salon Aalto 793m", "Ravintola Meri 1.42km", "Baari Kallio 1.72km", "Kirjakauppa Aura 151.0km"), rows(list));
	}

	/** The filter with every category off lists nothing. */
	@Test
	public void filterWithAllCategoriesOffListsNothing() {
		PoteoActivity poteo = PoteoHost.startLoggedIn();
		PoteoListActivity list = openList(poteo);
		PoteoHost.click(poteo, R.string.type_filter);
		// Boxes are looked up by the resource names CheckBoxF1 to CheckBoxF20. A name with no view
		// gives null and is skipped, so every existing box gets exactly one click.
		for (int i = 1; i <= 20; i++) {
			View box = list.findViewById(list.getResources().getIdentifier("CheckBoxF" + i, "id", list.getPackageName()));
			if (box != null)
				box.performClick();
		}
		PoteoHost.click(poteo, R.string.MainUI_view_title_list);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, rows(list).size());
	}

	/** A venue opened by its id (as the map's showVenue does) loads in the background, not in onCreate. */
	@Test
	public void venueOpenedByIdLoadsInBackground() {
		PoteoActivity poteo = PoteoHost.startLoggedIn();
		// Starts the venue page directly under the tag venue, with the id passed as a string
		// extra.
		poteo.getLocalActivityManager().startActivity("venue", new Intent(poteo, PoteoListActivity.class).putExtra("id", "1"));
		PoteoListActivity venue = (PoteoListActivity) poteo.getLocalActivityManager().getActivity("venue");
		// Right after start the address is still empty, which shows that onCreate did not load the
		// venue synchronously.
		assertEquals("", text(venue, R.id.textViewContactAddress));
		PoteoHost.waitFor(() -> text(venue, R.id.textViewContactAddress).startsWith("Etelaranta 14"));
		assertEquals("Kahvila Satama", text(venue, R.id.bonustoptext));
	}

	/** A venue of no chain is titled with its own name. */
	@Test
	public void venueOfNoChainShowsItsOwnName() {
		PoteoActivity poteo = PoteoHost.startLoggedIn();
		PoteoListActivity list = openList(poteo);
		// Venue id 1 belongs to no chain, so its own name fills both the header and the title.
		tap(list, 1);
		assertEquals("Kahvila Satama", text(list, R.id.bonustoptext));
		assertEquals("Kahvila Satama", poteo.getTitleString());
	}

	/** Metres up to 999.5, then km with two, one and no decimals as the distance grows. */
	@Test
	public void distanceTextRounding() {
		// The cases: 87.4 rounds to 87m, and 99.5 rounds up to 100m. 999.6 passes 999.5 and
		// becomes 1.00km. 25400 still has two decimals, 150000 has one, and 2500000 has none.
		assertEquals("87m", PoteoListActivity.round(87.4));
		assertEquals("100m", PoteoListActivity.round(99.5));
		assertEquals("1.00km", PoteoListActivity.round(999.6));
		assertEquals("1.25km", PoteoListActivity.round(1250));
		assertEquals("25.40km", PoteoListActivity.round(25400));
		assertEquals("150.0km", PoteoListActivity.round(150000));
		assertEquals("2500km", PoteoListActivity.round(2500000));
	}

	/**
	 * Tab index 2 is the list tab. Idling the looper lets the tab's activity start and resume
	 * before its tag is looked up. A later call only reselects the tab.
	 */
	private static PoteoListActivity openList(PoteoActivity poteo) {
		poteo.getTabWidget().getChildAt(2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return (PoteoListActivity) poteo.getLocalActivityManager().getActivity("list");
	}

	/** The shown rows of the list, as the list's adapter draws them: name and distance. */
	private static List<String> rows(PoteoListActivity list) {
		// Each row view is built fresh with a null convertView. Rows the filter hides stay in the
		// adapter but are not VISIBLE, so they are skipped here.
		List<String> shown = new ArrayList<String>();
		ListView lv = list.getListView();
		for (int i = 0; i < lv.getCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			if (row.getVisibility() == View.VISIBLE)
				shown.add(((TextView) row.findViewById(R.id.venuetoptext)).getText() + " " + ((TextView) row.findViewById(R.id.distancetext)).getText());
		}
		return shown;
	}

	private static int icon(PoteoListActivity list, int position) {
		ListView lv = list.getListView();
		// getCreatedFromResId returns the resource id of the drawable the row's icon was built
		// from.
		return shadowOf(((ImageView) lv.getAdapter().getView(position, null, lv).findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
	}

	private static PoteoVenue venueAt(PoteoListActivity list, int position) {
		return (PoteoVenue) list.getListView().getItemAtPosition(position);
	}

	private static PoteoVenue venue(int id) {
		// Reads the static venue list at the position that findPositionFromId returns for the id.
		return PoteoActivity.poteoVenues.get(PoteoListActivity.findPositionFromId(id));
	}

	/** Taps the venue's row. */
	private static void tap(PoteoListActivity list, int venueId) {
		ListView lv = list.getListView();
		// Checks every row and clicks each one whose item has the id, then idles so the page
		// opens.
		for (int i = 0; i < lv.getCount(); i++)
			if (venueAt(list, i).getVenueId() == venueId)
				lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, lv.getItemIdAtPosition(i));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(PoteoListActivity list, int id) {
		return ((TextView) list.findViewById(id)).getText().toString();
	}

	private static int image(PoteoListActivity list, int id) {
		return shadowOf(((ImageView) list.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static void back(PoteoActivity poteo) {
		// The back key is sent as a down event and then an up event to the host's decor view, so
		// the host handles it as a full key press.
		poteo.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		poteo.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for background work while the app's timers run. */
	private static void ticking(BooleanSupplier condition) {
		// Each poll first advances the main looper by 100 ms, so timers and posted work run while
		// the test waits.
		PoteoHost.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return condition.getAsBoolean();
		});
	}

	/** Keeps what the price list's web view is sent. */
	@Implements(WebView.class)
	public static class PostingWebView extends ShadowWebView {
		/**
		 * Static, so the test can read it after the shadow instance has handled the call. It holds
		 * only the last request.
		 */
		static String posted;

		@Implementation
		protected void postUrl(String url, byte[] data) {
			// Stored as the URL, a space, and then the body decoded with the default charset.
			posted = url + " " + new String(data);
		}
	}

	/** The same account claims the offer from another phone. */
	private static void claimOnAnotherPhone(int offer) throws Exception {
		// Claims through the local test server with Basic auth for the test account. The claim
		// must return 200 before the app tries.
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost/claim/index.php?couponid=" + offer + "&type=offer").openConnection();
		c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((PoteoHost.EMAIL + ":" + PoteoHost.PASSWORD).getBytes()));
		assertEquals(200, c.getResponseCode());
		c.disconnect();
	}
}
