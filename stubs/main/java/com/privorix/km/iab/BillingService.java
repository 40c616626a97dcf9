/*
 * Each method reports its answer through ResponseHandler before it returns, so a caller's response
 * handling runs inside the request call itself.
 */
package com.privorix.km.iab;

import android.content.Context;

/**
 * Stand-in for the store's billing service, which these machines lack. It answers unpaid: the
 * service cannot be reached, billing is not supported, no purchase is ever made, and a restore
 * completes with nothing owned. Only a caller's own ResponseHandler.purchaseResponse, the path a
 * real store's answer takes, can report a purchase.
 */
public class BillingService {

	public class RequestPurchase {
		public final String mProductId;

		RequestPurchase(String productId) {
			mProductId = productId;
		}
	}

	public class RestoreTransactions {
	}

	private Context mContext;

	public void setContext(Context context) {
		mContext = context;
	}

	/** The service cannot be reached, so no request is sent. */
	public boolean checkBillingSupported(String type) {
		return false;
	}

	/** Billing is not supported: the request is refused and nothing is bought. */
	public boolean requestPurchase(String productId, String type, String developerPayload) {
		ResponseHandler.responseCodeReceived(new RequestPurchase(productId),
				Consts.ResponseCode.RESULT_BILLING_UNAVAILABLE);
		return false;
	}

	/** Completes at once with no purchase state change: nothing is owned. */
	public boolean restoreTransactions() {
		ResponseHandler.responseCodeReceived(new RestoreTransactions(), Consts.ResponseCode.RESULT_OK);
		return true;
	}

	public void unbind() {
		mContext = null;
	}
}
