/*
 * Keeps the raw JSON and the signature untouched, because verification runs over that exact text.
 * The order id, SKU, payload and token are read from the JSON once, at construction. Invalid JSON
 * throws JSONException, and an absent field reads as an empty string.
 */
package com.pelnenex.util;

import org.json.JSONException;
import org.json.JSONObject;

/** One purchase as Play reports it: its JSON, the signature over that JSON and the fields read from it. */
public class Purchase {
	private final String mItemType;
	private final String mOriginalJson;
	private final String mSignature;
	private final String mOrderId;
	private final String mSku;
	private final String mDeveloperPayload;
	/**
	 * Package-visible with no public getter; IabHelper's consume call reads it.
	 */
	final String mToken;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mOrderId = o.optString("orderId");
		mSku = o.optString("productId");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.optString("purchaseToken");
	}

	public String getItemType() {
		return mItemType;
	}

	public String getOrderId() {
		return mOrderId;
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}
}
