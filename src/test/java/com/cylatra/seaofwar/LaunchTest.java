/*
 * Checks the start-up path from launcher to game. The launch passes through the splash and the
 * expansion-file step into TDMainActivity, whose handler is shared with EventFromCPP and
 * InAppManage, and the engine is entered once. The tests also cover a missing SD card, missing
 * expansion files, and how engine messages are routed by class or forwarded back to the engine.
 */
package com.cylatra.seaofwar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.cylatra.gamehelp.TDMessageHandle;
import com.google.expansion.DownloaderActivity;
import com.pelnenex.util.InAppManage;
import com.utils.EventFromCPP;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

public class LaunchTest extends AppHost {
	@Test
	public void launchesThroughSplashAndExpansionFilesIntoGame() throws Exception {
		Activity game = launch();

		assertTrue(game instanceof TDMainActivity);
		assertNotNull(TDMainActivity.mHandler);
		assertEquals(TDMainActivity.mHandler, EventFromCPP.mHandler);
		assertEquals(TDMainActivity.mHandler, InAppManage.mHandler);
		// The libgame.so entry from the .obb is expected unpacked under LIB_SO_PATH.
		assertTrue(new File(DownloaderActivity.LIB_SO_PATH, "libgame.so").isFile());
		assertTrue(logs("TQFramework").contains("EnterGame"));
		// Exactly one PushAdapter log line is expected.
		assertEquals(1, logs("PushAdapter").size());
		// The engine's key request goes out through the event sender that the launch joined.
		assertEquals("", TDMessageHandle.sharedInstance().getInAppPublicKey());
		assertEquals("getCPPInfo {\"function\":\"GameKey::InAppPublicKey\",\"params\":{}}", sent().get(0));
	}

	@Test
	public void noSdCardStopsTheLaunch() throws Exception {
		// The first launch enters the game. A second activity, created after the card is removed,
		// neither finishes nor enters the game again.
		launch();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		TDMainActivity game = Robolectric.buildActivity(TDMainActivity.class).setup().get();

		assertFalse(game.isFinishing());
		assertEquals(1, logs("TQFramework").stream().filter("EnterGame"::equals).count());
	}

	@Test
	public void missingExpansionFilesStartTheDownloader() throws Exception {
		launch();
		// With the unpacked library deleted, a new activity hands off to DownloaderActivity for
		// result and finishes, without entering the game again.
		new File(DownloaderActivity.LIB_SO_PATH, "libgame.so").delete();
		TDMainActivity game = Robolectric.buildActivity(TDMainActivity.class).setup().get();

		assertTrue(game.isFinishing());
		Intent started = shadowOf(game).getNextStartedActivityForResult().intent;
		assertEquals(DownloaderActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(1, logs("TQFramework").stream().filter("EnterGame"::equals).count());
	}

	@Test
	public void routesEngineMessagesByClass() throws Exception {
		Activity game = launch();
		// The Map class is only logged under TQFramework, and an InAppManage call sent without
		// params starts no activity.
		engine(2000, "{\"class\":\"Map\",\"function\":\"Map::open\",\"params\":{\"id\":3}}");
		engine(2000, "{\"class\":\"InAppManage\",\"function\":\"InAppManage::gotoGooglePlay\"}");

		assertTrue(logs("TQFramework").contains("HandleMsgFromCPP Map Map::open {\"id\":3}"));
		assertNull(shadowOf(game).getNextStartedActivity());
	}

	@Test
	public void forwardsBillingResultsToTheEngine() throws Exception {
		launch();
		// Results that carry params are forwarded under CPayAdapter:: in place of InAppManage::.
		// payResult, and sendPayInfo without params, send nothing.
		engine(3000, "{\"function\":\"InAppManage::sendPayInfo\",\"params\":{\"paystate\":\"4\"}}");
		engine(3000, "{\"function\":\"InAppManage::sendConsumeResult\",\"params\":{\"productid\":\"gem\"}}");
		engine(3000, "{\"function\":\"InAppManage::payResult\",\"params\":{\"sku\":\"gem\"}}");
		engine(3000, "{\"function\":\"InAppManage::sendPayInfo\"}");

		assertEquals("[sendEventToCPP {\"function\":\"CPayAdapter::sendPayInfo\",\"params\":{\"paystate\":\"4\"}}, "
				+ "sendEventToCPP {\"function\":\"CPayAdapter::sendConsumeResult\",\"params\":{\"productid\":\"gem\"}}]",
				sent().toString());
	}
}
