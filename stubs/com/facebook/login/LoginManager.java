// Stand-in for Facebook's sign-in: it reaches no Facebook server. Login asks the Facebook app
// for a result; its answer (RESULT_OK with "user_id", or with "error"; anything else is a
// cancel) reaches the callback through CallbackManager. logOut forgets the token.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
	public static final int REQUEST_CODE = 64206;
	private static final LoginManager sInstance = new LoginManager();

	public static LoginManager getInstance() {
		return sInstance;
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
		callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.Callback() {
			public void onActivityResult(int resultCode, Intent data) {
				if (resultCode != Activity.RESULT_OK || data == null) {
					callback.onCancel();
				} else if (data.hasExtra("error")) {
					callback.onError(new FacebookException(data.getStringExtra("error")));
				} else {
					String userId = data.getStringExtra("user_id");
					// A RESULT_OK answer without "user_id" still reaches onSuccess, with a null
					// token, and clears the current one; Facebook's SDK gives a token on every
					// success.
					AccessToken.setCurrentAccessToken(userId == null ? null : new AccessToken(userId));
					callback.onSuccess(new LoginResult(AccessToken.getCurrentAccessToken()));
				}
			}
		});
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		Intent intent = new Intent("com.facebook.login.LOGIN")
				.putStringArrayListExtra("permissions", new ArrayList<String>(permissions));
		activity.startActivityForResult(intent, REQUEST_CODE);
	}

	public void logOut() {
		Log.i("LoginManager", "logOut");
		AccessToken.setCurrentAccessToken(null);
	}
}
