package com.pelsaza.gp;

import java.util.HashMap;
import java.util.Map;

/**
 * The products the store lists and the purchases it reports as owned, by SKU.
 */
public class GPInventory {
	private final Map<String, GPSkuDetails> mSkuMap = new HashMap<String, GPSkuDetails>();
	private final Map<String, GPPurchase> mPurchaseMap = new HashMap<String, GPPurchase>();

	public GPSkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	public GPPurchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	void addSkuDetails(GPSkuDetails details) {
		mSkuMap.put(details.getSku(), details);
	}

	void addPurchase(GPPurchase purchase) {
		mPurchaseMap.put(purchase.getSku(), purchase);
	}
}
