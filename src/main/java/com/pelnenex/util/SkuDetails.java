/*
 * Parses one SKU's JSON from Play into its productId, which is the inventory key, and its price; a
 * missing field reads as an empty string.
 */
package com.pelnenex.util;

import org.json.JSONException;
import org.json.JSONObject;

/** An item's details as Play lists them for sale. */
public class SkuDetails {
	final String mSku;
	private final String mPrice;

	SkuDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		mSku = o.optString("productId");
		mPrice = o.optString("price");
	}

	public String getPrice() {
		return mPrice;
	}
}
