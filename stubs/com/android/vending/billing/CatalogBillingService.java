// Stand-in for the Play Store's billing service (not rebuilt), built from a catalog: a JSON array of product
// objects (productId, price, price_amount_micros, price_currency_code). It answers unpaid: nothing is owned,
// a purchase of a known product is canceled, an unknown one is unavailable, and nothing can be consumed.
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CatalogBillingService extends IInAppBillingService.Stub {
	private final Map<String, String> products = new LinkedHashMap<String, String>();

	public CatalogBillingService(String catalogJson) throws JSONException {
		JSONArray catalog = new JSONArray(catalogJson);
		for (int i = 0; i < catalog.length(); i++)
			products.put(catalog.getJSONObject(i).getString("productId"), catalog.getJSONObject(i).toString());
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return "inapp".equals(type) ? 0 : 3;
	}

	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		List<String> asked = skusBundle.getStringArrayList("ITEM_ID_LIST");
		for (String sku : asked == null ? new ArrayList<String>() : asked)
			if (products.containsKey(sku))
				details.add(products.get(sku));
		Bundle answer = response(0);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		return response(products.containsKey(sku) ? 1 : 4);
	}

	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle answer = response(0);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
		return answer;
	}

	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return 8;
	}

	private static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}
}
