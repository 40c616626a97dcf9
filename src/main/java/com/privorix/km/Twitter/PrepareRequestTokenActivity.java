/*
 * Runs a three-legged OAuth sign-in with twitter4j. onCreate fetches a request token on a
 * background thread and opens its authorization URL in a browser. The browser's redirect comes
 * back through onNewIntent, which trades that token and the verifier for an access token on
 * another thread. Both threads share mTwitter and mRequestToken, so the callback depends on
 * onCreate's token already being set. Every outcome, success or failure, ends in
 * finishWithMessage.
 */
package com.privorix.km.Twitter;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.http.AccessToken;
import twitter4j.http.RequestToken;

/**
 * Signs the user in to Twitter: gets a request token, opens the authorization page in the
 * browser, and on the callback stores the access token where TwitterUtils reads it, sends the
 * "tweet_msg" text and finishes. Network calls run off the main thread.
 */
public class PrepareRequestTokenActivity extends Activity {

	/**
	 * Given as the callback when the request token is fetched, and the only prefix of intent data
	 * that onNewIntent accepts.
	 */
	static final String CALLBACK_URL = "km-oauth://callback";

	private SharedPreferences mPreferences;
	private Twitter mTwitter;
	private RequestToken mRequestToken;
	private String mTweetMessage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Read once here; onNewIntent uses this field, not the redirect intent it receives.
		mTweetMessage = getIntent().getStringExtra("tweet_msg");
		mTwitter = new TwitterFactory().getInstance();
		mTwitter.setOAuthConsumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET");
		// Android forbids network calls on the main thread, hence the background threads.
		new Thread() {
			public void run() {
				try {
					mRequestToken = mTwitter.getOAuthRequestToken(CALLBACK_URL);
					startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse(mRequestToken.getAuthorizationURL())));
				} catch (Exception e) {
					finishWithMessage("Twitter sign-in failed: " + e.getMessage());
				}
			}
		}.start();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		final Uri lUri = intent.getData();
		// Ignores new intents that are not the OAuth redirect.
		if (lUri == null || !lUri.toString().startsWith(CALLBACK_URL)) {
			return;
		}
		new Thread() {
			public void run() {
				try {
					// The verifier comes from the redirect's oauth_verifier query parameter and is
					// paired with the request token fetched in onCreate.
					AccessToken lAccessToken = mTwitter.getOAuthAccessToken(mRequestToken,
							lUri.getQueryParameter("oauth_verifier"));
					// commit writes synchronously, which is acceptable here because this runs off
					// the UI thread. The tokens are stored before sendTweet, which is handed the
					// preferences, not the token.
					mPreferences.edit().putString("oauth_token", lAccessToken.getToken())
							.putString("oauth_token_secret", lAccessToken.getTokenSecret()).commit();
					TwitterUtils.sendTweet(mPreferences, mTweetMessage);
					finishWithMessage("Tweet sent !");
				} catch (Exception e) {
					finishWithMessage("Twitter sign-in failed: " + e.getMessage());
				}
			}
		}.start();
	}

	private void finishWithMessage(final String message) {
		// The toast and finish must run on the UI thread, and both background threads end by
		// calling this.
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(PrepareRequestTokenActivity.this, message, Toast.LENGTH_LONG).show();
				finish();
			}
		});
	}
}
