/*
 * Parses one purchase's JSON string, keeping the exact original text next to its productId and
 * purchaseToken.
 */
package com.pelsaza.gp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it, kept as its JSON data.
 */
public class GPPurchase {
	private final String mOriginalJson;
	private final String mSku;
	private final String mToken;

	/**
	 * Throws JSONException for text that is not a JSON object; optString turns absent fields into
	 * empty strings.
	 */
	public GPPurchase(String jsonPurchaseInfo) throws JSONException {
		JSONObject json = new JSONObject(jsonPurchaseInfo);
		mOriginalJson = jsonPurchaseInfo;
		mSku = json.optString("productId");
		mToken = json.optString("purchaseToken");
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSku() {
		return mSku;
	}

	public String getToken() {
		return mToken;
	}

	@Override
	public String toString() {
		return "GPPurchase: " + mOriginalJson;
	}
}
