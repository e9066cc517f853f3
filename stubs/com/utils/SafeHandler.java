// Stand-in for the engine's bridge: a main-thread handler that holds its callback weakly, so a
// message that comes late does not keep a finished activity alive.
package com.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public class SafeHandler extends Handler {
	private final WeakReference<Handler.Callback> mCallback;

	public SafeHandler(Handler.Callback callback) {
		super(Looper.getMainLooper());
		mCallback = new WeakReference<Handler.Callback>(callback);
	}

	@Override
	public void handleMessage(Message msg) {
		Handler.Callback callback = mCallback.get();
		if (callback != null)
			callback.handleMessage(msg);
	}
}
