/*
 * Drives the buy and restore paths through Robolectric activities. A buy tap on a store row starts
 * a library activity, whose row follows the download until the book's database status reads
 * Downloaded and its content directory holds page files. Paid books meet the billing service,
 * which refuses the purchase until the test itself calls ResponseHandler.purchaseResponse. A
 * restore only ever reports completion with no rows bought. Background work is held in some tests
 * so a row can be checked mid-download, and waitFor polls until its condition holds.
 */
package com.privorix.km;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.pelmerel.km.R;
import com.privorix.km.iab.Consts;
import com.privorix.km.iab.ResponseHandler;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class KMPurchaseTest extends KMAppTestCase {

	/**
	 * Looks in the downloaded content directory for content type 1 and expects the first page file
	 * and the _T file of the fourth page, so both pages and their derived files are on disk.
	 */
	private static void assertDownloadedWithThumbnails(KMBookStoreActivity aStore, String aBookID) {
		String lPath = KMBookStoreManager.sharedManager().getDownloadedBookContentDirectoryPath(aBookID, 1, aStore);
		assertTrue(new File(lPath, "page1.ksg").exists());
		assertTrue(new File(lPath, "page4_T.ksg").exists());
	}

	@Test
	public void freeBookDownloadsIntoTheLibrary() throws Exception {
		KMPhoneBookStoreActivity lStore = openStore();
		// Holding the work back keeps the download unfinished, so the library row below can be
		// seen in its in-progress state before lRelease.run() lets it go on.
		Runnable lRelease = holdBackgroundWork();
		row(lStore.mListView, 0).findViewById(R.id.buyAndReadButton).performClick();
		Intent lIntent = shadowOf(lStore).getNextStartedActivity();
		assertEquals(KMPhoneMyLibraryActivity.class.getName(), lIntent.getComponent().getClassName());

		// The library already lists the one queued book, showing its progress bar and hiding
		// delete until the download ends.
		KMPhoneMyLibraryActivity lLibrary = Robolectric.buildActivity(KMPhoneMyLibraryActivity.class, lIntent).setup().get();
		assertEquals(1, lLibrary.mListView.getAdapter().getCount());
		View lRow = row(lLibrary.mListView, 0);
		assertEquals(View.VISIBLE, lRow.findViewById(R.id.progressBar).getVisibility());
		assertEquals(View.INVISIBLE, lRow.findViewById(R.id.deleteButton).getVisibility());

		lRelease.run();
		waitFor(() -> status(FREE).equals("Downloaded"));
		assertEquals(View.INVISIBLE, lRow.findViewById(R.id.progressBar).getVisibility());
		assertEquals(View.VISIBLE, lRow.findViewById(R.id.shareThisRatingButton).getVisibility());
		assertEquals(View.VISIBLE, lRow.findViewById(R.id.deleteButton).getVisibility());
		assertDownloadedWithThumbnails(lStore, FREE);

		// Running thumbnail generation again over a finished directory must add no files: a count
		// of N files before stays N after.
		File lContent = new File(KMBookStoreManager.sharedManager().getDownloadedBookContentDirectoryPath(FREE, 1, lStore));
		int lFiles = lContent.list().length;
		KMUtilities.saveThumbnailsOfBitmapsInDirectoryAtPath(lContent.getPath());
		assertEquals(lFiles, lContent.list().length);
	}

	@Test
	public void tabletStoreQueuesTheFreeBookBeforeOpeningTheLibrary() throws Exception {
		KMBookStoreActivity lStore = openStore(KMBookStoreActivity.class);
		row(lStore.mListView, 0).findViewById(R.id.buyAndReadButton).performClick();
		Intent lIntent = shadowOf(lStore).getNextStartedActivity();
		assertEquals(KMMyLibraryActivity.class.getName(), lIntent.getComponent().getClassName());

		KMMyLibraryActivity lLibrary = Robolectric.buildActivity(KMMyLibraryActivity.class, lIntent).setup().get();
		assertEquals("Free Tales", ((KMBook) lLibrary.mListView.getAdapter().getItem(0)).getTitle());
		waitFor(() -> status(FREE).equals("Downloaded"));
		assertDownloadedWithThumbnails(lStore, FREE);
	}

	@Test
	public void paidBookMeetsTheUnpaidBillingUntilAPurchaseIsReported() throws Exception {
		KMPhoneBookStoreActivity lStore = openStore();
		// The store shows the cannot-connect dialog as soon as it opens, before any tap.
		assertEquals(lStore.getString(R.string.cannot_connect_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		// The tap on row 1 only brings up the billing-not-supported dialog: it starts no activity,
		// queues no download and leaves PAID's status Unknown.
		row(lStore.mListView, 1).findViewById(R.id.buyAndReadButton).performClick();
		idle();
		AlertDialog lDialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(lStore.getString(R.string.billing_not_supported_title), shadowOf(lDialog).getTitle().toString());
		assertEquals(null, shadowOf(lStore).getNextStartedActivity());
		assertEquals(0, KMBookDownloadManager.sharedManager().getDownloadList().size());
		assertEquals("Unknown", status(PAID));

		// Reporting a purchase through the handler is what moves the flow on: the library opens
		// and PAID downloads as the free book did.
		ResponseHandler.purchaseResponse(Consts.PurchaseState.PURCHASED, PAID, 0, null);
		idle();
		assertEquals(KMPhoneMyLibraryActivity.class.getName(),
				shadowOf(lStore).getNextStartedActivity().getComponent().getClassName());
		waitFor(() -> status(PAID).equals("Downloaded"));
		assertDownloadedWithThumbnails(lStore, PAID);
	}

	@Test
	public void restoreAsksTheBillingServiceAndNothingComesBack() throws Exception {
		final ArrayList<String> lMessages = new ArrayList<String>();
		// One handler records both notifications, so the assertion below proves that only the
		// restore-completed one arrived and no purchase-finished message came.
		KMMessageHandler lHandler = (aMessageID, aMessageInfo) -> lMessages.add(aMessageID);
		KMMessageNotificationManager.sharedManager().addMessageHandler(KMDefines.KMNotificationRestoreTransactionsCompleted, lHandler);
		KMMessageNotificationManager.sharedManager().addMessageHandler(KMDefines.KMNotificationBookPurchaseFinishedSuccesfully, lHandler);

		openStore();
		waitFor(() -> lMessages.size() > 0);
		assertEquals("[KMNotificationRestoreTransactionsCompleted]", lMessages.toString());
		// A restore that owns nothing leaves the purchased-book table empty.
		assertEquals(0, new KMDatabaseHelper(org.robolectric.RuntimeEnvironment.getApplication()).getAllPurchasedBookInfo().size());
	}
}
