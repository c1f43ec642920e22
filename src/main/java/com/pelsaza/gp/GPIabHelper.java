/*
 * Wraps Google Play's In-app Billing v3 service for one application context. startSetup binds the
 * service and, once it connects, checks in-app billing support. Only a successful check sets
 * mSetupDone, which queryInventory, launchPurchaseFlow and consumePurchase require before they
 * touch mService. A purchase spans two calls: launchPurchaseFlow stores a request code and
 * listener, and handleActivityResult, fed from the activity's onActivityResult, matches them,
 * verifies the signed data against the key from SetSignature and reports to that listener. dispose
 * unbinds and clears this shared state, and from then on checkSetupDone refuses every call.
 */
package com.pelsaza.gp;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's In-app Billing service, API version 3: binds it, queries owned purchases and product
 * details, runs the purchase flow, verifies purchase signatures with the app's public key and consumes.
 */
public class GPIabHelper {
	private static final String TAG = "GPIabHelper";
	private static final int API_VERSION = 3;

	/**
	 * Response codes as the store reports them; GPIabResult looks up its descriptions by the same
	 * numbers, so 1 reads as User canceled and 6 as Error.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

	/**
	 * Key for the store's response code, used both in service Bundles and in the purchase result
	 * Intent.
	 */
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String ITEM_TYPE_INAPP = "inapp";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(GPIabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(GPIabResult result, GPPurchase purchase);
	}

	private final Context mContext;
	private boolean mDebugLog;
	/**
	 * Set only after the service connected and reported billing support.
	 */
	private boolean mSetupDone;
	/**
	 * Once dispose sets this, a late onServiceConnected is ignored and checkSetupDone fails.
	 */
	private boolean mDisposed;
	/**
	 * Records whether bindService succeeded, so dispose unbinds only a connection that was
	 * actually bound.
	 */
	private boolean mBound;
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	private String mSignatureBase64;
	/**
	 * Request code and listener of the purchase flow in progress; handleActivityResult matches the
	 * code and clears the listener, so a result is reported once.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public GPIabHelper(Context ctx) {
		// Keeps only the application context, so the helper and its service binding do not hold an
		// Activity.
		mContext = ctx.getApplicationContext();
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public void SetSignature(String base64PublicKey) {
		mSignatureBase64 = base64PublicKey;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		// The system calls these back on the main thread after bindService returns, so the
		// listener learns the setup result later, except when binding fails outright.
		mServiceConn = new ServiceConnection() {
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			public void onServiceConnected(ComponentName name, IBinder service) {
				// A connection that arrives after dispose is dropped without calling the listener.
				if (mDisposed)
					return;
				mService = IInAppBillingService.Stub.asInterface(service);
				if (mService == null) {
					listener.onIabSetupFinished(new GPIabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
							"Billing service unavailable on device."));
					return;
				}
				try {
					// Asks for API version 3 support for in-app items; a nonzero answer goes to
					// the listener as the failure code, and mSetupDone stays false.
					int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					if (response != BILLING_RESPONSE_RESULT_OK) {
						listener.onIabSetupFinished(new GPIabResult(response, "Error checking for billing v3 support."));
						return;
					}
					mSetupDone = true;
					listener.onIabSetupFinished(new GPIabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
				} catch (RemoteException e) {
					listener.onIabSetupFinished(new GPIabResult(BILLING_RESPONSE_RESULT_ERROR,
							"RemoteException while setting up in-app billing."));
				}
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// When binding fails no connection callback will follow, so the failure is reported here,
		// before startSetup returns.
		mBound = mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		if (!mBound)
			listener.onIabSetupFinished(new GPIabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
	}

	public void dispose() {
		mSetupDone = false;
		// unbindService throws for a connection that is not bound, hence the check.
		if (mBound)
			mContext.unbindService(mServiceConn);
		mBound = false;
		// Also stops a still pending onServiceConnected from setting up the helper again.
		mDisposed = true;
		mService = null;
		mServiceConn = null;
		mPurchaseListener = null;
	}

	public GPInventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws GPIabException {
		checkSetupDone("queryInventory");
		GPInventory inventory = new GPInventory();
		try {
			// A null continuation token asks for the first page of owned items; only that page is
			// read.
			Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
			int response = getResponseCode(owned);
			if (response != BILLING_RESPONSE_RESULT_OK)
				throw new GPIabException(response, "Error refreshing inventory (querying owned items).");
			ArrayList<String> purchaseData = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// Data and signature lists match by index; an item whose signature does not verify is
			// logged and left out, so with no key set no purchase is added at all.
			for (int i = 0; purchaseData != null && i < purchaseData.size(); i++) {
				if (verifyPurchase(purchaseData.get(i), signatures.get(i)))
					inventory.addPurchase(new GPPurchase(purchaseData.get(i)));
				else
					Log.w(TAG, "Purchase signature verification failed, not adding item: " + purchaseData.get(i));
			}

			// Prices are requested only when asked for and at least one SKU is given; SKUs the
			// store leaves out of DETAILS_LIST get no entry, so GPInventory.getSkuDetails returns
			// null for them.
			if (querySkuDetails && moreSkus != null && !moreSkus.isEmpty()) {
				Bundle querySkus = new Bundle();
				querySkus.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(moreSkus));
				Bundle skuDetails = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, querySkus);
				response = getResponseCode(skuDetails);
				if (response != BILLING_RESPONSE_RESULT_OK)
					throw new GPIabException(response, "Error refreshing inventory (querying prices of items).");
				ArrayList<String> details = skuDetails.getStringArrayList("DETAILS_LIST");
				for (int i = 0; details != null && i < details.size(); i++)
					inventory.addSkuDetails(new GPSkuDetails(details.get(i)));
			}
		} catch (RemoteException e) {
			// Remote and JSON failures are both turned into GPIabException with code 6, so callers
			// handle a single exception type.
			throw new GPIabException(BILLING_RESPONSE_RESULT_ERROR, "Remote exception while refreshing inventory.");
		} catch (JSONException e) {
			throw new GPIabException(BILLING_RESPONSE_RESULT_ERROR, "Error parsing JSON response while refreshing inventory.");
		}
		return inventory;
	}

	public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		// Assigned on every path that does not start the store's activity; the successful path
		// returns early and reports nothing here.
		GPIabResult failure;
		try {
			checkSetupDone("launchPurchaseFlow");
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, extraData);
			int response = getResponseCode(buyIntentBundle);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				failure = new GPIabResult(response, "Unable to buy item " + sku);
			} else {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				// Stored before the activity starts so handleActivityResult can match its result;
				// launching again before that result overwrites both.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				// The store's screen replies through the calling activity's onActivityResult with
				// this same request code.
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
		} catch (GPIabException e) {
			// A helper that is not set up reports its failure to the listener instead of throwing.
			failure = new GPIabResult(BILLING_RESPONSE_RESULT_ERROR, e.getMessage());
		} catch (RemoteException e) {
			failure = new GPIabResult(BILLING_RESPONSE_RESULT_ERROR, "Remote exception while starting purchase flow");
		} catch (IntentSender.SendIntentException e) {
			failure = new GPIabResult(BILLING_RESPONSE_RESULT_ERROR, "Failed to send intent.");
		}
		Log.d(TAG, "Purchase of " + sku + " not started: " + failure);
		if (listener != null)
			listener.onIabPurchaseFinished(failure, null);
	}

	/**
	 * Handles the purchase flow's activity result. Returns false for any other request code.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Also false when no flow is pending, for example after an earlier result for this code or
		// after dispose cleared the listener.
		if (requestCode != mRequestCode || mPurchaseListener == null)
			return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before the callback, so a repeated result for the same code is not reported
		// twice.
		mPurchaseListener = null;
		if (data == null)
			data = new Intent();
		// A missing RESPONSE_CODE counts as OK, the same default getResponseCode uses.
		int response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		logDebug("Purchase result " + resultCode + ", response " + response + ", data " + purchaseData);

		// Defaults to a generic error; each branch below replaces code and message.
		GPPurchase purchase = null;
		int code = BILLING_RESPONSE_RESULT_ERROR;
		String message = "Unknown purchase response.";
		// Success needs RESULT_OK, response 0 and a verifying signature; RESULT_OK with a forged
		// signature keeps code 6 with the verification message, and purchase stays null.
		if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
			message = "Signature verification failed for purchase " + purchaseData;
			if (verifyPurchase(purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"))) {
				try {
					purchase = new GPPurchase(purchaseData);
					code = BILLING_RESPONSE_RESULT_OK;
					message = "Success";
				} catch (JSONException e) {
					message = "Failed to parse purchase data.";
				}
			}
		} else if (resultCode == Activity.RESULT_OK) {
			// The store finished but refused, so its own response code is passed on.
			code = response;
			message = "Problem purchasing item.";
		} else if (resultCode == Activity.RESULT_CANCELED) {
			// Canceled maps to code 1 whatever the extra says, which GPIabResult describes as User
			// canceled; any other result code keeps 6 and the unknown-response message.
			code = BILLING_RESPONSE_RESULT_USER_CANCELED;
			message = "User canceled.";
		}
		listener.onIabPurchaseFinished(new GPIabResult(code, message), purchase);
		return true;
	}

	/**
	 * Returns the store's response to consuming the purchase, 0 when it was consumed.
	 */
	public int consumePurchase(GPPurchase purchase) {
		try {
			checkSetupDone("consume");
			// Returns the store's code as is; a helper that is not set up and a remote failure
			// both give 6.
			return mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
		} catch (GPIabException | RemoteException e) {
			return BILLING_RESPONSE_RESULT_ERROR;
		}
	}

	private void checkSetupDone(String operation) throws GPIabException {
		if (!mSetupDone || mDisposed)
			throw new GPIabException(BILLING_RESPONSE_RESULT_ERROR, "IAB helper is not set up. Can't perform " + operation);
	}

	private int getResponseCode(Bundle bundle) {
		// Accepts a value of any Number type; an absent key counts as OK.
		Object code = bundle.get(RESPONSE_CODE);
		return code == null ? BILLING_RESPONSE_RESULT_OK : ((Number) code).intValue();
	}

	/**
	 * True when the signature is a base64 SHA1withRSA signature of the data under the key given to SetSignature.
	 */
	private boolean verifyPurchase(String data, String signature) {
		// Without a key, data or signature nothing verifies, so the purchase is rejected, not
		// passed unchecked.
		if (mSignatureBase64 == null || data == null || signature == null)
			return false;
		try {
			// The key is a base64 X.509 encoded RSA public key, decoded again on every call.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// The signature covers the UTF-8 bytes of the data, so the exact JSON string from the
			// store must be passed, not a re-serialised copy.
			sig.update(data.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.w(TAG, "Signature verification failed: " + e);
			return false;
		}
	}

	private void logDebug(String msg) {
		if (mDebugLog)
			Log.d(TAG, msg);
	}
}
