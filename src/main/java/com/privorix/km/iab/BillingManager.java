/*
 * Wraps the in-app billing service as a process-wide singleton that starts purchases and restores,
 * and turns billing callbacks into notifications posted through KMMessageNotificationManager. The
 * constructor gives a BillingService the context, registers an inner observer with ResponseHandler
 * and asks whether in-app billing is supported. Replies arrive on the observer, which updates the
 * support flags and the owned-item set that purchase relies on. finalize undoes the registration
 * and unbinds the service.
 */
package com.privorix.km.iab;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.util.Log;

import com.privorix.km.KMMessageNotificationManager;

import java.util.HashSet;
import java.util.Set;

public class BillingManager {
	
	// Logging
	private static final String TAG = "BILLING";
	
	// Statics
	private static BillingManager sBillingManager = null;
	
	// Handlers
	Handler mHandler;
	
	// Flags
	Boolean mInAppBillingSupported = true;
	/**
	 * Like the billing flag above, starts true so purchase is allowed before any support answer
	 * arrives; onBillingSupported overwrites both.
	 */
	Boolean mInAppSubscriptionSupported = true;
	
	// Data
	Set<String> mOwnedItems = new HashSet<String>();
	/**
	 * Details of the most recent purchase request; each purchase call overwrites them.
	 */
	String mBookName = null;
	String mSKU = null;
	String mBookID = null;
	
	Handler mPurchaseObserverHandler;
	BillingManagerPurchaseObserver mPurchaseObserver;
	BillingService mBillingService;
	
	
	
	// Singleton
	public static BillingManager sharedManager(Context context) {
		// Only the first call's context is used; later calls return the existing instance whatever
		// context they pass.
		if (sBillingManager == null) {
			sBillingManager = new BillingManager(context);
		}
		return sBillingManager;
	}
	
	
	private BillingManager(Context context) {
		
		// Handler() binds to the calling thread's Looper, so the first sharedManager call must
		// happen on a thread that has one.
		mPurchaseObserverHandler = new Handler();
		mPurchaseObserver = new BillingManagerPurchaseObserver(mPurchaseObserverHandler);
        mBillingService = new BillingService();
        
        // Set the context and register ourselves for notifications from the BillingService
        mBillingService.setContext(context);
		ResponseHandler.register(mPurchaseObserver);
        
        // If the support check cannot be issued, listeners are told billing cannot connect, and
        // the support flags are left unchanged.
        if (!mBillingService.checkBillingSupported("inapp")) {
        	KMMessageNotificationManager.sharedManager().sendMessageNotification("KMNotificationInAppBillingCannotConnect", null);
        }
	}
	
	
	@Override
	protected void finalize() throws Throwable {
		// Reverses the constructor's registration and binding; this runs only when the collector
		// finalizes the instance, which the static singleton reference prevents while it is set.
		ResponseHandler.unregister(mPurchaseObserver);
		mBillingService.unbind();
		
		super.finalize();
	}
	
	
	public void restoreOldPurchase() {
		// Restore purchases
		if (mBillingService != null) {
			mBillingService.restoreTransactions();
		}
	}
	
	
	public void purchase(String book_name, String book_id) {
		
		if (mInAppBillingSupported == true) {
			mBookID = book_id;
			mBookName = book_name;
			// The product ID sent to the billing service is the book ID lowercased, e.g. "Book_42"
			// becomes "book_42".
			mSKU = book_id.toLowerCase();
			Log.d(TAG, "buying book:" + mBookName + " ID:" + mSKU);
			
			// A rejected request and a known lack of support post the same support-state
			// notification with false, so listeners cannot tell them apart.
			if (!mBillingService.requestPurchase(mSKU, "inapp", null)) {
				KMMessageNotificationManager.sharedManager().sendMessageNotification("KMNotificationInAppBillingSupportStateChange", false);
			}
			
		}
		else {
			KMMessageNotificationManager.sharedManager().sendMessageNotification("KMNotificationInAppBillingSupportStateChange", false);
		}		
	}

    /**
     * Writes a line to the debug log.
     *
     * @param cs
     */
    void prependLogEntry(CharSequence cs) {
    	Log.d(TAG, cs.toString());
    }
    /**
     * Logs an activity of the specified product.
     *
     * @param productId of the item in the order
     * @param state state of the purchase request or order
     */
    void logProductActivity(String productId, String state) {
        // The bold span is lost when prependLogEntry calls toString, so the log receives plain
        // text such as "book_42: PURCHASED".
        SpannableStringBuilder contents = new SpannableStringBuilder();
        contents.append(Html.fromHtml("<b>" + productId + "</b>: "));
        contents.append(state);
        prependLogEntry(contents);
    }
	
	private class BillingManagerPurchaseObserver extends PurchaseObserver {
		
		/**
		 * One array is allocated per observer and refilled on every call, so receivers of the
		 * notification get the same instance each time.
		 */
		private Object mStartBuyIntentSenderArgs[] = new Object[5];
		
		public BillingManagerPurchaseObserver(Handler handler) {
			super(null, handler);
		}
		
		/*
		 * Passes the buy page intent sender on to whoever starts it.
		 */
        @Override
        void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
        	Log.d("READER", "startBuyPageActivity");
        	
    		// Packed as the intent sender, then the intent, then three zero integers.
    		mStartBuyIntentSenderArgs[0] = pendingIntent.getIntentSender();
    		mStartBuyIntentSenderArgs[1] = intent;
    		mStartBuyIntentSenderArgs[2] = 0;
    		mStartBuyIntentSenderArgs[3] = 0;
    		mStartBuyIntentSenderArgs[4] = 0;
    		
    		KMMessageNotificationManager.sharedManager().sendMessageNotification("KMNotificationStartBuyPageActivity", mStartBuyIntentSenderArgs);
        }
		
		@Override
		public void onBillingSupported(boolean supported, String type) {
			
			Log.i(TAG, "supported: " + supported);
			
			// Do we have subscription support?
			if (type != null && !type.equals("inapp")) {
				if (type.equals("subs") && supported) {
					mInAppSubscriptionSupported = true;
				} else {
					mInAppSubscriptionSupported = false;
				}
				KMMessageNotificationManager.sharedManager().sendMessageNotification("KMNotificationInAppSubscriptionSupportStateChange", mInAppSubscriptionSupported);
				
			// Do we have in-app billing support?
			} else {
				if (supported) {
					mInAppBillingSupported = true;
				} else {
					mInAppBillingSupported = false;
				}
				KMMessageNotificationManager.sharedManager().sendMessageNotification("KMNotificationInAppBillingSupportStateChange", mInAppBillingSupported);
			}
		}
		
		/*
		 * Called by the BillingService when the state of a purchase changes.
		 */
		@Override
		public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload) {
			
			Log.d("READER", "onPurchaseStateChange");
			
			Log.d(TAG, "onPurchaseStateChange() itemId: " + itemId + " " + purchaseState);

            if (developerPayload == null) {
                logProductActivity(itemId, purchaseState.toString());
            } else {
            	logProductActivity(itemId, purchaseState + "\n\t" + developerPayload);
            }
	            
            if (purchaseState == Consts.PurchaseState.PURCHASED) {
            	
    			Log.d("READER", "onPurchaseStateChange PURCHASED");
    			
            	// Every purchased ID enters the owned set, but the success notification is posted
            	// only for non-empty IDs.
            	mOwnedItems.add(itemId);
            	
            	if (itemId.length() > 0) {
            		KMMessageNotificationManager.sharedManager().sendMessageNotification("BookPurchaseFinishedSuccesfullyNotification", itemId);	
            	}
            	
            }
            else if (purchaseState == Consts.PurchaseState.CANCELED) {
            	Log.d("READER", "onPurchaseStateChange CANCELED");
            }
            else if (purchaseState == Consts.PurchaseState.REFUNDED) {
            	Log.d("READER", "onPurchaseStateChange REFUNDED");
            }
		}

		/*
		 * Called by the BillingService with the response to a purchase request.
		 */
		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
			
			Log.d("READER", "onPurchaseStateChange");
			
			Log.d(TAG, request.mProductId + ": " + responseCode);
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				Log.i(TAG, "purchase was successfully sent to server");
				logProductActivity(request.mProductId, "sending purchase request");
			} else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
				Log.i(TAG, "user canceled purchase");
				logProductActivity(request.mProductId, "dismissed purchase dialog");
			} else {
				Log.i(TAG, "purchase failed");
				logProductActivity(request.mProductId, "request purchase returned " + responseCode);
			}			
		}

		/*
		 * Called by the BillingService with the response to a restore transactions request.
		 */
		@Override
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
			
			// Only a successful restore posts a notification; errors are only logged, so listeners
			// get no failure signal.
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				Log.d(TAG, "completed RestoreTransactions request");
				KMMessageNotificationManager.sharedManager().sendMessageNotification("KMNotificationRestoreTransactionsCompleted", null);
                
			} else {
				Log.d(TAG, "RestoreTransactions error: " + responseCode);
			}
		}
    	
    }
}
