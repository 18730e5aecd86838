package com.zalnovel.poteo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.TabActivity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone's part for the tests and the start command: lets TabActivity start its tab activities
 * under Robolectric (shadows registered in robolectric.properties), starts the backend stand-in
 * and hosts PoteoActivity.
 */
public class PoteoHost {

	/** Lets the real TabHost code run. */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	/**
	 * Empty shadow: the real TabSpec code runs instead of Robolectric's.
	 */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/**
	 * Empty shadow over ShadowActivity, so TabActivity's own methods run.
	 */
	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivity {
	}

	/** A tab activity sees the TabActivity that started it as its parent, and its window's focus. */
	@Implements(Activity.class)
	public static class ParentActivity extends ShadowActivity {
		@Implementation
		protected Activity getParent() {
			// Reads the field the framework sets when an activity is attached with a parent, so a
			// tab activity gets its TabActivity back.
			return ReflectionHelpers.getField(realActivity, "mParent");
		}

		/** The focused view of the activity's window, as on a phone. */
		@Implementation
		protected View getCurrentFocus() {
			return realActivity.getWindow().getCurrentFocus();
		}
	}

	/**
	 * logIn only succeeds if the backend seed holds this e-mail with this password.
	 */
	public static final String EMAIL = "demo@poteo.example";
	public static final String PASSWORD = "demo123";

	/**
	 * Starts PoteoActivity as the launcher does; its tab activities start with it. The backend
	 * stand-in runs with its seed data, and the app's shared state is as at a first start.
	 */
	public static PoteoActivity start() {
		// Starts the server at most once per JVM; the Runnable it leaves in the system properties
		// then reloads the seed, so each start begins from the same data.
		backend.BackendServer.start();
		((Runnable) System.getProperties().get("poteo.backend.reset")).run();
		// UserData is static and may keep an earlier start's values in this JVM, so each field is
		// set back.
		UserData.setLoggedIn(false);
		UserData.setEmail("");
		UserData.setPassword("");
		UserData.setLastScanned("");
		UserData.setListState(0);
		UserData.setListVenue(0);
		UserData.setListCaller(0);
		UserData.setReloadList(false);
		UserData.setTimediff(0);
		UserData.showTabHost();
		UserData.listHome = 0;
		UserData.myScanState = 0;
		for (int i = 1; i <= 20; i++)
			UserData.setFilterStat(i, true);
		PoteoActivity.poteoVenues = new java.util.ArrayList<PoteoVenue>();
		PoteoActivity.poteoChains = new java.util.ArrayList<PoteoVenue>();
		PoteoActivity.poteoOffers = new java.util.ArrayList<PoteoOffers>();
		PoteoActivity.poteoBonuses = new java.util.ArrayList<PoteoBonus>();
		PoteoActivity.poteoMessages = new java.util.ArrayList<PushMessagesList>();
		// Must run before the activity is built, since the tab activities start during setup().
		prepareActivityThread();
		// Every data source gets a 100 ms duration and no preparation delay; the shadow player
		// refuses a data source it has no media info for.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
		return Robolectric.buildActivity(PoteoActivity.class).setup().get();
	}

	private static void prepareActivityThread() {
		Context base = RuntimeEnvironment.getApplication().getBaseContext();
		Object pm = base.getPackageManager();
		Object binder = ReflectionHelpers.getField(pm, "mPM");
		// The check keeps a later start from wrapping the wrapper again.
		if (!(Proxy.getInvocationHandler(binder) instanceof SandboxName)) {
			// Loaded by the sandbox's class loader, so the proxy's interface is the one mPM's type
			// is.
			Class<?> ipm = ReflectionHelpers.loadClass(PoteoHost.class.getClassLoader(), "android.content.pm.IPackageManager");
			ReflectionHelpers.setField(pm, "mPM", Proxy.newProxyInstance(ipm.getClassLoader(), new Class<?>[] { ipm }, new SandboxName(binder)));
		}
		ActivityThread thread = (ActivityThread) RuntimeEnvironment.getActivityThread();
		// The system context becomes the application's base context, whose package manager carries
		// the proxy.
		ReflectionHelpers.setField(thread, "mSystemContext", base);
	}

	/** Answers the package manager's question that Robolectric's own does not, passes the rest on. */
	private static class SandboxName implements InvocationHandler {
		private final Object binder;

		SandboxName(Object binder) {
			this.binder = binder;
		}

		public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
			// Only this call gets a fixed answer; every other call goes to the wrapped binder.
			if (m.getName().equals("getSdkSandboxPackageName"))
				return "com.android.sdksandbox";
			try {
				return m.invoke(binder, args);
			} catch (InvocationTargetException e) {
				// Rethrows the binder's own exception, not the reflection wrapper.
				throw e.getCause();
			}
		}
	}

	/** Types the account into the profile tab's login page and taps "Log in", as a user does. */
	public static void logIn(PoteoActivity poteo, String email, String password) {
		PoteoProfileActivity profile = (PoteoProfileActivity) poteo.getLocalActivityManager().getActivity("profile");
		// The login page takes input once the start's own login attempt has ended
		waitFor(() -> profile.findViewById(R.id.login_email_edit) != null
				&& (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()));
		((EditText) profile.findViewById(R.id.login_email_edit)).setText(email);
		EditText field = (EditText) profile.findViewById(R.id.login_pw_edit);
		field.requestFocus();
		field.setText(password);
		click(profile, R.string.LoginView_btn_login);
		// A wrong account never reaches this state and ends in waitFor's timeout.
		waitFor(() -> UserData.getLoggedIn() && profile.findViewById(R.id.redigerProfilText).isShown());
	}

	/** Starts the app and logs in with the demo account. */
	public static PoteoActivity startLoggedIn() {
		PoteoActivity poteo = start();
		logIn(poteo, EMAIL, PASSWORD);
		return poteo;
	}

	/** A GPS fix at that place, now. */
	public static Location fix(double lat, double lng) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setAccuracy(10f);
		fix.setTime(System.currentTimeMillis());
		return fix;
	}

	/**
	 * The phone moves: the fix reaches the application's location manager and those of the given
	 * windows (under Robolectric each context has its own, on a phone they share the device's).
	 */
	public static void moveTo(double lat, double lng, Context... windows) {
		Location fix = fix(lat, lng);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		for (Context window : windows) {
			ShadowLocationManager lm = shadowOf((LocationManager) window.getSystemService(Context.LOCATION_SERVICE));
			lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
			lm.simulateLocation(fix);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, while background work goes on. */
	public static void waitFor(BooleanSupplier condition) {
		// Fails after 30 s; the condition is checked before the deadline, so one that holds in the
		// last round still passes.
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			try {
				// Real sleep, so background threads such as HTTP calls can finish; the main looper
				// only moves when idle() runs it.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Taps the shown view whose text is the given string, as a user taps a labelled button. */
	public static void click(Activity activity, int textId) {
		// When two shown buttons carry the same text, the first in depth-first order wins.
		View button = find(activity.getWindow().getDecorView(), activity.getString(textId));
		if (button == null)
			throw new AssertionError("no shown button \"" + activity.getString(textId) + "\"");
		button.performClick();
	}

	private static View find(View view, String text) {
		// A hidden view hides its whole subtree, so the search stops here.
		if (!view.isShown())
			return null;
		// Only TextViews with a click listener count, Buttons included; a plain label with the
		// same text is passed over.
		if (view instanceof TextView && view.hasOnClickListeners() && ((TextView) view).getText().toString().equals(text))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}
}
