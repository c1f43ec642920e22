/*
 * Parses one product listing from JSON into its SKU, display price, currency code and price in
 * micros, for lookup through GPInventory by SKU.
 */
package com.pelsaza.gp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's store listing: its formatted price, currency and price in micros.
 */
public class GPSkuDetails {
	private final String mJson;
	private final String mSku;
	private final String mPrice;
	private final String mCurrencyCode;
	private final long mPriceAmountMicros;

	/**
	 * Missing text fields read as empty strings and a missing price_amount_micros as 0, giving a
	 * real price of 0.
	 */
	public GPSkuDetails(String jsonSkuDetails) throws JSONException {
		JSONObject json = new JSONObject(jsonSkuDetails);
		mJson = jsonSkuDetails;
		mSku = json.optString("productId");
		mPrice = json.optString("price");
		mCurrencyCode = json.optString("price_currency_code");
		mPriceAmountMicros = json.optLong("price_amount_micros");
	}

	public String getSku() {
		return mSku;
	}

	public String getPrice() {
		return mPrice;
	}

	public String getCurrencyCode() {
		return mCurrencyCode;
	}

	/**
	 * Micros are millionths of the currency unit: 2500000 gives 2.5, and 1000000 gives 1.0.
	 */
	public double getRealPrice() {
		return mPriceAmountMicros / 1000000.0;
	}

	@Override
	public String toString() {
		return "GPSkuDetails: " + mJson;
	}
}
