/*
 * Robolectric tests of the activity's billing bridge against in-process fake stores registered as
 * the bind target of the Play billing intent. Each test launches the activity, idles the main
 * looper so the service connection is delivered, calls a billing method, and then checks the
 * messages sent toward Unity, read back from the Unity log tag, or the calls the fake store
 * recorded. CatalogBillingService is built from the CATALOG JSON, while PaidStore signs purchases
 * with its own key pair, so a signature check can pass or fail as a test needs.
 */
package com.pelsaza.m4story.kakao;

import static com.pelsaza.m4story.kakao.MainActivityTest.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.CatalogBillingService;
import com.android.vending.billing.IInAppBillingService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	/**
	 * Two products, a at 1000000 micros and b at 2500000, so the expected callback reports real
	 * prices 1.0 and 2.5 as sku=price=currency=real price.
	 */
	private static final String CATALOG = "[{\"productId\":\"a\",\"price\":\"$1\",\"price_amount_micros\":1000000,\"price_currency_code\":\"USD\"},"
			+ "{\"productId\":\"b\",\"price\":\"$2.50\",\"price_amount_micros\":2500000,\"price_currency_code\":\"USD\"}]";

	private static MainActivity launchWith(IBinder store) {
		// With null no binder is registered for the billing intent, and setup does not succeed.
		if (store != null)
			shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
					new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
					new ComponentName("com.android.vending", "Store"), store);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Delivers the queued service connection, so setup finishes before the test calls into the
		// activity.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static JSONObject lastPurchaseCallback() throws Exception {
		List<String> sent = logs("Unity");
		// Only the newest Unity message is checked, and it must be a PurchaseCallback.
		String last = sent.get(sent.size() - 1);
		assertTrue(last.startsWith("BillingManager.PurchaseCallback("));
		// Parses the text between the first '(' and the final ')' as JSON.
		return new JSONObject(last.substring(last.indexOf('(') + 1, last.length() - 1));
	}

	/** A store of the tests' own that answers paid, signing purchases with its own key pair. */
	static class PaidStore extends IInAppBillingService.Stub {
		/**
		 * A fresh RSA key pair for each store, so a signature made in one test never verifies in
		 * another.
		 */
		final KeyPair keys;
		final List<String> owned = new ArrayList<>();
		/**
		 * Buy and consume calls in the order they arrive, which the tests compare to check
		 * sequencing.
		 */
		final List<String> events = new ArrayList<>();

		PaidStore() throws Exception {
			keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		}

		String publicKey() {
			// One-line base64 of the X.509 encoded public key, the form the helper decodes.
			return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
		}

		String sign(String data) throws Exception {
			// The same SHA1withRSA algorithm over UTF-8 bytes that the helper verifies.
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initSign(keys.getPrivate());
			signature.update(data.getBytes("UTF-8"));
			return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
		}

		static String purchase(String sku) {
			// The token is t- plus the SKU, for example t-a, which is what consume events record.
			return "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"t-" + sku + "\"}";
		}

		public int isBillingSupported(int apiVersion, String packageName, String type) {
			// Answers supported, so setup succeeds.
			return 0;
		}

		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
			// No RESPONSE_CODE, which the helper reads as OK, and no DETAILS_LIST, so no prices.
			return new Bundle();
		}

		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
			events.add("buy " + sku);
			Bundle answer = new Bundle();
			// Any PendingIntent will do, since the tests check only the request code used to start
			// it.
			answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
			return answer;
		}

		public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
			ArrayList<String> data = new ArrayList<>(), signatures = new ArrayList<>();
			try {
				// Each owned SKU comes with a matching signature, so the helper accepts it as
				// verified.
				for (String sku : owned) {
					data.add(purchase(sku));
					signatures.add(sign(purchase(sku)));
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			Bundle answer = new Bundle();
			answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
			answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
			return answer;
		}

		public int consumePurchase(int apiVersion, String packageName, String token) {
			events.add("consume " + token);
			return 0;
		}
	}

	@Test
	public void pricesAreSentForTheSkusTheStoreKnows() throws Exception {
		// unknown is not in the catalog and so is missing from the expected callback.
		launchWith(new CatalogBillingService(CATALOG)).QueryItemPrices("a,b,unknown");
		assertEquals(Arrays.asList("BillingManager.PricesCallback(a=$1=USD=1.0;b=$2.50=USD=2.5;)"), logs("Unity"));
	}

	@Test
	public void unpaidStoreCancelsThePurchase() throws Exception {
		launchWith(new CatalogBillingService(CATALOG)).doPurchase("a", "key", "payload");
		JSONObject callback = lastPurchaseCallback();
		assertEquals(1, callback.getInt("response"));
		assertTrue(callback.getString("message").contains("User canceled"));
	}

	@Test
	public void withoutAStoreSetupFailsAndNothingIsSent() {
		launchWith(null).QueryItemPrices("a,b");
		// The setup failure is only logged under Game_Android, and no price callback reaches
		// Unity.
		assertTrue(logs("Game_Android").stream().anyMatch(line -> line.startsWith("Problem setting up Google Play IAB")));
		assertTrue(logs("Unity").isEmpty());
	}

	@Test
	public void ownedCopyIsConsumedBeforeThePurchaseFlow() throws Exception {
		PaidStore store = new PaidStore();
		// Owning a already should make the activity consume it before buying again.
		store.owned.add("a");
		MainActivity activity = launchWith(store);
		activity.doPurchase("a", store.publicKey(), "payload");
		assertEquals(Arrays.asList("consume t-a", "buy a"), store.events);
		// 10001 is the request code the activity uses for its purchase flow.
		assertEquals(10001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
	}

	@Test
	public void purchaseResultIsVerifiedConsumedAndSent() throws Exception {
		PaidStore store = new PaidStore();
		MainActivity activity = launchWith(store);
		activity.doPurchase("b", store.publicKey(), "payload");
		// The store's reply: code 0 plus the purchase data signed with the store's key.
		Intent result = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", PaidStore.purchase("b"))
				.putExtra("INAPP_DATA_SIGNATURE", store.sign(PaidStore.purchase("b")));
		activity.onActivityResult(10001, Activity.RESULT_OK, result);
		assertEquals(Arrays.asList("buy b", "consume t-b"), store.events);
		JSONObject callback = lastPurchaseCallback();
		assertEquals(0, callback.getInt("response"));
		assertEquals("t-b", callback.getString("purchaseToken"));

		activity.doPurchase("b", store.publicKey(), "payload");
		// The same data with a signature over other text must fail verification: a nonzero
		// response is sent and nothing further is consumed.
		activity.onActivityResult(10001, Activity.RESULT_OK, result.putExtra("INAPP_DATA_SIGNATURE", store.sign("forged")));
		assertTrue(lastPurchaseCallback().getInt("response") != 0);
		assertEquals(Arrays.asList("buy b", "consume t-b", "buy b"), store.events);
	}
}
