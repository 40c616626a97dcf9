/*
 * Tests of the phone and tablet library screens: listing downloaded books, opening one in the
 * reader the stored mode picks, and an alert when its content is missing. They also cover star
 * ratings kept in the database, deleting a book so the store offers it again, and sharing a rating
 * by mail, Twitter or Facebook. Further tests cover download failures and row reuse. Most tests
 * first download the free book through the store so the library has a row.
 */
package com.privorix.km;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.pelmerel.km.R;
import com.privorix.km.Twitter.PrepareRequestTokenActivity;
import com.privorix.km.facebook.SessionEvents;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class KMMyLibraryActivityTest extends KMAppTestCase {

	private KMPhoneMyLibraryActivity openLibrary() {
		return Robolectric.buildActivity(KMPhoneMyLibraryActivity.class).setup().get();
	}

	/**
	 * Class name of the next started activity, or null when none was started; each call consumes
	 * one.
	 */
	private static String startedActivity(android.app.Activity aActivity) {
		Intent lIntent = shadowOf(aActivity).getNextStartedActivity();
		return lIntent == null ? null : lIntent.getComponent().getClassName();
	}

	@Test
	public void libraryListsDownloadedBooksAndOpensTheChosenReader() throws Exception {
		KMPhoneBookStoreActivity lStore = downloadFreeBook();
		KMPhoneMyLibraryActivity lLibrary = openLibrary();
		assertEquals(1, lLibrary.mListView.getAdapter().getCount());
		assertEquals("Free Tales", ((KMBook) lLibrary.mListView.getAdapter().getItem(0)).getTitle());

		// With no reading mode stored, tapping the thumbnail opens the phone curl reader, and the
		// book id travels as BookIDToBeRead.
		row(lLibrary.mListView, 0).findViewById(R.id.thumbnailView).performClick();
		Intent lIntent = shadowOf(lLibrary).getNextStartedActivity();
		assertEquals(KMPhoneCurlActivity.class.getName(), lIntent.getComponent().getClassName());
		assertEquals(FREE, lIntent.getStringExtra("BookIDToBeRead"));

		// Storing reading mode 1 switches the same tap to KMCurlActivity.
		lStore.getSharedPreferences("BookReadingMode", 0).edit().putInt("BookReadingMode", 1).commit();
		row(lLibrary.mListView, 0).findViewById(R.id.thumbnailView).performClick();
		assertEquals(KMCurlActivity.class.getName(), startedActivity(lLibrary));

		// With the books directory gone, the tap shows a missing-data alert and starts nothing.
		KMUtilities.deleteFilesRecursively(new File(lLibrary.getExternalFilesDir(null), "books"));
		row(lLibrary.mListView, 0).findViewById(R.id.thumbnailView).performClick();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Book data is missing"));
		assertNull(startedActivity(lLibrary));
	}

	@Test
	public void ratingSelectsStarsAndIsKept() throws Exception {
		downloadFreeBook();
		KMPhoneMyLibraryActivity lLibrary = openLibrary();
		View lRow = row(lLibrary.mListView, 0);
		// Rating 3 selects stars 1 to 3, leaves star 4 unselected and is stored as the text "3"
		// under Rating.
		lRow.findViewById(R.id.rating3Button).performClick();
		assertTrue(lRow.findViewById(R.id.rating1Button).isSelected());
		assertTrue(lRow.findViewById(R.id.rating3Button).isSelected());
		assertFalse(lRow.findViewById(R.id.rating4Button).isSelected());
		HashMap<String, String> lEntry = new KMDatabaseHelper(RuntimeEnvironment.getApplication()).getAllPurchasedBookInfo().get(0);
		assertEquals("3", lEntry.get("Rating"));

		// A new library screen shows the saved rating, so it survives beyond the row that set it.
		View lAgain = row(openLibrary().mListView, 0);
		assertTrue(lAgain.findViewById(R.id.rating3Button).isSelected());
		assertFalse(lAgain.findViewById(R.id.rating4Button).isSelected());
	}

	@Test
	public void deleteRemovesTheContentAndTheStoreOffersTheBookAgain() throws Exception {
		KMPhoneBookStoreActivity lStore = downloadFreeBook();
		// The path of the free book's type 1 content is taken before the delete so the test can
		// check it is removed.
		String lPath = KMBookStoreManager.sharedManager().getDownloadedBookContentDirectoryPath(FREE, 1, lStore);
		KMPhoneMyLibraryActivity lLibrary = openLibrary();
		row(lLibrary.mListView, 0).findViewById(R.id.deleteButton).performClick();
		AlertDialog lDialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete Book Free Tales", shadowOf(lDialog).getMessage().toString());
		lDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the confirm's main-thread work before the checks.
		idle();

		assertFalse(new File(lPath).exists());
		// The status becomes UserDeleted, the library empties and the store row offers the
		// download button again, which downloads the book anew.
		assertEquals("UserDeleted", status(FREE));
		assertEquals(0, lLibrary.mListView.getAdapter().getCount());
		View lStoreRow = row(lStore.mListView, 0);
		assertEquals(R.drawable.download_button,
				shadowOf(lStoreRow.findViewById(R.id.buyAndReadButton).getBackground()).getCreatedFromResId());
		lStoreRow.findViewById(R.id.buyAndReadButton).performClick();
		waitFor(() -> status(FREE).equals("Downloaded"));
	}

	private Dialog openShareDialog(KMPhoneMyLibraryActivity aLibrary) {
		row(aLibrary.mListView, 0).findViewById(R.id.shareThisRatingButton).performClick();
		// Each tap opens a new dialog, and the latest one is returned.
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void shareSendsTheRatingByMailOrGoesToSignIn() throws Exception {
		downloadFreeBook();
		KMPhoneMyLibraryActivity lLibrary = openLibrary();

		// Mail goes through a chooser wrapping an ACTION_SEND whose text gives the title and the
		// rating, 0 here because none was set.
		openShareDialog(lLibrary).findViewById(R.id.eMailButton).performClick();
		Intent lChooser = shadowOf(lLibrary).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, lChooser.getAction());
		Intent lMail = lChooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, lMail.getAction());
		assertEquals("Free Tales rating is 0", lMail.getStringExtra(Intent.EXTRA_TEXT));

		openShareDialog(lLibrary).findViewById(R.id.twitterButton).performClick();
		Intent lTwitter = shadowOf(lLibrary).getNextStartedActivity();
		// Twitter starts PrepareRequestTokenActivity with the same text as tweet_msg.
		assertEquals(PrepareRequestTokenActivity.class.getName(), lTwitter.getComponent().getClassName());
		assertEquals("Free Tales rating is 0", lTwitter.getStringExtra("tweet_msg"));

		final ArrayList<String> lOutcome = new ArrayList<String>();
		// Records the Facebook sign-in outcome as it arrives through SessionEvents.
		SessionEvents.addAuthListener(new SessionEvents.AuthListener() {
			public void onAuthSucceed() {
				lOutcome.add("signed in");
			}

			public void onAuthFail(String error) {
				lOutcome.add("failed");
			}
		});
		Dialog lShare = openShareDialog(lLibrary);
		// The sign-in is expected to report failure; the share dialog closes and no success toast
		// appears.
		lShare.findViewById(R.id.facebookButton).performClick();
		idle();
		assertEquals("[failed]", lOutcome.toString());
		assertFalse(lShare.isShowing());
		assertFalse("Facebook updated !".equals(ShadowToast.getTextOfLatestToast()));

		lShare = openShareDialog(lLibrary);
		// Close dismisses the dialog without sharing.
		lShare.findViewById(R.id.closeButton).performClick();
		assertFalse(lShare.isShowing());
	}

	@Test
	public void failedDownloadAlertsAndRecoversOnRetry() throws Exception {
		KMPhoneBookStoreActivity lStore = openStore();
		int lPort = mServer.getPort();
		// Stopping the server before the tap makes the download fail.
		mServer.stop();
		row(lStore.mListView, 0).findViewById(R.id.buyAndReadButton).performClick();
		// The tap starts the library screen, which is built from that intent so it shows the
		// failure.
		KMPhoneMyLibraryActivity lLibrary = Robolectric.buildActivity(KMPhoneMyLibraryActivity.class,
				shadowOf(lStore).getNextStartedActivity()).setup().get();
		waitFor(() -> lLibrary.mListView.getAdapter().getCount() == 0);
		assertEquals("Cannot connect to network.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		mServer = new com.privorix.km.store.BookStoreServer(lPort);
		row(lStore.mListView, 0).findViewById(R.id.buyAndReadButton).performClick();
		waitFor(() -> status(FREE).equals("Downloaded"));
	}

	@Test
	public void aDownloadThatIsNoZipFailsAndIsNotStoredAsDownloaded() throws Exception {
		KMPhoneBookStoreActivity lStore = openStore();
		KMBook lFree = KMBookStoreManager.sharedManager().getBookForBookId(FREE);
		// Pointing the content address at the thumbnail makes the download succeed but deliver a
		// file that is not a zip.
		lFree.setContentURLString(lFree.getThumbnailURLString());
		row(lStore.mListView, 0).findViewById(R.id.buyAndReadButton).performClick();
		KMPhoneMyLibraryActivity lLibrary = Robolectric.buildActivity(KMPhoneMyLibraryActivity.class,
				shadowOf(lStore).getNextStartedActivity()).setup().get();
		waitFor(() -> lLibrary.mListView.getAdapter().getCount() == 0);
		assertEquals("Cannot connect to network.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// After the failure the status stays Unknown, so the book is not counted as downloaded.
		assertEquals("Unknown", status(FREE));
	}

	@Test
	public void aReusedRowShowsTheDefaultThumbnailForABookWithoutOne() throws Exception {
		downloadFreeBook();
		// A downloaded entry for a book the store does not list, so no thumbnail exists for it.
		KMBook lGone = new KMBook();
		lGone.setId("com.kingstone.gone");
		lGone.setTitle("Gone");
		lGone.setDescription("no longer in the store");
		new KMDatabaseHelper(RuntimeEnvironment.getApplication()).updateBookStatusDownloaded(lGone);
		KMPhoneMyLibraryActivity lLibrary = openLibrary();
		waitFor(() -> KMImageManager.sharedManager(lLibrary).getThumbnailForBookID(FREE) != null);
		assertEquals("Gone", ((KMBook) lLibrary.mListView.getAdapter().getItem(1)).getTitle());

		// Row 0 is bound first and shows the free book's thumbnail. Rebinding the same view for
		// row 1 must replace it with the default 0x9E9E9E instead of keeping the old image.
		View lRow = row(lLibrary.mListView, 0);
		assertEquals(0x26A69A, thumbnailColour(lRow));
		lLibrary.mListView.getAdapter().getView(1, lRow, lLibrary.mListView);
		assertEquals(0x9E9E9E, thumbnailColour(lRow));
	}

	private static int thumbnailColour(View aRow) {
		return centreColour(((BitmapDrawable) ((ImageView) aRow.findViewById(R.id.thumbnailView)).getDrawable()).getBitmap());
	}

	@Test
	public void storeButtonOpensTheStore() {
		KMPhoneMyLibraryActivity lLibrary = openLibrary();
		lLibrary.findViewById(R.id.navigationBarStoreButton).performClick();
		assertEquals(KMPhoneBookStoreActivity.class.getName(), startedActivity(lLibrary));

		// The tablet library's store button opens the tablet store, as the phone library's opens
		// the phone store.
		KMMyLibraryActivity lTabletLibrary = Robolectric.buildActivity(KMMyLibraryActivity.class).setup().get();
		lTabletLibrary.findViewById(R.id.navigationBarStoreButton).performClick();
		assertEquals(KMBookStoreActivity.class.getName(), startedActivity(lTabletLibrary));
	}
}
