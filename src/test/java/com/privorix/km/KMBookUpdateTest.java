/*
 * Tests how a relaunched store handles a version change of a downloaded book. A change to 1.1
 * updates the stored version without the update prompt. A change to 2.0 raises the prompt, and
 * confirming it downloads the book again and stores the new version.
 */
package com.privorix.km;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class KMBookUpdateTest extends KMAppTestCase {

	/**
	 * Version of the first purchased-book entry; only the free book is in the database here.
	 */
	private static String storedVersion() {
		return new KMDatabaseHelper(RuntimeEnvironment.getApplication()).getAllPurchasedBookInfo().get(0).get("Version");
	}

	/** The store as the next launch of the app finds it. */
	private KMPhoneBookStoreActivity relaunchStore() throws Exception {
		// Drops the loaded manager so openStore works from a new one, as the next launch of the
		// app would.
		clearStatic(KMBookStoreManager.class, "sSharedBookStoreManager");
		return openStore();
	}

	@Test
	public void minorVersionRefetchesMetadataAndMajorVersionOffersADownload() throws Exception {
		downloadFreeBook();
		mServer.setVersion(FREE, "1.1");
		relaunchStore();
		// The stored version follows the server to 1.1, and the latest alert must not be the
		// update prompt.
		waitFor(() -> storedVersion().equals("1.1"));
		assertFalse(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("Update"));

		mServer.setVersion(FREE, "2.0");
		relaunchStore();
		AlertDialog lDialog = ShadowAlertDialog.getLatestAlertDialog();
		// At 2.0 the store asks instead, naming the book in the prompt.
		assertEquals("Update available for book :- Free Tales", shadowOf(lDialog).getMessage().toString());
		lDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the confirm's main-thread work; the wait then covers the download and the
		// stored version.
		idle();
		waitFor(() -> status(FREE).equals("Downloaded") && storedVersion().equals("2.0"));
	}
}
