/*
 * Drives billing end to end through engine messages. Each test launches the game, then initialises
 * InAppManage with the public half of a freshly generated RSA pair, so purchases play signs with
 * the private half verify. It also registers a gem SKU. Calls reach InAppManage as
 * class/function/params JSON under message 2000. Outcomes are read back from the sendPayInfo and
 * sendConsumeResult events, from toasts and alert dialogs, and from log tags. paystate 0 marks a
 * paid purchase and 4 one that did not go through.
 */
package com.cylatra.seaofwar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.util.Base64;

import com.pelnenex.util.InAppManage;
import com.utils.GameResultType;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class BillingTest extends AppHost {
	private TDMainActivity game;
	private KeyPair keys;

	@Before
	public void launchWithTestKey() throws Exception {
		game = (TDMainActivity) launch();
		// The shipped key verifies no purchase: the test passes the public half of its own pair.
		keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		InAppManage.sharedInstance().InitInAppWithKey(game,
				Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP), false);
		// This waits for billing setup to connect before any test buys.
		settle();
		// gem is sold at $0.99, the revenue the purchase tracking later logs.
		play.addSku("gem", "$0.99");
	}

	private void call(String function, String params) throws Exception {
		// The function name carries the InAppManage:: prefix, the same form the engine sends.
		engine(2000, "{\"class\":\"InAppManage\",\"function\":\"InAppManage::" + function + "\",\"params\":{" + params + "}}");
	}

	private void buy() throws Exception {
		// This buys gem with developer payload p1, which comes back in the pay info.
		call("PayPurchase", "\"sku\":\"gem\",\"payload\":\"p1\",\"lvSum\":3");
	}

	/** Play's purchase screen answers. */
	private void answer(int resultCode, Intent data) throws Exception {
		// The reply uses the request code of the last intent sender started, so the helper takes
		// it as its own purchase.
		game.onActivityResult(shadowOf(game).getLastIntentSenderRequest().requestCode, resultCode, data);
		settle();
	}

	/** The params of each message that reached the engine under function. */
	private List<JSONObject> sent(String function) throws Exception {
		List<JSONObject> params = new ArrayList<JSONObject>();
		for (String message : sent())
			if (message.contains("\"" + function + "\""))
				params.add(new JSONObject(message.substring(message.indexOf('{'))).getJSONObject("params"));
		return params;
	}

	private void deliver(JSONObject payInfo) throws Exception {
		// This hands a reported purchase back the way the engine would for PayGoogle, with the
		// JSON quoted as a string and the signature inlined.
		call("PayGoogle", "\"itemType\":\"inapp\",\"purchaseInfo\":" + JSONObject.quote(payInfo.getString("json"))
				+ ",\"signature\":\"" + payInfo.getString("signature") + "\"");
	}

	@Test
	public void paidPurchaseGoesToTheEngine() throws Exception {
		buy();
		answer(Activity.RESULT_OK, play.pay(keys.getPrivate()));

		JSONObject payInfo = sent("CPayAdapter::sendPayInfo").get(0);
		assertEquals("0", payInfo.getString("paystate"));
		assertEquals("gem", payInfo.getString("sku"));
		assertEquals("p1", payInfo.getString("payload"));
		assertEquals("inapp", payInfo.getString("itemType"));
		assertEquals("gem", new JSONObject(payInfo.getString("json")).getString("productId"));
	}

	@Test
	public void unpaidPurchasesSendPaystateFour() throws Exception {
		// Four paystate 4 events are expected: a cancel, a purchase signed by an unrelated key, an
		// unknown SKU, and the second of two buys in a row. That last buy is refused with a toast
		// while the first is still open.
		buy();
		answer(Activity.RESULT_CANCELED, null);
		buy();
		answer(Activity.RESULT_OK, play.pay(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate()));
		call("PayPurchase", "\"sku\":\"unknown\"");
		buy();
		buy();

		assertEquals(4, sent("CPayAdapter::sendPayInfo").stream().filter(p -> p.optString("paystate").equals("4")).count());
		assertEquals("wait a moment for pay again", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void noPlayStoreAlertsAndSendsNothing() throws Exception {
		// With the store package gone, re-initialising and buying shows an alert, and no event
		// reaches the engine.
		shadowOf(app.getPackageManager()).removePackage("com.android.vending");
		InAppManage.sharedInstance().InitInAppWithKey(game, "key", false);
		buy();

		assertTrue(sent().isEmpty());
		assertEquals("Error: Google Play Store is not installed!",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void restoreSendsOwnedItemsOnePerConsume() throws Exception {
		// ruby and gold are both owned, but the query reports only ruby. gold follows only after
		// ruby is delivered back and consumed.
		play.own("ruby", "", keys.getPrivate());
		play.own("gold", "", keys.getPrivate());
		call("QueryInventoryAsync", "");
		assertEquals(1, sent("CPayAdapter::sendPayInfo").size());

		deliver(sent("CPayAdapter::sendPayInfo").get(0));
		List<JSONObject> payInfos = sent("CPayAdapter::sendPayInfo");
		assertEquals("ruby", payInfos.get(0).getString("sku"));
		assertEquals("gold", payInfos.get(1).getString("sku"));
		assertEquals("ruby", sent("CPayAdapter::sendConsumeResult").get(0).getString("productid"));
		// No SKU details for ruby, so no purchase tracking.
		assertTrue(logs("AppsFlyerLib").stream().noneMatch(m -> m.contains("af_purchase")));
	}

	@Test
	public void consumeAnswersTheEngineAndTracksThePurchase() throws Exception {
		// own returns the purchase as Play would report it, so its data and signature can be
		// delivered without a buy.
		Intent owned = play.own("gem", "p1", keys.getPrivate());
		JSONObject payInfo = new JSONObject().put("json", owned.getStringExtra("INAPP_PURCHASE_DATA"))
				.put("signature", owned.getStringExtra("INAPP_DATA_SIGNATURE"));
		deliver(payInfo);

		// Consuming answers the engine with the IabResult text and logs the purchase under both
		// tracking tags, with the revenue taken from gem's SKU details.
		assertTrue(sent("CPayAdapter::sendConsumeResult").get(0).getString("result").startsWith("IabResult: Consumed gem"));
		assertTrue(logs("PerforMadTrackingCode").contains("onEvent user iap gem"));
		assertTrue(logs("AppsFlyerLib").contains("trackEvent af_purchase "
				+ "{af_currency=USD, af_revenue=$0.99, af_content_id=gem, af_content_type=inapp}"));
	}

	@Test
	public void failedQueryAtConsumeEndsTheBuy() throws Exception {
		// ruby is owned but signed by another key, so the inventory query at consume time fails
		// verification. That failure is expected to end the open buy, so the next buy shows no
		// wait toast.
		play.own("ruby", "", KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate());
		buy();
		answer(Activity.RESULT_OK, play.pay(keys.getPrivate()));
		deliver(sent("CPayAdapter::sendPayInfo").get(0));
		buy();
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void payErrorEndsTheBuyAndCheckErrorAlerts() throws Exception {
		buy();
		answer(Activity.RESULT_OK, play.pay(keys.getPrivate()));
		// A PayErrorInfo from the engine ends the open buy as well, so the next buy is not refused
		// with a toast.
		call("PayErrorInfo", "\"errorInfo\":\"rejected\"");
		buy();
		assertNull(ShadowToast.getTextOfLatestToast());

		call("checkError", "");
		assertEquals("Error: Error purchasing. Authenticity verification failed.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void storePageOpensThisPackage() throws Exception {
		call("gotoGooglePlay", "");
		// The market page opened is the details page for com.obnezo.uncharted.
		assertEquals("market://details?id=com.obnezo.uncharted", shadowOf(game).getNextStartedActivity().getDataString());
	}

	@Test
	public void resultForAnotherRequestIsNotBillings() throws Exception {
		buy();
		// InAppManage declines a request code that isn't the purchase's, and the activity then
		// records the result type as nomalType.
		assertFalse(InAppManage.sharedInstance().ActivityResult(1, Activity.RESULT_OK, null));
		game.onActivityResult(1, Activity.RESULT_OK, null);
		assertEquals(GameResultType.ActivityResultType.nomalType, GameResultType.getResultType());
	}

	@Test
	public void destroyedBillingAnswersNoResult() throws Exception {
		buy();
		// Destroying billing drops the open purchase, so even its own request code is no longer
		// claimed.
		InAppManage.sharedInstance().Destroy();
		assertFalse(InAppManage.sharedInstance().ActivityResult(shadowOf(game).getLastIntentSenderRequest().requestCode,
				Activity.RESULT_OK, play.pay(keys.getPrivate())));
	}

	@Test
	public void savesTextOnExternalStorage() throws Exception {
		// saveFile writes into the root of the external storage that AppHost mounted.
		InAppManage.sharedInstance().saveFile("level 7", "save.txt");
		assertEquals("level 7", Files.readString(new File(Environment.getExternalStorageDirectory(), "save.txt").toPath()));
	}
}
