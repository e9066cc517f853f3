// Stand-in for the engine's Java bridge: the keys of a message from C++ and the handler that
// the engine posts them to (what 2000 by class, 3000 for TDMessageHandle).
package com.utils;

import android.os.Handler;

public class EventFromCPP {
	public static final String KEY_CLASS = "class";
	public static final String KEY_FUNCTION = "function";
	public static final String KEY_PARAMS = "params";
	public static Handler mHandler = null;
}
