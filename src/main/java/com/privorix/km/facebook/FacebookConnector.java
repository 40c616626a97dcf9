/*
 * Wraps a Facebook SDK object built from the app id. login opens the authorize flow with the given
 * permissions only when no valid session exists, and forwards the outcome to SessionEvents.
 * postMessageOnWall sends a POST to the me/feed graph path with the text as its message parameter.
 */
package com.privorix.km.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.facebook.android.Facebook;

/**
 * Signs the user in to Facebook and posts on the user's wall. The sign-in outcome is told to the
 * SessionEvents listeners.
 */
public class FacebookConnector {

	private final Facebook mFacebook;
	private final Activity mActivity;
	private final String[] mPermissions;

	public FacebookConnector(String appId, Activity activity, Context context, String[] permissions) {
		mFacebook = new Facebook(appId);
		mActivity = activity;
		mPermissions = permissions;
	}

	public Facebook getFacebook() {
		return mFacebook;
	}

	public void login() {
		// With a valid session, no dialog opens and no SessionEvents callback fires.
		if (!mFacebook.isSessionValid()) {
			mFacebook.authorize(mActivity, mPermissions, new Facebook.DialogListener() {
				public void onComplete(Bundle values) {
					SessionEvents.onLoginSuccess();
				}

				public void onError(String error) {
					SessionEvents.onLoginError(error);
				}
			});
		}
	}

	public void postMessageOnWall(String message) throws Exception {
		Bundle lParameters = new Bundle();
		lParameters.putString("message", message);
		// Any exception from the request propagates to the caller.
		mFacebook.request("me/feed", lParameters, "POST");
	}

	/**
	 * Clears every listener in SessionEvents, not only those added alongside this connector.
	 */
	public void removeListeners() {
		SessionEvents.removeAuthListeners();
	}
}
