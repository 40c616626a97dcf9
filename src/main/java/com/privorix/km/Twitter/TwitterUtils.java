/*
 * Sends tweets and checks sign-in using the OAuth token and secret stored in shared preferences
 * under "oauth_token" and "oauth_token_secret". Each call builds its own client from those values,
 * so nothing is kept between calls.
 */
package com.privorix.km.Twitter;

import android.content.SharedPreferences;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.http.AccessToken;

public class TwitterUtils {
    public static boolean isAuthenticated(SharedPreferences prefs) {

        String token = prefs.getString("oauth_token", "");
        String secret = prefs.getString("oauth_token_secret", "");
        
        // Missing keys read as empty strings, so the network check runs only when at least one of
        // the two stored values is non-empty.
        if ((token.length() != 0 || secret.length() != 0) && (token != null || secret != null) ) { //skip when both fields are empty 
	 
			AccessToken accessToken = new AccessToken(token, secret);
			Twitter twitter = new TwitterFactory().getInstance();
			twitter.setOAuthConsumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET");
			twitter.setOAuthAccessToken(accessToken);
                    
            try {
                // A successful account-settings request shows the stored token is accepted; any
                // TwitterException is caught and reported as false.
                twitter.getAccountSettings();
                return true;
            } catch (TwitterException e) {
            }
        } 
        return false;
    }
    
    public static void sendTweet(SharedPreferences prefs, String msg) throws Exception {
        String token = prefs.getString("oauth_token", "");
        String secret = prefs.getString("oauth_token_secret", "");
 
        AccessToken accessToken = new AccessToken(token, secret);
        Twitter twitter = new TwitterFactory().getInstance();
        twitter.setOAuthConsumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET");
        twitter.setOAuthAccessToken(accessToken);
        // Makes no authentication check of its own, so a failed update throws to the caller.
        twitter.updateStatus(msg);
    }
}
