package com.pelsaza.gp;

/**
 * Thrown when an In-app Billing query cannot be made or the store refuses it.
 */
public class GPIabException extends Exception {
	private static final long serialVersionUID = 1L;

	public GPIabException(int response, String message) {
		super(new GPIabResult(response, message).toString());
	}
}
