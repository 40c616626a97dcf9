/*
 * Checks the splash screen's timed hand-off to the phone store. Nothing starts at 2.9 s and the
 * store starts at 3 s. If the splash is paused first, the store is never started and the splash
 * finishes.
 */
package com.privorix.km;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.pelmerel.km.R;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

public class KMSplashActivityTest extends KMAppTestCase {

	@Test
	public void splashOpensTheStoreAfterThreeSeconds() throws Exception {
		KMSplashActivity lSplash = Robolectric.buildActivity(KMSplashActivity.class).setup().get();
		assertTrue(texts(lSplash.getWindow().getDecorView()).contains("KM Books"));

		// Advancing the main looper 2900 ms leaves no started activity; 100 ms more, 3000 ms in
		// total, starts the store.
		ShadowLooper.idleMainLooper(2900, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertNull(shadowOf(lSplash).peekNextStartedActivity());
		ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
		Intent lIntent = shadowOf(lSplash).getNextStartedActivity();
		assertEquals(KMPhoneBookStoreActivity.class.getName(), lIntent.getComponent().getClassName());

		KMPhoneBookStoreActivity lStore = Robolectric.buildActivity(KMPhoneBookStoreActivity.class, lIntent).setup().get();
		assertNotNull(lStore.findViewById(R.id.listView));
		assertNotNull(lStore.findViewById(R.id.languageTabBarEnglishButton));
	}

	@Test
	public void leavingTheSplashEarlyNeverOpensTheStore() {
		ActivityController<KMSplashActivity> lController = Robolectric.buildActivity(KMSplashActivity.class).setup();
		// Pausing before the 3 s mark cancels the hand-off: even 5 s later nothing has started,
		// and the splash is finishing.
		lController.pause();
		ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
		assertNull(shadowOf(lController.get()).getNextStartedActivity());
		assertTrue(lController.get().isFinishing());
	}
}
