// Stand-in for Google Play's billing service behind IInAppBillingService. It answers unpaid:
// it owns nothing and knows no SKU, so a buy of an unknown SKU fails and a purchase screen that
// nobody pays ends cancelled. Only a test's own calls add an SKU (addSku) or pay (own, pay),
// signing each purchase with a key that the test made.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONObject;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class PlayBillingStandIn extends IInAppBillingService.Stub {
	private final Context mContext;
	private final Map<String, String> mSkuDetails = new LinkedHashMap<String, String>();
	private final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>(); // token -> json, signature
	private String mOrderSku;
	private String mOrderPayload;
	private int mOrders = 0;

	public PlayBillingStandIn(Context context) {
		mContext = context;
	}

	public void addSku(String sku, String price) throws Exception {
		mSkuDetails.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("price", price).toString());
	}

	/** Gives the user sku, signed with key; answers as Play's purchase screen does. */
	public Intent own(String sku, String payload, PrivateKey key) throws Exception {
		mOrders++;
		String token = "token." + mOrders;
		String json = new JSONObject().put("orderId", "order." + mOrders).put("packageName", mContext.getPackageName())
				.put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
				.put("developerPayload", payload).put("purchaseToken", token).toString();
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(key);
		signer.update(json.getBytes("UTF-8"));
		String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
		mOwned.put(token, new String[] { json, signature });
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json)
				.putExtra("INAPP_DATA_SIGNATURE", signature);
	}

	/** Pays the order that the last buy intent opened. */
	public Intent pay(PrivateKey key) throws Exception {
		return own(mOrderSku, mOrderPayload, key);
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// Only "inapp" gets 0 here; Play also answers 0 for "subs" where the device supports
		// subscriptions.
		return "inapp".equals(type) ? 0 : 3;
	}

	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
			if (mSkuDetails.containsKey(sku))
				details.add(mSkuDetails.get(sku));
		// No RESPONSE_CODE is put, unlike Play; Bundle.getInt gives 0 for a missing key, so a
		// reader takes this as success.
		Bundle answer = new Bundle();
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle answer = new Bundle();
		if (!mSkuDetails.containsKey(sku)) {
			answer.putInt("RESPONSE_CODE", 4);
			return answer;
		}
		mOrderSku = sku;
		mOrderPayload = developerPayload;
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
				.putExtra("sku", sku);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, mOrders, screen, PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> data = new ArrayList<String>(), signatures = new ArrayList<String>();
		for (String[] purchase : mOwned.values()) {
			data.add(purchase[0]);
			signatures.add(purchase[1]);
		}
		// apiVersion, type and continuationToken are ignored, so every owned purchase comes back
		// in one page; unlike Play, no RESPONSE_CODE or INAPP_PURCHASE_ITEM_LIST is put.
		Bundle answer = new Bundle();
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return mOwned.remove(purchaseToken) != null ? 0 : 8;
	}
}
