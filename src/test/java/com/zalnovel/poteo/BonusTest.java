/*
 * Drives the bonus tab of the app under Robolectric against the backend on localhost. It covers an
 * account with no cards, paging through cards with their stamps and trophy, claiming a coupon and
 * its countdown, and coupons claimed from another session of the demo account. bonusTab opens the
 * tab and returns its hosted activity, and passSeconds moves the phone's clock offset and the main
 * looper together. seconds reads the mm:ss countdown, and assertCard checks a card's texts and its
 * stamp images by resource id.
 */
package com.zalnovel.poteo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Bonus cards, claiming a bonus, and the coupon rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class BonusTest {

	@Test
	public void noCardsShowsNoCouponsText() throws IOException {
		PoteoActivity poteo = PoteoHost.start();
		// The account is created through the backend first so the app can log in with it; it has
		// no cards.
		server("POST", "signup/index.php", "username=new%40poteo.example&password=pw1234");
		PoteoHost.logIn(poteo, "new@poteo.example", "pw1234");
		PoteoClaimActivity claim = bonusTab(poteo);
		assertEquals(claim.getString(R.string.ClaimView_msg_no_coupons), text(claim, R.id.claim_search_text));
		PoteoHost.click(claim, R.string.SettingsView_btn_reload);
		assertEquals(claim.getString(R.string.ClaimView_msg_no_coupons), text(claim, R.id.claim_search_text));
	}

	@Test
	public void cardsPageByPageWithStampsTrophyAndVenueOrChain() {
		PoteoActivity poteo = PoteoHost.startLoggedIn();
		PoteoClaimActivity claim = bonusTab(poteo);
		ViewFlipper flipper = (ViewFlipper) claim.findViewById(R.id.bonusflipper);
		// Cards alternate between the flipper's two pages, and views of page 1 carry the suffix b
		// in their ids.
		assertEquals(0, flipper.getDisplayedChild());
		assertCard(claim, "", "Kahvila Satama", "Kahvila Satama", "Etelaranta 14", "00130 Helsinki", "Every 10th coffee is on us", 9, 10);
		// The first card has 9 of 10 stamps and no card before it, so both its claim and previous
		// buttons are hidden.
		assertEquals(View.INVISIBLE, claim.findViewById(R.id.claimBtnImage).getVisibility());
		assertEquals(View.INVISIBLE, claim.findViewById(R.id.previousBtn).getVisibility());

		claim.findViewById(R.id.nextBtn).performClick();
		assertEquals(1, flipper.getDisplayedChild());
		// The chain card shows the chain address text with a blank name and second line; at 5 of 5
		// its claim button is visible.
		assertCard(claim, "b", "Burger Works", "", claim.getString(R.string.ClaimView_chain_addr_text), "", "Free burger after 5 visits", 5, 5);
		assertEquals(View.VISIBLE, claim.findViewById(R.id.claimBtnImageb).getVisibility());
		assertEquals(R.drawable.btn_claim, resId(claim, R.id.claimBtnImageb));

		claim.findViewById(R.id.nextBtnb).performClick();
		// Next from page b wraps the flipper back to page 0, which now holds the third and last
		// card, so its next button is hidden.
		assertEquals(0, flipper.getDisplayedChild());
		assertCard(claim, "", "Baari Kallio", "Baari Kallio", "Helsinginkatu 21", "00500 Helsinki", "Sixth drink on the house", 2, 6);
		assertEquals(View.INVISIBLE, claim.findViewById(R.id.nextBtn).getVisibility());

		claim.findViewById(R.id.previousBtn).performClick();
		assertEquals(1, flipper.getDisplayedChild());
		assertEquals("Burger Works", text(claim, R.id.venue_titleb));

		// A second tap on the bonus tab reloads the cards: the shown card on the first page again
		poteo.getTabWidget().getChildAt(1).performClick();
		ViewFlipper reloaded = (ViewFlipper) claim.findViewById(R.id.bonusflipper);
		assertTrue(reloaded != flipper && reloaded.getDisplayedChild() == 0);
		assertCard(claim, "", "Burger Works", "", claim.getString(R.string.ClaimView_chain_addr_text), "", "Free burger after 5 visits", 5, 5);
	}

	@Test
	public void claimShowsCouponWithCountdownUntilItRunsOut() {
		PoteoActivity poteo = PoteoHost.startLoggedIn();
		PoteoClaimActivity claim = bonusTab(poteo);
		claim.findViewById(R.id.nextBtn).performClick();
		claim.findViewById(R.id.claimBtnImageb).performClick();
		// Claiming asks for confirmation first; only the positive button sends the claim.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(claim.getString(R.string.ClaimView_popup_claim_msg), shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The coupon view comes after the server's answer, so the test waits for its close button.
		PoteoHost.waitFor(() -> claim.findViewById(R.id.imageCloseBtn) != null);

		assertEquals("Burger Works", text(claim, R.id.venue_title));
		assertEquals("Free burger after 5 visits", text(claim, R.id.bonus_description));
		int left = seconds(claim);
		// A fresh coupon runs about 1200 seconds; the range allows for rounding and for time taken
		// since the claim.
		assertTrue("left " + left, left > 1190 && left <= 1201);
		assertTrue(UserData.getHideTabHost());
		poteo.getTabWidget().getChildAt(0).performClick();
		// With the tab bar flagged hidden, tapping tab 0 leaves the claim tab current.
		assertEquals("claim", poteo.getTabHost().getCurrentTabTag());
		passSeconds(1);
		// One passed second must lower the countdown, by no more than 3.
		assertTrue(left + " " + seconds(claim), seconds(claim) < left && seconds(claim) >= left - 3);

		// Close: the card shows its running coupon, and its button enlarges it again
		claim.findViewById(R.id.imageCloseBtn).performClick();
		assertFalse(UserData.getHideTabHost());
		assertEquals(claim.getString(R.string.ClaimView_coupon_lbl_show_to_empl), text(claim, R.id.venue_name_42));
		assertEquals(claim.getString(R.string.ClaimView_coupon_lbl_expires), text(claim, R.id.venue_adr1));
		assertEquals(R.drawable.btn_enlarge, resId(claim, R.id.claimBtnImage));
		claim.findViewById(R.id.claimBtnImage).performClick();
		assertNotNull(claim.findViewById(R.id.imageCloseBtn));
		assertTrue(UserData.getHideTabHost());

		// It runs out: the cards come back without it, its stamps spent
		passSeconds(1200);
		assertNull(claim.findViewById(R.id.imageCloseBtn));
		assertFalse(UserData.getHideTabHost());
		assertEquals("Baari Kallio", text(claim, R.id.venue_title));
		// poteoBonuses keeps the claimed card at index 1 with its count back at 0.
		assertEquals(0, PoteoActivity.poteoBonuses.get(1).getCurrent());
		assertEquals(View.INVISIBLE, claim.findViewById(R.id.nextBtn).getVisibility());
	}

	/** Coupons claimed on another phone: one running at login is shown and counts down, a second claim is refused. */
	@Test
	public void couponsClaimedElsewhereAndOutOfRangeClock() throws IOException {
		PoteoActivity poteo = PoteoHost.start();
		// Another session of the account checks in at the café and claims card 1 before this app
		// logs in.
		server("POST", "scan/", "scan=K1001&lat=60.1668&lng=24.9532&accuracy=10&bssid=");
		server("GET", "claim/index.php?couponid=1&type=bonus", null);
		PoteoHost.logIn(poteo, PoteoHost.EMAIL, PoteoHost.PASSWORD);
		PoteoClaimActivity claim = bonusTab(poteo);
		assertEquals("Kahvila Satama", text(claim, R.id.venue_title));
		assertEquals(claim.getString(R.string.ClaimView_coupon_lbl_show_to_empl), text(claim, R.id.venue_name_42));
		assertEquals(R.drawable.btn_enlarge, resId(claim, R.id.claimBtnImage));
		int left = seconds(claim);
		assertTrue("left " + left, left > 840 && left <= 901);
		passSeconds(60);
		// About 900 seconds are left at login, and sixty passed seconds take 60 to 65 off.
		assertTrue(left + " " + seconds(claim), seconds(claim) <= left - 60 && seconds(claim) >= left - 65);

		// Card 2 is claimed elsewhere as well, so the app's claim of it is refused with the
		// server's message and the tab bar stays shown.
		server("GET", "claim/index.php?couponid=2&type=bonus", null);
		claim.findViewById(R.id.nextBtn).performClick();
		claim.findViewById(R.id.claimBtnImageb).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		PoteoHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "This bonus has already been claimed".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		assertEquals("Burger Works", text(claim, R.id.venue_titleb));
		assertFalse(UserData.getHideTabHost());

		// A phone clock far off makes the running coupon out of range: the card is reset
		UserData.setTimediff(UserData.getTimediff() + 20000);
		poteo.getTabWidget().getChildAt(1).performClick();
		assertEquals(0, PoteoActivity.poteoBonuses.get(0).getCurrent());
		assertEquals("Baari Kallio", text(claim, R.id.venue_title));
		claim.findViewById(R.id.previousBtn).performClick();
		assertEquals("Burger Works", text(claim, R.id.venue_titleb));
		// After the reset the chain card is first among the shown cards, so its previous button is
		// hidden.
		assertEquals(View.INVISIBLE, claim.findViewById(R.id.previousBtnb).getVisibility());
	}

	private static PoteoClaimActivity bonusTab(PoteoActivity poteo) {
		poteo.getTabWidget().getChildAt(1).performClick();
		// Idling runs the tab's queued start-up before the hosted activity is looked up by its tag
		// claim.
		shadowOf(Looper.getMainLooper()).idle();
		return (PoteoClaimActivity) poteo.getLocalActivityManager().getActivity("claim");
	}

	/** Time goes by on the phone: its clock and the main looper move on together, a second at a time. */
	private static void passSeconds(int n) {
		for (int i = 0; i < n; i++) {
			// Each step lowers the phone-less-server offset by one second and lets idleFor run one
			// second of the looper's posted work.
			UserData.setTimediff(UserData.getTimediff() - 1);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
	}

	/** The countdown, mm:ss, in seconds. */
	private static int seconds(PoteoClaimActivity claim) {
		String mmss = text(claim, R.id.venue_adr2);
		assertTrue(mmss, mmss.matches("\\d\\d:\\d\\d"));
		// "19:58" gives 19 × 60 + 58 = 1198 seconds.
		return Integer.parseInt(mmss.substring(0, 2)) * 60 + Integer.parseInt(mmss.substring(3));
	}

	private static String text(PoteoClaimActivity claim, int id) {
		return ((TextView) claim.findViewById(id)).getText().toString().trim();
	}

	private static int resId(PoteoClaimActivity claim, int id) {
		// Matches images by the resource id Robolectric recorded when the drawable was created.
		return shadowOf(((ImageView) claim.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** A card's texts and its 15 stamp places: stamps, empty ones, the trophy after the last, the rest hidden. */
	private static void assertCard(PoteoClaimActivity claim, String page, String title, String name, String adr1, String adr2, String bonus,
			int stamps, int total) {
		String[] got = { text(claim, id(claim, "venue_title" + page)), text(claim, id(claim, "venue_name_42" + page)),
				text(claim, id(claim, "venue_adr1" + page)), text(claim, id(claim, "venue_adr2" + page)),
				text(claim, id(claim, "bonus_description" + page)) };
		// Joining the texts with | makes one failure show all five at once.
		assertEquals(String.join("|", title, name, adr1, adr2, bonus), String.join("|", got));
		for (int i = 1; i <= 15; i++) {
			View place = claim.findViewById(id(claim, String.format("stamp%02d%s", i, page)));
			// Places past the trophy are hidden, except places 1 and 2. With 2 of 6 stamps, places
			// 1 and 2 are stamps, 3 to 6 are empty, 7 is the trophy and 8 to 15 are hidden.
			if (i > total + 1 && i > 2)
				assertEquals("stamp " + i, View.INVISIBLE, place.getVisibility());
			else
				assertEquals("stamp " + i, i <= stamps ? R.drawable.stamp : i == total + 1 ? R.drawable.stamp_trophy : R.drawable.stamp_empty,
						shadowOf(((ImageView) place).getDrawable()).getCreatedFromResId());
		}
	}

	private static int id(PoteoClaimActivity claim, String name) {
		// Ids are found by name so that one helper serves both pages; an unknown name gives 0.
		return claim.getResources().getIdentifier(name, "id", claim.getPackageName());
	}

	/** A call from another phone of the demo account to the backend. */
	private static String server(String method, String path, String form) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost/" + path).openConnection();
		c.setRequestMethod(method);
		c.setRequestProperty("Authorization", "Basic "
				+ Base64.getEncoder().encodeToString((PoteoHost.EMAIL + ":" + PoteoHost.PASSWORD).getBytes(StandardCharsets.UTF_8)));
		if (form != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		}
		// Reading the body sends the request, and an error status throws IOException here.
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}
}
