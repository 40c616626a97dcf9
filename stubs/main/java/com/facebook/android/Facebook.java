/*
 * Never holds a session, unlike the public SDK, whose isSessionValid is true once an unexpired
 * access token is set.
 */
package com.facebook.android;

import android.app.Activity;
import android.os.Bundle;

import java.io.IOException;

/**
 * Stand-in for Facebook's sign-in and Graph client, a sign-in service these machines cannot
 * reach. It never holds a valid session: every sign-in fails and nothing is posted.
 */
public class Facebook {

	public interface DialogListener {
		void onComplete(Bundle values);

		void onError(String error);
	}

	private final String mAppId;

	public Facebook(String appId) {
		mAppId = appId;
	}

	public boolean isSessionValid() {
		return false;
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		listener.onError("Facebook sign-in cannot be reached for app " + mAppId);
	}

	public String request(String graphPath, Bundle parameters, String httpMethod) throws IOException {
		throw new IOException("Not signed in to Facebook");
	}
}
