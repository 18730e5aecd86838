/*
 * Drives the profile tab end to end under Robolectric. Each test starts the app through PoteoHost,
 * which reruns the backend server's seed loader and clears UserData and the venue, chain, offer,
 * bonus and message lists. The tests then act as a user: they type into fields and tap views found
 * by their label text. Because replies from the server arrive later, most checks go through
 * PoteoHost.waitFor, which idles the main looper and polls every 20 ms for up to 30 seconds. The
 * first group covers each job of the tab and the second covers the refusals.
 */
package com.zalnovel.poteo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** The profile tab (log in, sign up, password, profile, log out, push, intro and terms). */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	// ---------------------------------------------------------------- one test per job

	@Test
	public void logInLoadsAccountAndNextStartLogsInWithSavedLogin() {
		// startLoggedIn returns only once UserData says logged in and the profile page's edit text
		// is shown, so the login round trip is over here.
		PoteoProfileActivity profile = profile(PoteoHost.startLoggedIn());
		assertTrue(ShadowToast.showedToast(profile.getString(R.string.login_logged_in)));
		// start() replaced these lists with empty ones, so a non-empty list can only have come
		// from the account data that this login loaded.
		assertFalse(PoteoActivity.poteoVenues.isEmpty());
		assertFalse(PoteoActivity.poteoChains.isEmpty());
		assertFalse(PoteoActivity.poteoBonuses.isEmpty());
		assertFalse(PoteoActivity.poteoOffers.isEmpty());
		assertEquals("Demo", text(profile, R.id.fornavn_text));
		assertEquals("Female", text(profile, R.id.gender_text));

		// Next start: nobody types, the saved login is used
		PoteoProfileActivity next = profile(PoteoHost.start());
		PoteoHost.waitFor(() -> UserData.getLoggedIn() && shown(next, R.id.redigerProfilText));
		assertEquals(PoteoHost.EMAIL, UserData.getEmail());
		assertEquals("User", text(next, R.id.efternavn_text));
	}

	@Test
	public void signUpMakesAccountAndOpensIntro() {
		// loginPage returns after the start's own login attempt has closed its dialog; with no
		// saved login, the login page stays up.
		PoteoProfileActivity profile = loginPage(PoteoHost.start());
		type(profile, R.id.login_email_edit, "new@poteo.example");
		type(profile, R.id.login_pw_edit, "secret");
		PoteoHost.click(profile, R.string.LoginView_btn_signup);
		// The sign-up page takes over the e-mail that was typed on the login page.
		assertEquals("new@poteo.example", text(profile, R.id.create_email_edit));
		type(profile, R.id.create_pw2_edit, "secret");
		PoteoHost.click(profile, R.string.Signup_complete_signup_button);
		// The intro only opens once the server has accepted the new account, which its sign-up
		// call marks with error 0.
		PoteoHost.waitFor(() -> shown(profile, R.id.introWebView));

		// Back from the intro logs in with the new account
		profile.onBackPressed();
		PoteoHost.waitFor(() -> UserData.getLoggedIn() && shown(profile, R.id.redigerProfilText));
		assertEquals("new@poteo.example", UserData.getEmail());
	}

	@Test
	public void passwordRecoverySendsTheEmail() {
		// In the server's seed the demo address belongs to an account, so the first request is
		// reported as sent.
		PoteoProfileActivity profile = loginPage(PoteoHost.start());
		PoteoHost.click(profile, R.string.LoginView_btn_forgot);
		type(profile, R.id.recover_email_text, PoteoHost.EMAIL);
		PoteoHost.click(profile, R.string.LoginView_btn_forgot_request_password);
		// alert() dismisses the dialog after reading it, so the second alert() below waits for a
		// new dialog rather than returning this one.
		assertEquals("Request complete\nA new password will be sent to demo@poteo.example.", alert());
		assertTrue(shown(profile, R.id.login_email_edit));

		// An address the server does not know is not reported as sent
		PoteoHost.click(profile, R.string.LoginView_btn_forgot);
		type(profile, R.id.recover_email_text, "nobody@poteo.example");
		PoteoHost.click(profile, R.string.LoginView_btn_forgot_request_password);
		// This text is the server's own "return" message for an address that has no account.
		assertEquals("Unknown e-mail address", alert());
	}

	@Test
	public void editedProfileIsSavedOnServerAndPhone() {
		PoteoProfileActivity profile = profile(PoteoHost.startLoggedIn());
		// This opens the personal info page inside the same activity, where the edit fields live.
		PoteoHost.click(profile, R.string.SettingsView_TITLE_PERSONAL_INFO_VIEW);
		type(profile, R.id.fornavn_text, "Anna");
		type(profile, R.id.efternavn_text, "Virtanen");
		// The gender goes male, female, not set, male
		profile.findViewById(R.id.gender_text).performClick();
		assertEquals("Not set", text(profile, R.id.gender_text));
		profile.findViewById(R.id.gender_text).performClick();
		assertEquals("Male", text(profile, R.id.gender_text));
		profile.findViewById(R.id.textBirthdate).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months start at 0, so month 6 is July. That is why the page shows 15-7-1990.
		picker.updateDate(1990, 6, 15);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the looper runs the work posted by the dialog's button, so the page shows the new
		// date before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("15-7-1990", text(profile, R.id.textBirthdate));
		type(profile, R.id.edit_pw1_text, "newpass");
		type(profile, R.id.edit_pw2_text, "newpass");
		PoteoHost.click(profile, R.string.UserInfo_save);
		SharedPreferences saved = profile.getSharedPreferences(PoteoProfileActivity.PREFS_NAME, 0);
		// The save completes after a reply from the server, so the test polls the stored password
		// instead of reading it at once. It only reads the first name after the password has
		// changed.
		PoteoHost.waitFor(() -> "newpass".equals(saved.getString(PoteoProfileActivity.PREF_PASSWORD, "")));
		assertEquals("Anna", saved.getString(PoteoProfileActivity.PREF_FORNAVN, ""));

		PoteoHost.click(profile, R.string.button_cancel);
		assertTrue(shown(profile, R.id.redigerProfilText));
		// Reloading logs in with the new password and shows what the server kept
		PoteoHost.click(profile, R.string.SettingsView_btn_reload);
		PoteoHost.waitFor(() -> UserData.getLoggedIn() && shown(profile, R.id.redigerProfilText));
		assertEquals("Virtanen", text(profile, R.id.efternavn_text));
		assertEquals("Male", text(profile, R.id.gender_text));
		assertEquals("15-7-1990", text(profile, R.id.textBirthdate));
	}

	@Test
	public void logOutShowsLoginPageAndReloadLogsInAgain() {
		PoteoProfileActivity profile = profile(PoteoHost.startLoggedIn());
		// Clearing the toasts means the check below proves that this reload showed the toast, not
		// the earlier startLoggedIn.
		ShadowToast.reset();
		PoteoHost.click(profile, R.string.SettingsView_btn_reload);
		PoteoHost.waitFor(() -> UserData.getLoggedIn() && shown(profile, R.id.redigerProfilText));
		assertTrue(ShadowToast.showedToast(profile.getString(R.string.login_logged_in)));

		PoteoHost.click(profile, R.string.Buttons_btn_logout);
		// Logging out needs no reply from the server, so it is checked at once without waitFor.
		assertFalse(UserData.getLoggedIn());
		assertTrue(shown(profile, R.id.login_email_edit));
		assertEquals(PoteoHost.EMAIL, text(profile, R.id.login_email_edit));
		// The default "?" tells a stored empty password apart from a missing key: logout leaves
		// the key with an empty value.
		assertEquals("", profile.getSharedPreferences(PoteoProfileActivity.PREFS_NAME, 0).getString(PoteoProfileActivity.PREF_PASSWORD, "?"));
	}

	@Test
	public void pushArchiveListsMessagesWithVenueNames() {
		PoteoProfileActivity profile = profile(PoteoHost.startLoggedIn());
		PoteoHost.click(profile, R.string.UserInfo_push);
		// Rows are counted only once the archive has loaded; three is the number of messages the
		// demo account holds.
		PoteoHost.waitFor(() -> profile.getListView().getChildCount() == 3);
		View row = profile.getListView().getChildAt(0);
		// The server's archive sends only a venue id per message, so this name comes from the
		// app's own venue lookup.
		assertEquals("Kahvila Satama", text(row, R.id.push_top_text));
		assertEquals("Fresh cinnamon buns until noon!", text(row, R.id.push_text));
		assertEquals("2024-05-02 09:15:00", text(row, R.id.push_timestamp));

		profile.onBackPressed();
		assertTrue(shown(profile, R.id.redigerProfilText));
	}

	@Test
	public void secondLogInSendsRegistrationIdAndPushWakesPhone() {
		PoteoProfileActivity profile = profile(PoteoHost.startLoggedIn());
		// The first login only registers with the push service (an earlier test's late answer may
		// still be logged, so the log starts here)
		assertFalse(GCMRegistrar.getRegistrationId(profile).isEmpty());
		ShadowLog.clear();
		PoteoHost.click(profile, R.string.SettingsView_btn_reload);
		// A reload counts as a second login, which sends the id. The test waits until the reply is
		// logged, then checks it carries error 0, the server's code for a stored token.
		PoteoHost.waitFor(() -> logged("pushreg result:"));
		assertTrue(logged("pushreg result:{\"error\":0"));

		// The intent carries the action and "message" extra that the app's receiver listens for.
		// The log line below shows that the receiver handled it.
		profile.sendBroadcast(new Intent("com.zalnovel.poteo.DISPLAY_MESSAGE").putExtra("message", "Hello"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(logged("Push registration: Hello"));
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertNotNull(lock);
		// A wake lock that exists but is no longer held shows that the receiver took it and
		// released it.
		assertFalse(lock.isHeld());
	}

	@Test
	public void introShowsServerPageAndTermsOpenBrowser() {
		PoteoActivity poteo = PoteoHost.startLoggedIn();
		PoteoProfileActivity profile = profile(poteo);
		PoteoHost.click(profile, R.string.MainUI_terms_btn_view);
		ShadowActivity shadow = (ShadowActivity) Shadow.extract(poteo);
		Intent started;
		// The shadow records every activity started from PoteoActivity, including the tabs. The
		// loop skips entries until the first ACTION_VIEW, which is the browser opened for the
		// terms.
		while ((started = shadow.getNextStartedActivity()) != null && !Intent.ACTION_VIEW.equals(started.getAction()))
			;
		assertEquals("http://localhost/terms/user/index.php?lang=en", started.getDataString());

		PoteoHost.click(profile, R.string.UserInfo_intro);
		assertTrue(shown(profile, R.id.introWebView));
		assertEquals("http://localhost/intro/index.php?lang=en", shadowOf((WebView) profile.findViewById(R.id.introWebView)).getLastLoadedUrl());
		// Opening the intro hides the tab bar; the back press below must make it show again.
		assertTrue(UserData.getHideTabHost());
		profile.onBackPressed();
		PoteoHost.waitFor(() -> UserData.getLoggedIn() && shown(profile, R.id.redigerProfilText));
		assertFalse(UserData.getHideTabHost());
	}

	// ---------------------------------------------------------------- error paths

	@Test
	public void logInRefusesEmptyFieldsAndWrongPassword() {
		PoteoProfileActivity profile = loginPage(PoteoHost.start());
		type(profile, R.id.login_email_edit, PoteoHost.EMAIL);
		PoteoHost.click(profile, R.string.LoginView_btn_login);
		// The e-mail is filled and the password is empty, so the app refuses before any request
		// with a toast, not an alert.
		assertEquals("Indtast et kodeord", ShadowToast.getTextOfLatestToast());
		type(profile, R.id.login_email_edit, "");
		type(profile, R.id.login_pw_edit, PoteoHost.PASSWORD);
		PoteoHost.click(profile, R.string.LoginView_btn_login);
		assertEquals("Indtast valid E-mail", ShadowToast.getTextOfLatestToast());

		type(profile, R.id.login_email_edit, PoteoHost.EMAIL);
		type(profile, R.id.login_pw_edit, "wrong");
		PoteoHost.click(profile, R.string.LoginView_btn_login);
		// For a wrong password the server answers 401, and the app shows its login error as an
		// alert and stays on the login page.
		assertEquals(profile.getString(R.string.MainUI_login_error_msg), alert());
		assertFalse(UserData.getLoggedIn());
		assertTrue(shown(profile, R.id.login_email_edit));
	}

	@Test
	public void signUpRefusesBadEmailUnequalPasswordsAndTakenEmail() {
		PoteoProfileActivity profile = loginPage(PoteoHost.start());
		PoteoHost.click(profile, R.string.LoginView_btn_signup);
		// Each row holds the e-mail, the first password, the repeat and the expected message. The
		// third row fails only at the server, because the demo e-mail already has an account.
		String[][] cases = { { "no-email", "a", "a", profile.getString(R.string.Validations_error_email_invalid) },
				{ "new@poteo.example", "a", "b", profile.getString(R.string.Validations_error_password_mismatch) },
				{ PoteoHost.EMAIL, "a", "a", profile.getString(R.string.Signup_error_email_unavailable) } };
		for (String[] c : cases) {
			// All three fields are retyped on each pass, because closing the alert leaves the
			// sign-up page with the last values in place.
			type(profile, R.id.create_email_edit, c[0]);
			type(profile, R.id.create_pw1_edit, c[1]);
			type(profile, R.id.create_pw2_edit, c[2]);
			PoteoHost.click(profile, R.string.Signup_complete_signup_button);
			// The e-mail is given as the assertion's message, so a failing case names itself.
			assertEquals(c[0], c[3], alert());
		}
	}

	@Test
	public void profileSaveRefusesUnequalPasswordsAndEmailSaveNeedsPassword() {
		PoteoProfileActivity profile = profile(PoteoHost.startLoggedIn());
		PoteoHost.click(profile, R.string.SettingsView_TITLE_PERSONAL_INFO_VIEW);
		type(profile, R.id.edit_pw1_text, "one");
		type(profile, R.id.edit_pw2_text, "two");
		PoteoHost.click(profile, R.string.UserInfo_save);
		assertEquals(profile.getString(R.string.Signup_error_password_mismatch), alert());

		// An e-mail the server refuses: the phone keeps the login it had
		type(profile, R.id.edit_email_text, "anna");
		type(profile, R.id.edit_pw1_text, "newpass");
		type(profile, R.id.edit_pw2_text, "newpass");
		PoteoHost.click(profile, R.string.UserInfo_save);
		assertEquals(profile.getString(R.string.Signup_error_email_invalid), alert());
		assertEquals(PoteoHost.PASSWORD, profile.getSharedPreferences(PoteoProfileActivity.PREFS_NAME, 0).getString(PoteoProfileActivity.PREF_PASSWORD, ""));
		assertEquals(PoteoHost.EMAIL, UserData.getEmail());

		type(profile, R.id.edit_pw1_text, "");
		type(profile, R.id.edit_pw2_text, "");
		// This button saves the e-mail, which needs the password. With both password fields empty,
		// the app shows the auth error title as a toast.
		PoteoHost.click(profile, R.string.UserInfo_description_password);
		assertEquals(profile.getString(R.string.MainUI_auth_error_title), ShadowToast.getTextOfLatestToast());

		// With the password, the RestClient save posts the e-mail as typed to profile/
		type(profile, R.id.edit_email_text, "Demo@Poteo.example");
		type(profile, R.id.edit_pw1_text, PoteoHost.PASSWORD);
		type(profile, R.id.edit_pw2_text, PoteoHost.PASSWORD);
		PoteoHost.click(profile, R.string.UserInfo_description_password);
		PoteoHost.click(profile, R.string.button_cancel);
		PoteoHost.click(profile, R.string.SettingsView_btn_reload);
		PoteoHost.waitFor(() -> UserData.getLoggedIn() && shown(profile, R.id.redigerProfilText));
		// The server finds the login e-mail ignoring case, so the reload still logs in and shows
		// the e-mail in the case it was stored.
		assertEquals("Demo@Poteo.example", text(profile, R.id.edit_email_text));
	}

	// ---------------------------------------------------------------- helpers

	private static PoteoProfileActivity profile(PoteoActivity poteo) {
		// "profile" is the tag of the tab that holds PoteoProfileActivity in PoteoActivity's
		// LocalActivityManager.
		return (PoteoProfileActivity) poteo.getLocalActivityManager().getActivity("profile");
	}

	/** The login page once the start's own login attempt is over. */
	private static PoteoProfileActivity loginPage(PoteoActivity poteo) {
		PoteoProfileActivity profile = profile(poteo);
		// Unlike PoteoHost.logIn, this check expects the start to have shown a dialog by the time
		// the login field is shown.
		PoteoHost.waitFor(() -> shown(profile, R.id.login_email_edit) && !ShadowDialog.getLatestDialog().isShowing());
		return profile;
	}

	/** Taps the field and types into it, as a user does. */
	private static void type(Activity activity, int id, String text) {
		EditText field = (EditText) activity.findViewById(id);
		// Focus comes first, as a tap would give it, so any focus handling on the page runs before
		// the text changes.
		field.requestFocus();
		field.setText(text);
	}

	private static boolean shown(Activity activity, int id) {
		View view = activity.findViewById(id);
		// isShown is false when the view or any ancestor is not visible, so pages hidden in the
		// same layout do not count.
		return view != null && view.isShown();
	}

	private static String text(Activity activity, int id) {
		// The search covers the whole window, so ids on any page of the activity are found.
		return text(activity.getWindow().getDecorView(), id);
	}

	private static String text(View view, int id) {
		// This fails with a ClassCastException if the id is not a TextView; EditText fields pass
		// because EditText extends TextView.
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The message of the next alert the app shows, which is then closed. */
	private static String alert() {
		// The test waits for a dialog that is both the latest one and showing, so an alert
		// dismissed earlier is not read again.
		PoteoHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		return message;
	}

	private static boolean logged(String start) {
		// Only lines logged with the tag "PoteoProfile" are checked, and a line matches if it
		// begins with the given text.
		return ShadowLog.getLogsForTag("PoteoProfile").stream().anyMatch(l -> l.msg.startsWith(start));
	}
}
