// Stand-in for the AppsFlyer tracker: it sends nothing, it logs what it is given.
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class AppsFlyerLib {
	private static final String TAG = "AppsFlyerLib";

	public static void setAppsFlyerKey(String key) {
		Log.i(TAG, "setAppsFlyerKey " + key);
	}

	/**
	 * Only the package name is logged; AppsFlyer's library reports the launch to its servers.
	 */
	public static void sendTracking(Context context) {
		Log.i(TAG, "sendTracking " + context.getPackageName());
	}

	public static void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
		Log.i(TAG, "trackEvent " + eventName + " " + eventValues);
	}

	public static void onActivityResume(Context context) {
		Log.i(TAG, "onActivityResume " + context.getClass().getName());
	}

	public static void onActivityPause(Context context) {
		Log.i(TAG, "onActivityPause " + context.getClass().getName());
	}
}
