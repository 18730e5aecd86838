/*
 * Drives check-in under Robolectric three ways: a QR code returned by ScannerActivity to the
 * check-in tab, an NFC tag given to ScanQRActivity, and preview frames fed to CameraTestActivity
 * hosted as a tab. Each test sets a last known GPS fix, logs in, and checks the alert text and
 * which tab is current afterwards. scan replays the scanner's round trip by stopping the main
 * activity, running the scanner on a generated frame and delivering its result under the id scan.
 * frame renders the QR code into NV21 pixels so the scanners decode a real image.
 */
package com.zalnovel.poteo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.AlertDialog;
import android.app.ComponentCaller;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.location.LocationManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/** Check-in by QR scan, by NFC tag and by the ZBar camera screen, and the refusals. */
@RunWith(RobolectricTestRunner.class)
public class CheckInTest {
	/** Kahvila Satama (code K1001), where the demo account has 9 of 10 stamps. */
	static final double CAFE_LAT = 60.1668, CAFE_LNG = 24.9532;

	@Test
	public void qrScanChecksInAndOpensTheVenue() throws Exception {
		PoteoActivity poteo = startAt(CAFE_LAT, CAFE_LNG);
		// The list was opened before: opened first by a check-in, PoteoListActivity.onCreate resets its state to the list
		tab(poteo, 2);
		tab(poteo, 0);
		scan(poteo, "http://poteo.example/checkin?K1001");

		// The tenth stamp completes the café card, hence the bonus wording; the app then switches
		// to the list showing the venue.
		assertEquals("Welcome to Kahvila Satama! Your visit has released a bonus.", alertText());
		assertEquals("list", poteo.getTabHost().getCurrentTabTag());
		assertTrue(shows(poteo.getLocalActivityManager().getActivity("list"), "Kahvila Satama"));
		// No further scanner request is pending after the check-in.
		assertNull(scannerRequest(poteo));
	}

	@Test
	public void cancelledScanStaysClosedUntilScanAgain() throws Exception {
		PoteoActivity poteo = startAt(CAFE_LAT, CAFE_LNG);
		tab(poteo, 0);
		// Backing out sends no code, and the app opens no scanner of its own until scan again is
		// tapped.
		scan(poteo, null);
		assertNull(scannerRequest(poteo));
		PoteoHost.click(poteo.getLocalActivityManager().getActivity("scan"), R.string.CheckIn_BTN_SCAN_AGAIN);
		assertNotNull(scannerRequest(poteo));
	}

	/** Each refusal shows its alert, whose "scan again" reopens the scanner; the check-in tab opens it too. */
	@Test
	public void refusalsShowTheirAlerts() throws Exception {
		PoteoActivity poteo = startAt(CAFE_LAT, CAFE_LNG);
		tab(poteo, 0);
		scan(poteo, "http://poteo.example/checkin?X9999");
		assertEquals("This code does not belong to a Poteo venue.", alertText());
		scanAgain(poteo, "http://poteo.example/checkin?J1006");
		assertEquals("This venue is closed.", alertText());
		// A fix away from the venue gets the too-far refusal.
		PoteoHost.moveTo(60.1690, 24.9322);
		scanAgain(poteo, "http://poteo.example/checkin?K1001");
		assertEquals("You are too far from the venue to check in.", alertText());
		PoteoHost.moveTo(CAFE_LAT, CAFE_LNG);
		// Back at the venue the check-in succeeds and switches to the list, so tab 0 is opened
		// again before the repeat is refused.
		scanAgain(poteo, "http://poteo.example/checkin?K1001");
		assertEquals("list", poteo.getTabHost().getCurrentTabTag());
		tab(poteo, 0);
		scan(poteo, "http://poteo.example/checkin?K1001");
		assertEquals("You have already checked in here with Poteo. Please try again later.", alertText());
		PoteoHost.moveTo(60.4518, 22.2666);
		// T1008 from this fix gets the text for error 5, with the app name filled in.
		scanAgain(poteo, "http://poteo.example/checkin?T1008");
		assertEquals(poteo.getString(R.string.scan_error_5, poteo.getString(R.string.app_name)), alertText());
		PoteoHost.moveTo(CAFE_LAT, CAFE_LNG);
		// A refusal the app has no text for shows the server's
		UserData.setPassword("changed elsewhere");
		// The wrong password makes the server refuse the scan with its own message.
		scanAgain(poteo, "http://poteo.example/checkin?K1001");
		assertEquals("Wrong e-mail or password", alertText());
	}

	@Test
	public void nfcTagChecksIn() {
		ShadowNfcAdapter.setNfcHardwareExists(true);
		// NFC is turned on both in the adapter shadow and as a package manager feature.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		startAt(60.1843, 24.9497);
		NdefMessage tag = new NdefMessage(NdefRecord.createUri("http://poteo.example/checkin?B1002"));
		// The tag carries one URI record in the same form as the QR codes, inside the discovered
		// intent's message array extra.
		Intent touched = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] { tag });

		// setup creates, starts and resumes the screen with the tag intent, which sends the
		// check-in.
		ActivityController<ScanQRActivity> screen = Robolectric.buildActivity(ScanQRActivity.class, touched).setup();
		PoteoHost.waitFor(() -> alert() != null);
		assertEquals("Welcome to Baari Kallio! Your visit is registered.", alertText());
		// The NFC screen opens no other activity after its check-in.
		assertNull(shadowOf(screen.get()).getNextStartedActivity());
		// Coming back to the screen sends no second check-in for the same touch
		alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		screen.pause().resume();
		// A progress dialog would mean a new request had been sent.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
	}

	/** CameraTestActivity hosted as the "ZBAR" tab of the view_scan_config "1" flavour. */
	@Test
	public void zbarScreenChecksInAndScanButtonRestarts() throws Exception {
		PoteoActivity poteo = startAt(CAFE_LAT, CAFE_LNG);
		tab(poteo, 2);
		tab(poteo, 4);
		// Started and shown as TabHost does for a tab; its camera preview's surface comes up
		Window window = poteo.getLocalActivityManager().startActivity("ZBAR", new Intent(poteo, CameraTestActivity.class));
		// Adding the decor view to the tab content attaches the hosted window, as the tab host
		// does for its content.
		poteo.getTabHost().getTabContentView().addView(window.getDecorView());
		CameraTestActivity zbar = (CameraTestActivity) poteo.getLocalActivityManager().getActivity("ZBAR");
		ShadowCamera camera = previewCamera(zbar);

		camera.invokePreviewCallback(frame("http://poteo.example/checkin?X9999"));
		PoteoHost.waitFor(() -> alert() != null);
		assertEquals("This code does not belong to a Poteo venue.", alertText());
		alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Scanning stopped at the code: frames go unread until the scan button
		camera.invokePreviewCallback(frame("http://poteo.example/checkin?K1001"));
		shadowOf(Looper.getMainLooper()).idle();
		// Idling runs anything queued; no alert means the frame went unread.
		assertNull(alert());
		// The scan button turns decoding back on, so the same frame now checks in.
		zbar.findViewById(R.id.qrscan_btn).performClick();
		camera.invokePreviewCallback(frame("http://poteo.example/checkin?K1001"));
		PoteoHost.waitFor(() -> alert() != null);
		assertEquals("Welcome to Kahvila Satama! Your visit has released a bonus.", alertText());
		assertEquals("list", poteo.getTabHost().getCurrentTabTag());
		assertTrue(shows(poteo.getLocalActivityManager().getActivity("list"), "Kahvila Satama"));

		// "Scan again" over the list waits for the screen, which scans with its camera opened again
		alert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// previewCamera reads mCamera again, so frames go to the camera of the restarted screen.
		poteo.getLocalActivityManager().startActivity("ZBAR", new Intent(poteo, CameraTestActivity.class));
		camera = previewCamera(zbar);
		// With the server address at port 1 of localhost the request fails, and the real address
		// is put back before the assertion.
		UserData.setServer("http://localhost:1/");
		camera.invokePreviewCallback(frame("http://poteo.example/checkin?K1001"));
		PoteoHost.waitFor(() -> alert() != null);
		UserData.setServer(poteo.getString(R.string.server));
		assertEquals("The server sent an answer that could not be read.", alertText());
		alert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		camera.invokePreviewCallback(frame("http://poteo.example/checkin?K1001"));
		PoteoHost.waitFor(() -> alert() != null);
		// The earlier check-in still counts, so the retry after the failure is refused as a
		// repeat.
		assertEquals("You have already checked in here with Poteo. Please try again later.", alertText());
	}

	/** The camera of the screen's preview, whose surface comes up. */
	private static ShadowCamera previewCamera(CameraTestActivity zbar) {
		SurfaceView preview = (SurfaceView) ((FrameLayout) zbar.findViewById(R.id.cameraPreview)).getChildAt(0);
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(preview)).getFakeSurfaceHolder();
		// surfaceCreated and then a 480x640 surfaceChanged run the preview's own surface
		// callbacks, which for CameraPreview set the preview callback and start the preview;
		// without them, fed frames reach no callback.
		for (SurfaceHolder.Callback c : holder.getCallbacks())
			c.surfaceCreated(holder);
		holder.emitSurfaceChanged(PixelFormat.OPAQUE, 480, 640);
		// The activity's camera field is read by reflection so the test can push frames through
		// its shadow.
		return Shadow.extract(ReflectionHelpers.getField(zbar, "mCamera"));
	}

	private static void tab(PoteoActivity poteo, int i) {
		poteo.getTabWidget().getChildAt(i).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the alert's "scan again" and shows the reopened scanner the code. */
	private static void scanAgain(PoteoActivity poteo, String text) throws Exception {
		alert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		scan(poteo, text);
	}

	private PoteoActivity startAt(double lat, double lng) {
		ShadowLocationManager lm = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
		lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// The GPS provider is enabled with this last known fix before the app starts.
		lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, PoteoHost.fix(lat, lng));
		return PoteoHost.startLoggedIn();
	}

	/** The next scanner intent the app has started, or null. */
	private static Intent scannerRequest(PoteoActivity poteo) {
		ShadowActivity shadow = (ShadowActivity) Shadow.extract(poteo);
		Intent started;
		// Drains started intents in order and returns the first with the scanner action; every
		// intent read is consumed, so a later call sees only newer requests.
		while ((started = shadow.getNextStartedActivity()) != null)
			if ("com.gilvader.poteo.SCANNER".equals(started.getAction()))
				return started;
		return null;
	}

	/**
	 * The scanner covers the app, sees a frame holding the QR code of the text and answers the check-in tab,
	 * which then waits for the server's answer.
	 */
	private static void scan(PoteoActivity poteo, String text) throws Exception {
		Intent request = scannerRequest(poteo);
		assertNotNull("scanner not opened", request);
		Instrumentation android = ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
		// The main activity is paused and stopped, as when the scanner covers it.
		android.callActivityOnPause(poteo);
		android.callActivityOnStop(poteo);
		ActivityController<ScannerActivity> scanner = Robolectric.buildActivity(ScannerActivity.class, request).setup();
		// The frame goes to the scanner's camera, read by reflection; with no text, the back press
		// cancels.
		if (text != null)
			((ShadowCamera) Shadow.extract((Camera) ReflectionHelpers.getField(scanner.get(), "camera"))).invokePreviewCallback(frame(text));
		else
			scanner.get().onBackPressed();
		// Either way the scanner finishes itself with its result set.
		assertTrue(scanner.get().isFinishing());
		ShadowActivity answer = shadowOf(scanner.get());
		scanner.pause().stop().destroy();
		// The scanner's result code and intent go in with request code 0, addressed by the id scan
		// so the tab activity under that id receives them.
		ReflectionHelpers.callInstanceMethod(Activity.class, poteo, "dispatchActivityResult",
				ReflectionHelpers.ClassParameter.from(String.class, "scan"), ReflectionHelpers.ClassParameter.from(int.class, 0),
				ReflectionHelpers.ClassParameter.from(int.class, answer.getResultCode()),
				ReflectionHelpers.ClassParameter.from(Intent.class, answer.getResultIntent()),
				ReflectionHelpers.ClassParameter.from(ComponentCaller.class, null),
				ReflectionHelpers.ClassParameter.from(String.class, "ACTIVITY_RESULT"));
		// Restart, start and resume bring the main activity back, in the order the platform uses.
		android.callActivityOnRestart(poteo);
		android.callActivityOnStart(poteo);
		android.callActivityOnResume(poteo);
		if (text != null)
			PoteoHost.waitFor(() -> alert() != null);
	}

	/** A 640x480 NV21 camera preview frame showing the QR code of the text on white. */
	private static byte[] frame(String text) throws Exception {
		BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 320, 320);
		// 640 × 480 luma bytes are followed by half as many chroma bytes, 460800 in all, and the
		// chroma keeps the neutral 128.
		byte[] nv21 = new byte[640 * 480 * 3 / 2];
		Arrays.fill(nv21, (byte) 128);
		for (int y = 0; y < 480; y++)
			for (int x = 0; x < 640; x++) {
				// The 320 × 320 code is centred: offsets 160 and 80 put its corner at (160, 80).
				int qx = x - 160, qy = y - 80;
				// Dark modules get luma 16 and every other pixel gets 235, so the whole luma plane
				// is written.
				nv21[y * 640 + x] = (byte) (qx >= 0 && qy >= 0 && qx < 320 && qy < 320 && qr.get(qx, qy) ? 16 : 235);
			}
		return nv21;
	}

	/** The alert on screen (not a progress dialog), or null. */
	private static AlertDialog alert() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// ProgressDialog extends AlertDialog, so it is excluded here; a progress dialog still
		// showing counts as no alert.
		return d != null && d.isShowing() && !(d instanceof ProgressDialog) ? d : null;
	}

	private static String alertText() {
		return shadowOf(alert()).getMessage().toString();
	}

	private static boolean shows(Activity activity, String text) {
		return find(activity.getWindow().getDecorView(), text);
	}

	private static boolean find(View view, String text) {
		// Hidden views and their children are skipped, so text on an inactive tab or page does not
		// count.
		if (!view.isShown())
			return false;
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
			return true;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (find(((ViewGroup) view).getChildAt(i), text))
					return true;
		return false;
	}
}
