/*
 * Checks the Facebook bridge that the engine drives with FacebookSDK messages. login starts an
 * activity for result, the test feeds its answer back through onActivityResult, and the outcome
 * reaches the engine as an onLoginSuccess or onLoginFailed event. It also covers opening a URL
 * through the Facebook app when that app is installed, and the session calls logged when the
 * activity resumes and pauses.
 */
package com.cylatra.seaofwar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.utils.GameResultType;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class FacebookTest extends AppHost {
	private TDMainActivity game;

	@Before
	public void start() throws Exception {
		game = (TDMainActivity) launch();
	}

	private void call(String function, String params) throws Exception {
		engine(2000, "{\"class\":\"FacebookSDK\",\"function\":\"FacebookSDK::" + function + "\",\"params\":{" + params + "}}");
	}

	/** Logs in; the Facebook app answers with resultCode and data. */
	private void login(int resultCode, Intent data) throws Exception {
		call("login", "");
		// The answer uses the request code the login actually started, the way the Facebook app's
		// result would arrive.
		game.onActivityResult(shadowOf(game).getNextStartedActivityForResult().requestCode, resultCode, data);
	}

	@Test
	public void loginSendsTheUserAndLogoutForgetsIt() throws Exception {
		// The user_id in the result data is forwarded to the engine as channelUserId.
		login(Activity.RESULT_OK, new Intent().putExtra("user_id", "1001"));
		assertEquals("sendEventToCPP {\"function\":\"FacebookSDK::onLoginSuccess\",\"params\":"
				+ "{\"channelUserId\":\"1001\",\"channelLabel\":\"facebook\",\"customParams\":\"\"}}", sent().get(0));
		assertEquals(GameResultType.ActivityResultType.nomalType, GameResultType.getResultType());

		call("logout", "");
		assertNull(AccessToken.getCurrentAccessToken());
	}

	@Test
	public void failedLoginsSendTheReasonAndNoTokenSendsNothing() throws Exception {
		// A cancel sends onLoginFailed with an empty reason, and an error extra sends its text as
		// the reason. An OK answer with neither user_id nor error sends nothing, so only two
		// events appear.
		login(Activity.RESULT_CANCELED, null);
		login(Activity.RESULT_OK, new Intent().putExtra("error", "network down"));
		login(Activity.RESULT_OK, new Intent());

		assertEquals("[sendEventToCPP {\"function\":\"FacebookSDK::onLoginFailed\",\"params\":{\"reason\":\"\",\"customParams\":\"\"}}, "
				+ "sendEventToCPP {\"function\":\"FacebookSDK::onLoginFailed\",\"params\":{\"reason\":\"network down\",\"customParams\":\"\"}}]",
				sent().toString());
	}

	@Test
	public void openUrlPrefersTheFacebookApp() throws Exception {
		call("openurl", "\"nomalurl\":\"https://example.org/game\",\"facebookurl\":\"4242\"");
		assertEquals("https://example.org/game", shadowOf(game).getNextStartedActivity().getDataString());

		installPackage("com.facebook.katana");
		call("openurl", "\"nomalurl\":\"https://example.org/game\",\"facebookurl\":\"4242\"");
		assertEquals("fb://profile/4242", shadowOf(game).getNextStartedActivity().getDataString());
	}

	@Test
	public void sessionIsTrackedOnResumeAndPause() throws Exception {
		// A fresh activity that resumes and then pauses must log each tracker's start/stop or
		// resume/pause call, followed by the activity's class name.
		Robolectric.buildActivity(TDMainActivity.class).setup().pause();
		for (String entry : new String[] { "PerforMadTrackingCode onStart", "PerforMadTrackingCode onStop",
				"AppsFlyerLib onActivityResume", "AppsFlyerLib onActivityPause", "AppEventsLogger activateApp",
				"AppEventsLogger deactivateApp" }) {
			// Each entry splits into a log tag and the call expected under that tag.
			String[] tagAndCall = entry.split(" ");
			assertTrue(entry, logs(tagAndCall[0]).contains(tagAndCall[1] + " " + TDMainActivity.class.getName()));
		}
	}
}
