/*
 * Tests the map tab. The map activity is reached by its map tag, and its static per-category
 * overlays itemizedOverlay1 to itemizedOverlay20 and its progress dialog are read by reflection.
 * The first test waits for the loading thread to finish. It then checks the cafe layer, how the
 * map follows fixes, the centre button, and a marker tap that opens the venue in the list tab. It
 * also checks that location updates stop while the map is not shown. The second test replaces the
 * shared venue list with made-up venues to check how types and statuses are sorted into layers.
 */
package com.zalnovel.poteo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Point;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

/** The map tab. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

	/**
	 * Index i belongs to layer i + 1, so cafe at index 5 is layer 6.
	 */
	private static final String[] TYPES = { "accommodations", "autoservice", "bar", "beauty", "burger", "cafe", "cocktail", "disco", "event",
			"fashion", "hairdresser", "health", "hotdog", "icecream", "leisure", "other", "restaurant", "zalnovel", "shopping", "unknown" };

	@Test
	public void showsVenuesFollowsFirstFixRecentresAndMarkerOpensVenue() throws InterruptedException {
		// GPS is enabled before start so the map's location overlay can register for updates.
		ShadowLocationManager lm = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
		lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		PoteoActivity poteo = PoteoHost.startLoggedIn();
		// The user has looked at the list before the map (the list tab's first start opens its list)
		poteo.getTabWidget().getChildAt(2).performClick();
		poteo.getTabWidget().getChildAt(3).performClick();
		MyMapActivity map = (MyMapActivity) poteo.getLocalActivityManager().getActivity("map");
		// The progress dialog is a private static field, so it is read by reflection.
		ProgressDialog progress = (ProgressDialog) ReflectionHelpers.getStaticField(MyMapActivity.class, "m_ProgressDialog");
		// The layers the map draws change only on the UI thread, not on the loading thread
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("MagentoBackground"))
				t.join();
		// Once the loader thread has ended, the cafe layer still holds only its placeholder. The
		// venue is added later, on the UI thread.
		assertEquals(1, layer(6).size());
		PoteoHost.waitFor(() -> !progress.isShowing());
		MapView mapView = (MapView) map.findViewById(R.id.mapview);
		// The server's cafe sits in the cafe layer after that layer's placeholder
		MapItemizedOverlay cafes = layer(6);
		// The layer holds the placeholder plus the server's cafe. The item snippet carries the
		// venue id as text.
		assertEquals(2, cafes.size());
		assertEquals("Kahvila Satama", cafes.createItem(1).getTitle());
		assertEquals("1", cafes.createItem(1).getSnippet());
		assertTrue(mapView.getOverlays().contains(cafes));
		// The layer is added to the map only once.
		assertEquals(1, mapView.getOverlays().stream().filter(o -> o == cafes).count());
		// The location overlay is last in the list.
		assertTrue(mapView.getOverlays().get(mapView.getOverlays().size() - 1) instanceof MyLocationOverlay);
		assertTrue(listening(map));
		assertEquals(16, (int) ReflectionHelpers.getField(mapView, "zoom"));

		// The first fix (the user stands at the cafe) centres the map; later ones do not
		PoteoHost.moveTo(60.1668, 24.9532, map);
		// Degrees are stored as microdegrees, so 60.1668 becomes 60166800.
		assertCentre(mapView, 60166800, 24953200);
		// A second fix leaves the centre where the first fix put it.
		PoteoHost.moveTo(60.17, 24.94, map);
		assertCentre(mapView, 60166800, 24953200);
		mapView.getController().setZoom(12);
		// The centre button moves to the latest fix and resets the zoom from 12 back to 16.
		centreButton(mapView).performClick();
		assertCentre(mapView, 60170000, 24940000);
		assertEquals(16, (int) ReflectionHelpers.getField(mapView, "zoom"));

		// Tapping the cafe's marker shows its dialog; its button opens the venue in the list tab
		PoteoHost.moveTo(60.1668, 24.9532, map);
		// Centring on the cafe's fix puts its marker where the tap below lands.
		centreButton(mapView).performClick();
		tapMarker(mapView, new GeoPoint(60166800, 24953200));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Kahvila Satama", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("list", poteo.getTabHost().getCurrentTabTag());
		// UserData holds venue id 1 and caller value 4 for the list tab to read.
		assertEquals(1, UserData.getListVenue());
		assertEquals(4, UserData.getListCaller());
		PoteoListActivity list = (PoteoListActivity) poteo.getLocalActivityManager().getActivity("list");
		// The venue page loads in the background, so the test polls until the address view is
		// shown.
		PoteoHost.waitFor(() -> list.findViewById(R.id.textViewContactAddress) != null && list.findViewById(R.id.textViewContactAddress).isShown());
		assertTrue(((TextView) list.findViewById(R.id.textViewContactAddress)).getText().toString().startsWith("Etelaranta 14"));
		// Away from the map its location overlay takes no fixes; back on the map it does again
		assertFalse(listening(map));
		poteo.getTabWidget().getChildAt(3).performClick();
		assertTrue(listening(map));
	}

	/**
	 * True when any registered location listener is a MyLocationOverlay.
	 */
	private static boolean listening(MyMapActivity map) {
		return shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().stream()
				.anyMatch(l -> l instanceof MyLocationOverlay);
	}

	@Test
	public void eachTypeHasItsLayerUnknownGoesToCafesOnlyOpenVenuesShown() {
		PoteoActivity poteo = PoteoHost.startLoggedIn();
		// Builds one open venue per entry in TYPES, with ids 100 to 119. It adds one of type
		// sauna, which is not in TYPES, with id 200, and three bars with statuses 1 to 3, ids 301
		// to 303. This list replaces the shared one before the map opens.
		ArrayList<PoteoVenue> venues = new ArrayList<PoteoVenue>();
		for (int i = 0; i < TYPES.length; i++)
			venues.add(venue(100 + i, TYPES[i], 0));
		venues.add(venue(200, "sauna", 0));
		for (int status = 1; status <= 3; status++)
			venues.add(venue(300 + status, "bar", status));
		PoteoActivity.poteoVenues = venues;
		poteo.getTabWidget().getChildAt(3).performClick();
		ProgressDialog progress = (ProgressDialog) ReflectionHelpers.getStaticField(MyMapActivity.class, "m_ProgressDialog");
		PoteoHost.waitFor(() -> !progress.isShowing());
		for (int n = 1; n <= 20; n++) {
			MapItemizedOverlay layer = layer(n);
			// Each layer holds its placeholder and one venue. Layer 6 also gets the sauna, so it
			// has 3. The bars with a non-zero status reach no layer, so the bar layer also has 2.
			assertEquals(TYPES[n - 1], n == 6 ? 3 : 2, layer.size());
			// Layer n holds venue id 100 + (n - 1), so its first real item's snippet is 99 + n.
			assertEquals(String.valueOf(99 + n), layer.createItem(1).getSnippet());
		}
		assertEquals("200", layer(6).createItem(2).getSnippet());
		// Degrees become microdegrees, cut toward zero
		GeoPoint p = layer(1).createItem(1).getPoint();
		assertEquals(45464203, p.getLatitudeE6());
		assertEquals(-9189982, p.getLongitudeE6());
	}

	private static PoteoVenue venue(int id, String type, int status) {
		PoteoVenue v = new PoteoVenue();
		v.setVenueId(id);
		v.setVenueName("V" + id);
		v.setVenueType(type);
		v.setStatus(status);
		v.setLat(45.4642035);
		v.setLon(-9.1899825);
		return v;
	}

	/** The button drawn over the map. */
	private static View centreButton(MapView mapView) {
		// The button is the second child of the map view's parent.
		return ((ViewGroup) mapView.getParent()).getChildAt(1);
	}

	private static MapItemizedOverlay layer(int n) {
		return ReflectionHelpers.getStaticField(MyMapActivity.class, "itemizedOverlay" + n);
	}

	private static void assertCentre(MapView mapView, int latE6, int lngE6) {
		// The centre is read from the map view's field and compared with a tolerance of 1
		// microdegree.
		GeoPoint c = ReflectionHelpers.getField(mapView, "center");
		assertEquals(latE6, c.getLatitudeE6(), 1);
		assertEquals(lngE6, c.getLongitudeE6(), 1);
	}

	/** Taps the map just above the point, where a marker standing on it is drawn. */
	private static void tapMarker(MapView mapView, GeoPoint at) {
		// toPixels is called by reflection, and the tap is placed 4 pixels above that point.
		Point px = ReflectionHelpers.callInstanceMethod(mapView, "toPixels", ReflectionHelpers.ClassParameter.from(GeoPoint.class, at));
		long now = SystemClock.uptimeMillis();
		mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, px.x, px.y - 4, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, px.x, px.y - 4, 0));
	}
}
