/*
 * Base class for hearing billing results. ResponseHandler.register makes an instance the target.
 * Each result is wrapped in a Runnable and queued through post onto this observer's Handler, so
 * the abstract callbacks run on that Handler's looper thread, after the call that produced them
 * has returned.
 */
package com.privorix.km.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Handler;

/**
 * Receives the billing service's answers. ResponseHandler hands every answer to the registered
 * observer through post, so the callbacks run on the thread of the observer's Handler.
 */
public abstract class PurchaseObserver {

	private final Activity mActivity;
	private final Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler) {
		mActivity = activity;
		mHandler = handler;
	}

	/**
	 * This method is package-private, so a class outside com.privorix.km.iab cannot implement it
	 * and therefore cannot be a concrete subclass.
	 */
	abstract void startBuyPageActivity(PendingIntent pendingIntent, Intent intent);

	public abstract void onBillingSupported(boolean supported, String type);

	/**
	 * quantity is always 1 when ResponseHandler.purchaseResponse delivers the state change.
	 */
	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
			int quantity, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
			Consts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
			Consts.ResponseCode responseCode);

	/**
	 * Only queues the runnable; it runs later on the Handler's thread, not inside this call.
	 */
	void post(Runnable runnable) {
		mHandler.post(runnable);
	}
}
