// Stand-in for Facebook's SDK: hands activity results to the callbacks registered for their
// request codes.
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public interface CallbackManager {
	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	/** Registers what answers one request code; used by LoginManager. */
	void registerCallback(int requestCode, Callback callback);

	interface Callback {
		void onActivityResult(int resultCode, Intent data);
	}

	class Factory {
		public static CallbackManager create() {
			final Map<Integer, Callback> callbacks = new HashMap<Integer, Callback>();
			return new CallbackManager() {
				public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
					Callback callback = callbacks.get(requestCode);
					if (callback == null)
						return false;
					callback.onActivityResult(resultCode, data);
					return true;
				}

				public void registerCallback(int requestCode, Callback callback) {
					callbacks.put(requestCode, callback);
				}
			};
		}
	}
}
