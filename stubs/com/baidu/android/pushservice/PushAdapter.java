// Stand-in for Baidu's push service: it opens no connection, it logs the call.
package com.baidu.android.pushservice;

import android.content.Context;
import android.util.Log;

public class PushAdapter {
	public static void openPush(Context context) {
		Log.i("PushAdapter", "openPush " + context.getPackageName());
	}
}
