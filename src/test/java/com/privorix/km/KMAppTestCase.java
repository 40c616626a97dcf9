package com.privorix.km;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privorix.km.store.BookStoreServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the store stand-in on 127.0.0.1 for each test, points the app's two server addresses at
 * it, and clears the app's singletons so each test starts as a fresh launch.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class KMAppTestCase {

	protected BookStoreServer mServer;

	@Before
	public void startStore() throws Exception {
		clearStatic(KMBookStoreManager.class, "sSharedBookStoreManager");
		clearStatic(KMBookDownloadManager.class, "sBookDownloadManager");
		clearStatic(KMMessageNotificationManager.class, "sMessageNotificationManager");
		clearStatic(KMImageManager.class, "sImageManager");
		clearStatic(com.privorix.km.iab.BillingManager.class, "sBillingManager");
		clearStatic(com.privorix.km.iab.ResponseHandler.class, "sPurchaseObserver");
		com.privorix.km.facebook.SessionEvents.removeAuthListeners();
		mServer = new BookStoreServer(0);
		KMDefines.KMBookListURLString = mServer.getBookListURLString();
		KMDefines.KMBookXMLURLString = mServer.getBookXMLURLString();
	}

	@After
	public void stopStore() {
		mServer.stop();
	}

	private static void clearStatic(Class<?> aClass, String aField) throws Exception {
		Field lField = aClass.getDeclaredField(aField);
		lField.setAccessible(true);
		lField.set(null, null);
	}

	/** Runs the main looper until the condition holds, while background work goes on. */
	protected static void waitFor(Callable<Boolean> aCondition) throws Exception {
		long lEnd = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (aCondition.call()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < lEnd);
			Thread.sleep(20);
		}
	}

	/** The phone store screen with its English list loaded. */
	protected KMPhoneBookStoreActivity openStore() throws Exception {
		final KMPhoneBookStoreActivity lStore = Robolectric.buildActivity(KMPhoneBookStoreActivity.class).setup().get();
		waitFor(() -> lStore.mListView.getAdapter() != null && lStore.mListView.getAdapter().getCount() > 0);
		return lStore;
	}

	/** The texts of every TextView under the view, depth first. */
	protected static ArrayList<String> texts(View aView) {
		ArrayList<String> lTexts = new ArrayList<String>();
		if (aView instanceof TextView) {
			lTexts.add(((TextView) aView).getText().toString());
		}
		if (aView instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) aView).getChildCount(); i++) {
				lTexts.addAll(texts(((ViewGroup) aView).getChildAt(i)));
			}
		}
		return lTexts;
	}
}
