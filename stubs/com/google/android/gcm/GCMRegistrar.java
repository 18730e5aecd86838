/*
 * Stand-in for the Google Cloud Messaging client library (com.google.android.gcm): no push
 * service is reachable, so every device and manifest passes the checks, and register() makes the
 * registration id itself (from the sender ids and the app's package) and keeps it in the app's
 * shared preferences, where getRegistrationId() finds it ("" before).
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.UUID;

public final class GCMRegistrar {
	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String REGISTRATION_ID = "regId";

	private GCMRegistrar() {
	}

	/**
	 * The library throws on a device without GCM support; this never throws.
	 */
	public static void checkDevice(Context context) {
	}

	public static void checkManifest(Context context) {
	}

	public static void register(Context context, String... senderIds) {
		String source = TextUtils.join(",", senderIds) + "/" + context.getPackageName();
		preferences(context).edit()
				.putString(REGISTRATION_ID, UUID.nameUUIDFromBytes(source.getBytes()).toString())
				.commit();
	}

	public static String getRegistrationId(Context context) {
		return preferences(context).getString(REGISTRATION_ID, "");
	}

	/** Nothing is bound to the context, so there is nothing to let go. */
	public static void onDestroy(Context context) {
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
