/*
 * IabHelper's inventory query fills this in place, and callers read it through copies and lookups;
 * purchases keep the order Play listed them in.
 */
package com.pelnenex.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** What a query found: the owned purchases by SKU, and the details of those SKUs. */
public class Inventory {
	final Map<String, Purchase> mPurchases = new LinkedHashMap<String, Purchase>();
	final Map<String, SkuDetails> mSkuDetails = new HashMap<String, SkuDetails>();

	/**
	 * This returns a new list, so changing it leaves the inventory alone.
	 */
	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(mPurchases.values());
	}

	public SkuDetails getSkuDetails(String sku) {
		return mSkuDetails.get(sku);
	}
}
