package com.zalnovel.poteo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.TabActivity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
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

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivity {
	}

	/** A tab activity sees the TabActivity that started it as its parent, and its window's focus. */
	@Implements(Activity.class)
	public static class ParentActivity extends ShadowActivity {
		@Implementation
		protected Activity getParent() {
			return ReflectionHelpers.getField(realActivity, "mParent");
		}

		/** The focused view of the activity's window, as on a phone. */
		@Implementation
		protected View getCurrentFocus() {
			return realActivity.getWindow().getCurrentFocus();
		}
	}

	/** Starts PoteoActivity as the launcher does; its tab activities start with it. */
	public static PoteoActivity start() {
		prepareActivityThread();
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
		return Robolectric.buildActivity(PoteoActivity.class).setup().get();
	}

	private static void prepareActivityThread() {
		Context base = RuntimeEnvironment.getApplication().getBaseContext();
		Object pm = base.getPackageManager();
		Object binder = ReflectionHelpers.getField(pm, "mPM");
		if (!(Proxy.getInvocationHandler(binder) instanceof SandboxName)) {
			Class<?> ipm = ReflectionHelpers.loadClass(PoteoHost.class.getClassLoader(), "android.content.pm.IPackageManager");
			ReflectionHelpers.setField(pm, "mPM", Proxy.newProxyInstance(ipm.getClassLoader(), new Class<?>[] { ipm }, new SandboxName(binder)));
		}
		ActivityThread thread = (ActivityThread) RuntimeEnvironment.getActivityThread();
		ReflectionHelpers.setField(thread, "mSystemContext", base);
	}

	/** Answers the package manager's question that Robolectric's own does not, passes the rest on. */
	private static class SandboxName implements InvocationHandler {
		private final Object binder;

		SandboxName(Object binder) {
			this.binder = binder;
		}

		public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
			if (m.getName().equals("getSdkSandboxPackageName"))
				return "com.android.sdksandbox";
			try {
				return m.invoke(binder, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		}
	}

	/** Runs the main looper until the condition holds, while background work goes on. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Taps the shown view whose text is the given string, as a user taps a labelled button. */
	public static void click(Activity activity, int textId) {
		View button = find(activity.getWindow().getDecorView(), activity.getString(textId));
		if (button == null)
			throw new AssertionError("no shown button \"" + activity.getString(textId) + "\"");
		button.performClick();
	}

	private static View find(View view, String text) {
		if (!view.isShown())
			return null;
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
