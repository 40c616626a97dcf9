/*
 * Base for the app's Robolectric tests. Before each test it nulls the static singleton fields by
 * reflection, clears the Facebook listeners, starts a BookStoreServer and points KMDefines' list
 * and book XML addresses at it; after each test it stops the server. The helpers run the main
 * looper while background threads work, open store screens and wait for their lists, and bind list
 * rows. They also read purchase status from the database, hold AsyncTask work to catch a screen
 * mid-download, and read centre pixel colours and TextView texts for assertions.
 */
package com.privorix.km;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelmerel.km.R;
import com.privorix.km.store.BookStoreServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts the store stand-in on 127.0.0.1 for each test, points the app's two server addresses at
 * it, and clears the app's singletons so each test starts as a fresh launch.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class KMAppTestCase {

	/**
	 * In the English list, FREE is row 0 and PAID is row 1, as the tests rely on.
	 */
	protected static final String FREE = "com.kingstone.freebook";
	protected static final String PAID = "com.kingstone.paidbook";
	/** The colours of the shipped content pages 1 to 4; a preview's pages 1 and 2 show 3 and 4. */
	protected static final int[] PAGE_COLOURS = {0xE53935, 0x43A047, 0x1E88E5, 0xFDD835};

	protected BookStoreServer mServer;

	@Before
	public void startStore() throws Exception {
		// JUnit does not reset static fields between tests, so a loaded list, download or
		// registered observer from an earlier test would otherwise carry into this one.
		clearStatic(KMBookStoreManager.class, "sSharedBookStoreManager");
		clearStatic(KMBookDownloadManager.class, "sBookDownloadManager");
		clearStatic(KMMessageNotificationManager.class, "sMessageNotificationManager");
		clearStatic(KMImageManager.class, "sImageManager");
		clearStatic(com.privorix.km.iab.BillingManager.class, "sBillingManager");
		clearStatic(com.privorix.km.iab.ResponseHandler.class, "sPurchaseObserver");
		com.privorix.km.facebook.SessionEvents.removeAuthListeners();
		// The retry tests restart the server on the port the first one got, so 0 here asks for any
		// free port.
		mServer = new BookStoreServer(0);
		// Set after the server starts, because the addresses include its port.
		KMDefines.KMBookListURLString = mServer.getBookListURLString();
		KMDefines.KMBookXMLURLString = mServer.getBookXMLURLString();
	}

	@After
	public void stopStore() {
		// Stops whichever server mServer holds at the end, including one a test started in place
		// of the first.
		mServer.stop();
	}

	protected static void clearStatic(Class<?> aClass, String aField) throws Exception {
		// getDeclaredField finds private fields of this exact class only, and set ignores its
		// instance argument for a static field.
		Field lField = aClass.getDeclaredField(aField);
		lField.setAccessible(true);
		lField.set(null, null);
	}

	protected static void idle() {
		// Runs only the tasks already queued on the paused main looper; it does not wait for
		// background threads.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, while background work goes on. */
	protected static void waitFor(Callable<Boolean> aCondition) throws Exception {
		// Gives up after 30 seconds: the first poll past the deadline fails the test with "timed
		// out".
		long lEnd = System.currentTimeMillis() + 30000;
		while (true) {
			// Idling first lets results posted from background threads reach the main thread
			// before the condition is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (aCondition.call()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < lEnd);
			// The 20 ms sleep gives background threads time to progress between polls.
			Thread.sleep(20);
		}
	}

	/** The phone store screen with its English list loaded. */
	protected KMPhoneBookStoreActivity openStore() throws Exception {
		return openStore(KMPhoneBookStoreActivity.class);
	}

	/** The store screen of the given kind with both language lists loaded. */
	protected static <T extends KMBookStoreActivity> T openStore(Class<T> aStoreClass) throws Exception {
		// setup takes the activity through create, start and resume until it is visible. The lists
		// load on background threads, so the wait needs English rows in the adapter and the
		// Spanish list loaded as well.
		final T lStore = Robolectric.buildActivity(aStoreClass).setup().get();
		waitFor(() -> lStore.mListView.getAdapter() != null && lStore.mListView.getAdapter().getCount() > 0
				&& KMBookStoreManager.sharedManager().isSpanishBookListAvailable());
		return lStore;
	}

	/** Row aRow of the activity's list, as its adapter binds it. */
	protected static View row(android.widget.ListView aListView, int aRow) {
		// Binds a fresh row with no view to reuse, so it shows the adapter's current data even if
		// the list was never laid out.
		return aListView.getAdapter().getView(aRow, null, aListView);
	}

	/** The status the purchase database holds for the book. */
	protected static String status(String aBookID) {
		// The status lookup is handed a bare book carrying only the id.
		KMBook lBook = new KMBook();
		lBook.setId(aBookID);
		return new KMDatabaseHelper(RuntimeEnvironment.getApplication()).getBookStatus(lBook);
	}

	/** Gets the free book from the phone store and waits until it is downloaded. */
	protected KMPhoneBookStoreActivity downloadFreeBook() throws Exception {
		KMPhoneBookStoreActivity lStore = openStore();
		// Row 0 is the free book, and its buy-and-read button starts the download.
		row(lStore.mListView, 0).findViewById(R.id.buyAndReadButton).performClick();
		waitFor(() -> status(FREE).equals("Downloaded"));
		// Drops activities the click started, so a test's next getNextStartedActivity sees only
		// activities started after this.
		shadowOf(lStore).clearNextStartedActivities();
		return lStore;
	}

	/**
	 * Holds every AsyncTask's background work (downloads among them) until the returned runnable
	 * releases it, so a test can see the screen while a download is still running.
	 */
	protected static Runnable holdBackgroundWork() {
		final ArrayList<Runnable> lHeld = new ArrayList<Runnable>();
		// While held, each task's background work is only added to the list, never run.
		ShadowPausedAsyncTask.overrideExecutor(lHeld::add);
		return () -> {
			// On release, later tasks start on new threads at once, and the held work starts, each
			// on its own thread, in the order it was held.
			ShadowPausedAsyncTask.overrideExecutor(aWork -> new Thread(aWork).start());
			for (Runnable lWork : lHeld) {
				new Thread(lWork).start();
			}
		};
	}

	/** The colour at the centre of the bitmap. */
	protected static int centreColour(android.graphics.Bitmap aBitmap) {
		// Masking off alpha lets the result compare with 0xRRGGBB constants such as PAGE_COLOURS.
		return aBitmap.getPixel(aBitmap.getWidth() / 2, aBitmap.getHeight() / 2) & 0xFFFFFF;
	}

	/** The texts of every TextView under the view, depth first. */
	protected static ArrayList<String> texts(View aView) {
		ArrayList<String> lTexts = new ArrayList<String>();
		// A view's own text comes before its children's, so a row's list follows the layout's
		// nesting, which the row assertions rely on.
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
