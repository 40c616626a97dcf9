/*
 * Tests of the store screens: list contents, row buttons and thumbnails, the credentials offered
 * to the server, language tabs and title search. They also cover the reading-mode setting,
 * previews in the phone and curl readers and on the tablet screen, and recovery when the server
 * cannot be reached. Each test opens a store against the server that KMAppTestCase starts and
 * waits on the main looper for background loads before it asserts.
 */
package com.privorix.km;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelmerel.km.R;

import java.net.Authenticator;
import java.net.URL;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class KMBookStoreActivityTest extends KMAppTestCase {

	/**
	 * Titles of the adapter's current items, so a filter or tab switch can be checked as one
	 * string.
	 */
	private static ArrayList<String> titles(KMBookStoreActivity aStore) {
		ArrayList<String> lTitles = new ArrayList<String>();
		for (int i = 0; i < aStore.mListView.getAdapter().getCount(); i++) {
			lTitles.add(((KMBook) aStore.mListView.getAdapter().getItem(i)).getTitle());
		}
		return lTitles;
	}

	private static int buttonLook(View aRow) {
		// Identifies the button's look by the drawable resource its background was created from.
		return shadowOf(aRow.findViewById(R.id.buyAndReadButton).getBackground()).getCreatedFromResId();
	}

	@Test
	public void storeListsTheEnglishBooksOfThePublisher() throws Exception {
		// Marks the paid book downloaded before the store opens, so its row must offer reading
		// instead of buying.
		KMBook lStoredBook = new KMBook();
		lStoredBook.setId(PAID);
		lStoredBook.setTitle("Paid Adventures");
		lStoredBook.setDescription("stored");
		new KMDatabaseHelper(org.robolectric.RuntimeEnvironment.getApplication()).updateBookStatusDownloaded(lStoredBook);

		KMPhoneBookStoreActivity lStore = openStore();
		// The two calls check that the default Authenticator supplies credentials for the store's
		// host and port and none for another host.
		URL lService = new URL(mServer.getBookListURLString());
		assertNotNull(Authenticator.requestPasswordAuthentication(lService.getHost(), null, lService.getPort(), "http",
				"store", "basic", lService, Authenticator.RequestorType.SERVER));
		assertNull(Authenticator.requestPasswordAuthentication("elsewhere.example", null, 80, "http",
				"store", "basic", new URL("http://elsewhere.example/"), Authenticator.RequestorType.SERVER));
		assertEquals(2, lStore.mListView.getAdapter().getCount());
		View lFree = row(lStore.mListView, 0);
		// One TextView in the row is empty and comes first in depth-first order, ahead of the
		// preview label, title, price and description.
		assertEquals("[, Preview, Free Tales, Free, Short stories to start with.]", texts(lFree).toString());
		assertEquals(R.drawable.download_for_free_button, buttonLook(lFree));
		View lPaid = row(lStore.mListView, 1);
		assertEquals("$ 1.99", ((TextView) lPaid.findViewById(R.id.rateTextView)).getText().toString());
		assertEquals(R.drawable.read_now_button, buttonLook(lPaid));

		// The thumbnail loads in the background, so the row is bound again once the image manager
		// holds it.
		waitFor(() -> KMImageManager.sharedManager(lStore).getThumbnailForBookID(FREE) != null);
		ImageView lThumbnail = (ImageView) row(lStore.mListView, 0).findViewById(R.id.thumbnailView);
		assertEquals(0x26A69A, centreColour(((BitmapDrawable) lThumbnail.getDrawable()).getBitmap()));

		// With the server stopped and the cached file deleted, the thumbnail cannot be fetched or
		// read. The rebound row must then show 0x9E9E9E, the colour the library test also expects
		// for a book without a thumbnail.
		mServer.stop();
		new java.io.File(lStore.getCacheDir(), "thumbnails/com_kingstone_freebook.png").delete();
		lThumbnail = (ImageView) row(lStore.mListView, 0).findViewById(R.id.thumbnailView);
		assertEquals(0x9E9E9E, centreColour(((BitmapDrawable) lThumbnail.getDrawable()).getBitmap()));
	}

	@Test
	public void aStoreScreenClosedBeforeItsListsArriveGetsNothing() throws Exception {
		// Collects exceptions from any thread, so a crash on a loader thread that finishes after
		// destroy fails the test instead of going unseen.
		final ArrayList<Throwable> lCrashes = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler lDefault = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((aThread, aError) -> lCrashes.add(aError));
		try {
			// The screen is destroyed right after setup, before its list threads return.
			KMPhoneBookStoreActivity lClosed = Robolectric.buildActivity(KMPhoneBookStoreActivity.class).setup().pause()
					.stop().destroy().get();
			// The loader threads are found by their names, the two language constants, and joined
			// so both lists have arrived before the checks.
			for (Thread lThread : Thread.getAllStackTraces().keySet()) {
				if (lThread.getName().equals(KMDefines.KMLanguageEnglish) || lThread.getName().equals(KMDefines.KMLanguageSpanish)) {
					lThread.join();
				}
			}
			// Idling delivers anything the threads posted to the main thread, where a callback to
			// the closed screen would run.
			idle();
			// The manager still keeps the loaded lists, while the destroyed screen's adapter stays
			// empty.
			assertTrue(KMBookStoreManager.sharedManager().isSpanishBookListAvailable());
			assertEquals(0, lClosed.mListView.getAdapter().getCount());
			assertEquals("[]", lCrashes.toString());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(lDefault);
		}
	}

	@Test
	public void languageTabsSwitchBetweenListsLoadedOnce() throws Exception {
		KMPhoneBookStoreActivity lStore = openStore();
		// Kept to check, after switching back, that the English list was not fetched again.
		ArrayList<KMBook> lEnglish = KMBookStoreManager.sharedManager().getEnglishBookList();

		lStore.findViewById(R.id.languageTabBarSpanishButton).performClick();
		assertEquals("[Libro Libre]", titles(lStore).toString());
		assertTrue(lStore.findViewById(R.id.languageTabBarSpanishButton).isSelected());
		assertFalse(lStore.findViewById(R.id.languageTabBarEnglishButton).isSelected());

		lStore.findViewById(R.id.languageTabBarEnglishButton).performClick();
		assertEquals("[Free Tales, Paid Adventures]", titles(lStore).toString());
		assertTrue(lStore.findViewById(R.id.languageTabBarEnglishButton).isSelected());
		// assertSame shows the manager still holds the same list object, so returning to English
		// loaded nothing new.
		assertSame(lEnglish, KMBookStoreManager.sharedManager().getEnglishBookList());
	}

	@Test
	public void searchKeepsTitlesStartingWithTheTextAndCancelClearsIt() throws Exception {
		KMPhoneBookStoreActivity lStore = openStore();
		TextView lSearch = (TextView) lStore.findViewById(R.id.searchBarEditText);
		// Search matches the start of a title, ignoring case. "pAID" keeps Paid Adventures, while
		// "tales" appears only inside Free Tales and so keeps nothing.
		lSearch.setText("pAID");
		assertEquals("[Paid Adventures]", titles(lStore).toString());
		lSearch.setText("tales");
		assertEquals("[]", titles(lStore).toString());

		// Cancel empties the field and restores the full list.
		lStore.findViewById(R.id.searchBarCancelButton).performClick();
		assertEquals("", lSearch.getText().toString());
		assertEquals("[Free Tales, Paid Adventures]", titles(lStore).toString());
	}

	@Test
	public void settingChoosesTheReaderForPreviews() throws Exception {
		KMPhoneBookStoreActivity lStore = openStore();
		lStore.findViewById(R.id.navigationBarSettingButton).performClick();
		AlertDialog lDialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("[Panel Mode, Curl Mode]", java.util.Arrays.toString(shadowOf(lDialog).getItems()));
		// Item 1 is Curl Mode, which is stored as 1 under the BookReadingMode key in the
		// preferences file of that name.
		shadowOf(lDialog).clickOnItem(1);
		assertEquals(1, lStore.getSharedPreferences("BookReadingMode", 0).getInt("BookReadingMode", 0));

		// With curl mode chosen, a preview of row 0 opens KMCurlActivity with BookContentType 0,
		// the same type the preview wait below checks for.
		row(lStore.mListView, 0).findViewById(R.id.previewButton).performClick();
		Intent lIntent = shadowOf(lStore).getNextStartedActivity();
		assertEquals(KMCurlActivity.class.getName(), lIntent.getComponent().getClassName());
		assertEquals(0, lIntent.getIntExtra("BookContentType", -1));
	}

	/** Opens the reader on the preview intent; its preview download ends while the reader is paused. */
	private static <T extends android.app.Activity> T openPreviewThatEndsWhilePaused(Class<T> aReader, Intent aIntent,
			String aBookID) throws Exception {
		// The download is held so it cannot finish before the reader has been created and paused.
		Runnable lRelease = holdBackgroundWork();
		ActivityController<T> lController = Robolectric.buildActivity(aReader, aIntent).setup();
		lController.pause();
		// Releasing the held work lets the download end while the reader is paused.
		lRelease.run();
		waitFor(() -> KMBookStoreManager.sharedManager().isBookDataAvailable(aBookID, 0, lController.get()));
		// Resuming only after the data is available means the reader has to pick up the finished
		// download on resume.
		lController.resume();
		return lController.get();
	}

	@Test
	public void phonePreviewDownloadsThenShowsThePreviewPages() throws Exception {
		KMPhoneBookStoreActivity lStore = openStore();
		// With no reading mode stored, a preview opens KMPhoneCurlActivity.
		row(lStore.mListView, 1).findViewById(R.id.previewButton).performClick();
		Intent lIntent = shadowOf(lStore).getNextStartedActivity();
		assertEquals(KMPhoneCurlActivity.class.getName(), lIntent.getComponent().getClassName());

		KMPhoneCurlActivity lReader = openPreviewThatEndsWhilePaused(KMPhoneCurlActivity.class, lIntent, PAID);
		assertTrue(lReader.mIsInPreviewMode);
		assertTrue(lReader.mIsPreviewDownloaded);
		// The reader starts at page order 1 and shows PAGE_COLOURS[2], content page 3, which is
		// the preview's first page.
		assertEquals(1, lReader.mImageView.getPageOrder());
		assertEquals(PAGE_COLOURS[2], centreColour(((BitmapDrawable) lReader.mImageView.getDrawable()).getBitmap()));
	}

	@Test
	public void curlPreviewThatEndsWhileTheReaderIsPausedStillOpens() throws Exception {
		KMPhoneBookStoreActivity lStore = openStore();
		lStore.getSharedPreferences("BookReadingMode", 0).edit().putInt("BookReadingMode", 1).commit();
		row(lStore.mListView, 0).findViewById(R.id.previewButton).performClick();
		KMCurlActivity lReader = openPreviewThatEndsWhilePaused(KMCurlActivity.class, shadowOf(lStore).getNextStartedActivity(), FREE);
		// After resume, the curl reader no longer counts the preview as downloading and hides its
		// progress bar.
		assertFalse(lReader.mIsPreviewDownloading);
		assertEquals(View.GONE, lReader.mPreviewProgressBar.getVisibility());
		// Asks the controller for index 0 at 300x450; its centre must be content page 3.
		assertEquals(PAGE_COLOURS[2], centreColour(lReader.mCurlViewController.getBitmapForIndex(0, 300, 450)));
	}

	@Test
	public void tabletPreviewShowsInPlaceAndCloses() throws Exception {
		// On the tablet store screen the preview opens inside the store instead of starting a
		// reader.
		KMBookStoreActivity lStore = openStore(KMBookStoreActivity.class);
		row(lStore.mListView, 0).findViewById(R.id.previewButton).performClick();
		assertEquals(View.VISIBLE, lStore.mPreviewRelativeLayout.getVisibility());
		assertEquals(View.VISIBLE, lStore.mPreviewProgressBar.getVisibility());

		// The controller exists only once the preview has downloaded; after that the progress bar
		// hides and the curl view shows from index 0.
		waitFor(() -> lStore.mCurlViewController != null);
		assertEquals(View.INVISIBLE, lStore.mPreviewProgressBar.getVisibility());
		assertEquals(View.VISIBLE, lStore.mCurlView.getVisibility());
		assertEquals(0, lStore.mCurlView.getCurrentIndex());
		assertEquals(PAGE_COLOURS[2], centreColour(lStore.mCurlViewController.getBitmapForIndex(0, 300, 450)));

		// Closing hides the preview panel and the curl view together.
		lStore.findViewById(R.id.previewCloseButton).performClick();
		assertEquals(View.INVISIBLE, lStore.mPreviewRelativeLayout.getVisibility());
		assertEquals(View.INVISIBLE, lStore.mCurlView.getVisibility());
	}

	@Test
	public void unreachableStoreShowsAnAlertAndTheListRecoversOnRetry() throws Exception {
		// The port is kept so a new server can start at the same address after the failure.
		int lPort = mServer.getPort();
		mServer.stop();
		KMPhoneBookStoreActivity lStore = Robolectric.buildActivity(KMPhoneBookStoreActivity.class).setup().get();
		// The list load fails on a background thread, so the test waits for the alert carrying the
		// connection message.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Cannot connect to network.".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		assertEquals(0, lStore.mListView.getAdapter().getCount());

		mServer = new com.privorix.km.store.BookStoreServer(lPort);
		// Tapping the English tab again retries the load, which succeeds against the restarted
		// server.
		lStore.findViewById(R.id.languageTabBarEnglishButton).performClick();
		waitFor(() -> lStore.mListView.getAdapter().getCount() == 2);
	}
}
