/*
 * Launch screen that shows the splash layout, logs the display metrics and an estimated screen
 * diagonal, and starts the book store after three seconds. onPause cancels the pending start and
 * finishes the activity. Leaving early therefore never opens the store, and the splash screen
 * leaves the back stack once the store covers it.
 */
package com.privorix.km;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;

import com.pelmerel.km.R;

public class KMSplashActivity extends Activity {

	
	private int mLifeInMilliSeconds = 3000;/*splash duration in milliseconds*/
	private Runnable mRunnable;
	private Handler mHandler;

		@Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.splash_screen);
	        
	        DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            Log.d("KMSplashActivity", "DisplayMetrics::" + displayMetrics);
            
            // Pixels are divided by dpi times density; for example, 1280 pixels at 320 xdpi and
            // density 2 give 2.0. The diagonal is only logged.
            float screenWidthInInches = displayMetrics.widthPixels
                    /(displayMetrics.xdpi*displayMetrics.density);
            float screenHeightInInches = displayMetrics.heightPixels
                    /(displayMetrics.ydpi*displayMetrics.density);
            double diagonalInInches = Math.sqrt(Math.pow(screenWidthInInches, 2.0)
                    + Math.pow(screenHeightInInches, 2.0))	;
            Log.d("KMSplashActivity", "diagonalInInches::" + diagonalInInches);
            
	        mRunnable = new Runnable() {
	                public void run() {
	                	startActivity(new Intent(KMSplashActivity.this, KMPhoneBookStoreActivity.class));
	                }
	        };
	        mHandler = new Handler();
	        mHandler.postDelayed(mRunnable, mLifeInMilliSeconds);
	    }
		
		@Override
		protected void onPause()
		{
			super.onPause();
			// Removing the callback first stops the delayed start from firing after the splash
			// screen is gone.
			mHandler.removeCallbacks(mRunnable);
			finish();
		}
	
}
