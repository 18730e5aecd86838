/*
 * Tests startup of the tabbed host. It checks the five labelled tabs and that the profile tab is
 * selected first. It checks that the location comes from the last known GPS fix and changes with a
 * new fix. It checks that the server clock difference stays near zero in summer time, and that a
 * disabled GPS leads to the location settings. Location provider state is set up before start
 * because startup reads it.
 */
package com.zalnovel.poteo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TabWidget;
import android.widget.TextView;

import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

/** The start. */
@RunWith(RobolectricTestRunner.class)
public class PoteoActivityTest {

	@Test
	public void startsOnProfileTabWithFiveTabsAndReadsLocation() {
		// The last known fix is set before start, because startup reads it.
		ShadowLocationManager lm = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
		lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(60.1699);
		fix.setLongitude(24.9384);
		fix.setAccuracy(12f);
		lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

		PoteoActivity poteo = PoteoHost.start();

		TabWidget tabs = poteo.getTabWidget();
		assertEquals(5, tabs.getTabCount());
		String[] labels = { "Check in", "Bonus", "List", "Map", "Profile" };
		for (int i = 0; i < 5; i++)
			assertEquals(labels[i], ((TextView) tabs.getChildTabViewAt(i).findViewById(android.R.id.title)).getText().toString());
		assertEquals("profile", poteo.getTabHost().getCurrentTabTag());
		PoteoProfileActivity profile = (PoteoProfileActivity) poteo.getLocalActivityManager().getActivity("profile");
		PoteoHost.waitFor(() -> profile.findViewById(R.id.login_email_edit) != null && profile.findViewById(R.id.login_email_edit).isShown());
		// UserData keeps the coordinates as strings.
		assertEquals("60.1699", UserData.getLat());
		assertEquals("24.9384", UserData.getLng());

		// A new fix replaces it
		fix.setLatitude(60.2);
		lm.simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("60.2", UserData.getLat());
	}

	/** A phone in a zone with summer time, in its summer: the app reads the server's clock as its own. */
	@Test
	public void serverClockReadsRightInSummerTime() {
		TimeZone phone = TimeZone.getDefault();
		TimeZone summer = TimeZone.getTimeZone("Europe/Helsinki");
		// Falls back to a southern-hemisphere zone when the first zone is not in summer time on
		// the test date.
		if (!summer.inDaylightTime(new Date()))
			summer = TimeZone.getTimeZone("Australia/Sydney");
		TimeZone.setDefault(summer);
		try {
			PoteoHost.startLoggedIn();
			// The difference from the server's clock must stay within 5 of zero.
			assertEquals(0, UserData.getTimediff(), 5);
		} finally {
			// The default zone is restored even on failure, so later tests keep the phone's zone.
			TimeZone.setDefault(phone);
		}
	}

	@Test
	public void withoutGpsAsksToEnableLocation() {
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		PoteoActivity poteo = PoteoHost.start();
		assertTrue(ShadowToast.showedToast(poteo.getString(R.string.enable_gps)));
		ShadowActivity shadow = (ShadowActivity) Shadow.extract(poteo);
		Intent started;
		// Drains started intents until one opens the location settings or none are left. A
		// non-null result means it was found.
		while ((started = shadow.getNextStartedActivity()) != null && !Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(started.getAction()))
			;
		assertNotNull(started);
	}
}
