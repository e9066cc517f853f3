// Stand-in for the PerforMad tracker: it sends nothing, it logs what it is given.
package cn.performad.trackingcode.android;

import android.content.Context;
import android.util.Log;

public class PerforMadTrackingCode {
	private static final String TAG = "PerforMadTrackingCode";

	public static void setConversionId(String conversionId) {
		Log.i(TAG, "setConversionId " + conversionId);
	}

	public static void setDebugMode(boolean debug) {
		Log.i(TAG, "setDebugMode " + debug);
	}

	public static void onEvent(Context context, String category, String action, String label) {
		Log.i(TAG, "onEvent " + category + " " + action + " " + label);
	}

	public static void onStart(Context context) {
		Log.i(TAG, "onStart " + context.getClass().getName());
	}

	public static void onStop(Context context) {
		Log.i(TAG, "onStop " + context.getClass().getName());
	}
}
