// Stand-in for the engine's Java bridge to C++: the messages are built for real; sending them
// only logs them, as no C++ side runs here.
package com.utils;

import android.util.Log;

import org.json.JSONObject;

public class EventSender {
	private static final String TAG = "EventSender";

	/** One "key":value pair; numbers stay numbers, anything else is a quoted string. */
	public static String formatKeyVal(String key, Object value) {
		String val = value instanceof Number ? value.toString() : JSONObject.quote(String.valueOf(value));
		return JSONObject.quote(key) + ":" + val;
	}

	/** {"function":function,"params":{pairs}} from comma-joined pairs. */
	public static String formatMsg(String function, String pairs) {
		return formatMsgWithNot(function, "{" + pairs + "}");
	}

	/** {"function":function,"params":params} where params is already an object. */
	public static String formatMsgWithNot(String function, String params) {
		return "{" + formatKeyVal(EventFromCPP.KEY_FUNCTION, function) + "," + JSONObject.quote(EventFromCPP.KEY_PARAMS) + ":"
				+ params + "}";
	}

	public void sendEventToCPP(String msg) {
		Log.i(TAG, "sendEventToCPP " + msg);
	}

	/** No C++ side holds values here, so every question is answered with "". */
	public String getCPPInfo(String msg) {
		Log.i(TAG, "getCPPInfo " + msg);
		return "";
	}
}
