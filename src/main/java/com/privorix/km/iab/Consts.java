/*
 * Two enums, one for the billing service's response codes and one for a purchase's state;
 * ResponseHandler passes them on to the PurchaseObserver callbacks.
 */
package com.privorix.km.iab;

/**
 * Answers of the billing service as BillingManager reads them.
 */
public class Consts {

	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE
	}

	public enum PurchaseState {
		PURCHASED,
		CANCELED,
		REFUNDED
	}
}
