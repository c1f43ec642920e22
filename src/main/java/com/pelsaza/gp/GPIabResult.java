package com.pelsaza.gp;

/**
 * The outcome of an In-app Billing call: the store's response code and a message that says why.
 */
public class GPIabResult {
	private static final String[] DESCRIPTIONS = { "OK", "User canceled", "Unknown", "Billing unavailable",
			"Item unavailable", "Developer error", "Error", "Item already owned", "Item not owned" };

	private final int mResponse;
	private final String mMessage;

	public GPIabResult(int response, String message) {
		mResponse = response;
		mMessage = (response >= 0 && response < DESCRIPTIONS.length) ? message + " (" + DESCRIPTIONS[response] + ")" : message;
	}

	public int getResponse() {
		return mResponse;
	}

	public String getMessage() {
		return mMessage;
	}

	public boolean isSuccess() {
		return mResponse == GPIabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	@Override
	public String toString() {
		return "GPIabResult: " + mMessage + " [" + mResponse + "]";
	}
}
