package com.privorix.km;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.privorix.km.store.BookStoreServer;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start under its host, Robolectric: starts the book store stand-in, points the app's
 * server addresses at it, launches the splash, lets it hand over to the store, waits for the
 * English list, prints its titles and saves the screen as target/store-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		BookStoreServer lServer = new BookStoreServer(0);
		KMDefines.KMBookListURLString = lServer.getBookListURLString();
		KMDefines.KMBookXMLURLString = lServer.getBookXMLURLString();

		Activity lSplash = Robolectric.buildActivity(KMSplashActivity.class).setup().get();
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		Intent lIntent = shadowOf(lSplash).getNextStartedActivity();
		Class<? extends KMBookStoreActivity> lStoreClass =
				(Class<? extends KMBookStoreActivity>) Class.forName(lIntent.getComponent().getClassName());
		KMBookStoreActivity lStore = Robolectric.buildActivity(lStoreClass, lIntent).setup().get();

		long lEnd = System.currentTimeMillis() + 30000;
		while ((lStore.mListView.getAdapter() == null || lStore.mListView.getAdapter().getCount() == 0
				|| System.currentTimeMillis() < lEnd - 27000) && System.currentTimeMillis() < lEnd) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		System.out.println("Store screen: " + lStore.getClass().getSimpleName());
		for (int i = 0; i < lStore.mListView.getAdapter().getCount(); i++) {
			KMBook lBook = (KMBook) lStore.mListView.getAdapter().getItem(i);
			System.out.println("  " + lBook.getTitle() + " - " + lBook.getPrice());
		}

		View lScreen = lStore.getWindow().getDecorView();
		Bitmap lBitmap = Bitmap.createBitmap(lScreen.getWidth(), lScreen.getHeight(), Bitmap.Config.ARGB_8888);
		lScreen.draw(new Canvas(lBitmap));
		try (FileOutputStream lOut = new FileOutputStream("target/store-screen.png")) {
			lBitmap.compress(Bitmap.CompressFormat.PNG, 100, lOut);
		}
		System.out.println("Screenshot: target/store-screen.png");
		lServer.stop();
	}
}
