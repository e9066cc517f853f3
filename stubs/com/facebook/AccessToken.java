// Stand-in for Facebook's SDK: the signed-in user's token, holding only the user id.
package com.facebook;

public class AccessToken {
	private static AccessToken sCurrent;
	private final String mUserId;

	public AccessToken(String userId) {
		mUserId = userId;
	}

	public String getUserId() {
		return mUserId;
	}

	public static AccessToken getCurrentAccessToken() {
		return sCurrent;
	}

	public static void setCurrentAccessToken(AccessToken token) {
		// Memory only; Facebook's SDK also caches the token across restarts.
		sCurrent = token;
	}
}
