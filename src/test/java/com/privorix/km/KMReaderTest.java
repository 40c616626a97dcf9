/*
 * Opens a downloaded free book in the panel reader and in the curl reader and drives them with
 * synthetic touch events. It checks which page and view port are framed, and compares the centre
 * colour of the shown bitmap with PAGE_COLOURS. The helpers build swipes, window-level double taps
 * and two-finger pinches, and each is followed by idle() so posted work settles before the
 * asserts. Every test calls downloadFreeBook first, because the readers are opened on the book
 * named in readIntent.
 */
package com.privorix.km;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.pelmerel.km.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class KMReaderTest extends KMAppTestCase {

	/**
	 * The extras name FREE and content type 1, the same content type the purchase tests check on
	 * disk.
	 */
	private static Intent readIntent(Class<?> aReader) {
		Intent lIntent = new Intent(RuntimeEnvironment.getApplication(), aReader);
		lIntent.putExtra("BookIDToBeRead", FREE);
		lIntent.putExtra("BookContentType", 1);
		return lIntent;
	}

	/**
	 * Sends one single-pointer event straight to the view at height 100, with its down time equal
	 * to its event time.
	 */
	private static void touch(View aView, int aAction, long aTime, float aX) {
		aView.dispatchTouchEvent(MotionEvent.obtain(aTime, aTime, aAction, aX, 100, 0));
	}

	/** A horizontal drag across the view, from aFromX to aToX. */
	static void swipe(View aView, float aFromX, float aToX) {
		// Down, move and up land 10 ms apart. A drag from a larger x to a smaller one is the
		// forward swipe in these tests, and the reverse drag goes back.
		long lTime = SystemClock.uptimeMillis();
		touch(aView, MotionEvent.ACTION_DOWN, lTime, aFromX);
		touch(aView, MotionEvent.ACTION_MOVE, lTime + 10, aToX);
		touch(aView, MotionEvent.ACTION_UP, lTime + 20, aToX);
		idle();
	}

	/** A double tap where the page point (aPageX, aPageY) is shown, sent through the window. */
	static void doubleTapOnPage(KMViewPortImageView aView, float aPageX, float aPageY) {
		// Page coordinates go through the image matrix to become view coordinates. The view's
		// window origin is then added, because the events are sent to the root view.
		float[] lPoint = {aPageX, aPageY};
		aView.getImageMatrix().mapPoints(lPoint);
		int[] lOrigin = new int[2];
		aView.getLocationInWindow(lOrigin);
		long lTime = SystemClock.uptimeMillis();
		// The events run down, up, down, up: i / 2 picks the tap and i % 2 adds the 10 ms up
		// offset. From a start t the events fall at t, t+10, t+100 and t+110, and each tap's down
		// time is that tap's own start.
		for (int i = 0; i < 4; i++) {
			long lWhen = lTime + 100 * (i / 2) + 10 * (i % 2);
			aView.getRootView().dispatchTouchEvent(MotionEvent.obtain(lTime + 100 * (i / 2), lWhen,
					i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, lOrigin[0] + lPoint[0], lOrigin[1] + lPoint[1], 0));
		}
		idle();
	}

	/** The panel reader shows page aPage, framed on its view port aViewPort. */
	private static void assertFramedOn(KMPhoneCurlActivity aReader, int aPage, int aViewPort) {
		assertEquals(aPage, aReader.mImageView.getPageOrder());
		assertEquals(aViewPort, aReader.mImageView.getViewPortOrder());
	}

	/**
	 * Samples the centre pixel of the displayed bitmap; page n is expected to give PAGE_COLOURS[n
	 * - 1].
	 */
	private static int shownColour(KMPhoneCurlActivity aReader) {
		return centreColour(((BitmapDrawable) aReader.mImageView.getDrawable()).getBitmap());
	}

	@Test
	public void panelModeStepsThroughViewPortsThenPages() throws Exception {
		downloadFreeBook();
		KMPhoneCurlActivity lReader = Robolectric.buildActivity(KMPhoneCurlActivity.class, readIntent(KMPhoneCurlActivity.class)).setup().get();
		assertFramedOn(lReader, 1, 1);
		assertEquals(PAGE_COLOURS[0], shownColour(lReader));
		// A back swipe on the first view port of the first page changes nothing.
		swipe(lReader.mImageView, 100, 200);
		assertFramedOn(lReader, 1, 1);
		assertEquals(PAGE_COLOURS[0], shownColour(lReader));

		// Forward swipes move through view ports before pages, from (1,1) to (1,2) to (2,1), and a
		// back swipe from (2,1) returns to (1,2).
		swipe(lReader.mImageView, 200, 100);
		assertFramedOn(lReader, 1, 2);
		swipe(lReader.mImageView, 200, 100);
		assertFramedOn(lReader, 2, 1);
		assertEquals(PAGE_COLOURS[1], shownColour(lReader));
		swipe(lReader.mImageView, 100, 200);
		assertFramedOn(lReader, 1, 2);

		// A double tap at page point (150,300) enters page mode. The second tap, at (150,200),
		// leaves page mode framed on view port 1.
		doubleTapOnPage(lReader.mImageView, 150, 300);
		assertTrue(lReader.mImageView.getPageMode());
		doubleTapOnPage(lReader.mImageView, 150, 200);
		assertFalse(lReader.mImageView.getPageMode());
		assertEquals(1, lReader.mImageView.getViewPortOrder());

		// Menu item 101 shows the panel that holds view 1001, and after the click on view 1004 the
		// reader is on page 4.
		shadowOf(lReader).clickMenuItem(101);
		assertEquals(View.VISIBLE, ((View) lReader.findViewById(1001).getParent().getParent().getParent()).getVisibility());
		lReader.findViewById(1004).performClick();
		idle();
		assertEquals(4, lReader.mImageView.getPageOrder());
		assertEquals(PAGE_COLOURS[3], shownColour(lReader));
		android.app.AlertDialog lBefore = ShadowAlertDialog.getLatestAlertDialog();
		// On page 4 the first forward swipe raises no new dialog. The second brings up the
		// no-further-page message, and the page stays 4.
		swipe(lReader.mImageView, 200, 100);
		assertEquals(lBefore, ShadowAlertDialog.getLatestAlertDialog());
		swipe(lReader.mImageView, 200, 100);
		assertEquals("There is no further page...", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(4, lReader.mImageView.getPageOrder());
	}

	@Test
	public void panelModeSkipsAViewPortWithoutARectangle() throws Exception {
		KMPhoneBookStoreActivity lStore = downloadFreeBook();
		File lMetaData = new File(KMBookStoreManager.sharedManager().getDownloadedBookContentDirectoryPath(FREE, 1, lStore),
				KMDefines.KMBookMetaDataFileName);
		String lXml = new String(Files.readAllBytes(lMetaData.toPath()), StandardCharsets.UTF_8);
		// replaceFirst drops only the first viewPortRect element from the metadata, leaving that
		// view port without a rectangle.
		Files.write(lMetaData.toPath(), lXml.replaceFirst("<viewPortRect>[^<]*</viewPortRect>", "").getBytes(StandardCharsets.UTF_8));

		KMPhoneCurlActivity lReader = Robolectric.buildActivity(KMPhoneCurlActivity.class, readIntent(KMPhoneCurlActivity.class)).setup().get();
		// With that rectangle gone, leaving page mode from point (150,300) frames view port 2.
		doubleTapOnPage(lReader.mImageView, 150, 100);
		assertTrue(lReader.mImageView.getPageMode());
		doubleTapOnPage(lReader.mImageView, 150, 300);
		assertFalse(lReader.mImageView.getPageMode());
		assertEquals(2, lReader.mImageView.getViewPortOrder());
	}

	/**
	 * Two pointers with ids 0 and 1 sit at y 200, aSpan either side of x 160, so an aSpan of 20
	 * puts them at 140 and 180. The trailing zeros and ones are meta state, button state, x and y
	 * precision 1, device, edge flags, source and flags.
	 */
	private static MotionEvent twoFingers(long aDownTime, long aTime, int aAction, float aSpan) {
		MotionEvent.PointerProperties[] lProperties = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] lCoords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			lProperties[i] = new MotionEvent.PointerProperties();
			lProperties[i].id = i;
			lCoords[i] = new MotionEvent.PointerCoords();
			lCoords[i].x = 160 + (i == 0 ? -aSpan : aSpan);
			lCoords[i].y = 200;
		}
		return MotionEvent.obtain(aDownTime, aTime, aAction, 2, lProperties, lCoords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void curlModeTurnsEveryPageAndZoomsWithTwoFingers() throws Exception {
		downloadFreeBook();
		KMCurlActivity lReader = Robolectric.buildActivity(KMCurlActivity.class, readIntent(KMCurlActivity.class)).setup().get();
		KMCurlView lCurlView = (KMCurlView) lReader.findViewById(R.id.curlView);
		// Each of the four pages is checked for its index and colour before a forward swipe. The
		// swipe from index 3 leaves it at 3.
		for (int lIndex = 0; lIndex < 4; lIndex++) {
			assertEquals(lIndex, lCurlView.getCurrentIndex());
			assertEquals(PAGE_COLOURS[lIndex], centreColour(lReader.mCurlViewController.getBitmapForIndex(lIndex, 300, 450)));
			swipe(lCurlView, 200, 100);
		}
		assertEquals(3, lCurlView.getCurrentIndex());
		swipe(lCurlView, 100, 200);
		assertEquals(2, lCurlView.getCurrentIndex());

		long lTime = SystemClock.uptimeMillis();
		lCurlView.dispatchTouchEvent(MotionEvent.obtain(lTime, lTime, MotionEvent.ACTION_DOWN, 100, 200, 0));
		// The second finger's down action carries pointer index 1 in its high bits. The moves then
		// widen aSpan from 50 to 170, a finger distance of 100 to 340, which opens a zoom view and
		// leaves the page index alone.
		lCurlView.dispatchTouchEvent(twoFingers(lTime, lTime + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 20));
		for (int i = 1; i <= 5; i++) {
			lCurlView.dispatchTouchEvent(twoFingers(lTime, lTime + 10 + 20 * i, MotionEvent.ACTION_MOVE, 20 + 30 * i));
		}
		idle();
		assertNotNull(lReader.mZoomImageView);
		assertEquals(2, lCurlView.getCurrentIndex());

		lReader.removeZoomImageView();
		// This menu item shows the paging layout, and the click on view 1001 returns to index 0
		// and hides the layout again.
		shadowOf(lReader).clickMenuItem(0x065);
		assertEquals(View.VISIBLE, lReader.findViewById(R.id.pagingRelativeLayout).getVisibility());
		lReader.findViewById(1001).performClick();
		assertEquals(0, lCurlView.getCurrentIndex());
		assertEquals(View.GONE, lReader.findViewById(R.id.pagingRelativeLayout).getVisibility());

		// Deleting the file named by pageImagePathForIndex(2) makes getBitmapForIndex(1, ...)
		// return null, so the assertion ties index 1's bitmap to that file.
		new File(lReader.mCurlViewController.pageImagePathForIndex(2)).delete();
		assertNull(lReader.mCurlViewController.getBitmapForIndex(1, 300, 450));
	}
}
