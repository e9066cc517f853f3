// Stand-in for the engine's web pages: the context they open in.
package com.utils;

import android.content.Context;

public class WebManage {
	public static Context mcontext;
}
