/*
 * Holds at most one PurchaseObserver in a static field and turns each billing answer into a
 * Runnable that calls the matching callback. register replaces any earlier observer. unregister
 * clears the field only when given the observer it holds, so a late unregister from an older
 * screen leaves a newer observer in place. post takes the same lock as register and unregister
 * while it checks the field and hands the runnable to the observer's Handler.
 */
package com.privorix.km.iab;

/**
 * Passes the billing service's answers on to the one registered PurchaseObserver, on its
 * Handler's thread. Answers that arrive while no observer is registered are dropped.
 */
public class ResponseHandler {

	private static PurchaseObserver sPurchaseObserver;

	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	public static synchronized void unregister(PurchaseObserver observer) {
		if (sPurchaseObserver == observer) {
			sPurchaseObserver = null;
		}
	}

	private static synchronized void post(Runnable runnable) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.post(runnable);
		}
	}

	public static void checkBillingSupportedResponse(final boolean supported, final String type) {
		post(new Runnable() {
			public void run() {
				// The observer called is whichever one the field holds when the Handler runs this,
				// which is read at run time, not at post time.
				sPurchaseObserver.onBillingSupported(supported, type);
			}
		});
	}

	public static void purchaseResponse(final Consts.PurchaseState purchaseState,
			final String productId, final long purchaseTime, final String developerPayload) {
		post(new Runnable() {
			public void run() {
				// A state change delivered this way always reports a quantity of 1.
				sPurchaseObserver.onPurchaseStateChange(purchaseState, productId, 1, purchaseTime,
						developerPayload);
			}
		});
	}

	/**
	 * Overloaded on the request type: the declared type of the request argument decides whether
	 * onRequestPurchaseResponse or onRestoreTransactionsResponse is called.
	 */
	public static void responseCodeReceived(final BillingService.RequestPurchase request,
			final Consts.ResponseCode responseCode) {
		post(new Runnable() {
			public void run() {
				sPurchaseObserver.onRequestPurchaseResponse(request, responseCode);
			}
		});
	}

	public static void responseCodeReceived(final BillingService.RestoreTransactions request,
			final Consts.ResponseCode responseCode) {
		post(new Runnable() {
			public void run() {
				sPurchaseObserver.onRestoreTransactionsResponse(request, responseCode);
			}
		});
	}
}
