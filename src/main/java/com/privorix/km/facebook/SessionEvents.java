/*
 * Keeps a process-wide list of AuthListener objects that receive the Facebook sign-in outcome.
 * Listeners stay registered until removeAuthListeners clears them all.
 */
package com.privorix.km.facebook;

import java.util.ArrayList;

/**
 * Tells the registered listeners how a Facebook sign-in ended.
 */
public class SessionEvents {

	public interface AuthListener {
		void onAuthSucceed();

		void onAuthFail(String error);
	}

	/**
	 * Static, so registrations outlive any one activity; the tests clear it before each run.
	 */
	private static final ArrayList<AuthListener> sAuthListeners = new ArrayList<AuthListener>();

	public static void addAuthListener(AuthListener listener) {
		sAuthListeners.add(listener);
	}

	public static void removeAuthListeners() {
		sAuthListeners.clear();
	}

	public static void onLoginSuccess() {
		// Iterates over a copy, so a listener can add or remove listeners during its callback
		// without a ConcurrentModificationException.
		for (AuthListener lListener : new ArrayList<AuthListener>(sAuthListeners)) {
			lListener.onAuthSucceed();
		}
	}

	public static void onLoginError(String error) {
		for (AuthListener lListener : new ArrayList<AuthListener>(sAuthListeners)) {
			lListener.onAuthFail(error);
		}
	}
}
