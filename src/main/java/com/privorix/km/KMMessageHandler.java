/*
 * Callback that receives a message ID and an optional info object, which may be null.
 */
package com.privorix.km;

public interface KMMessageHandler {
	public abstract void handleMessage(String aMessageID, Object aMessageInfo);
}
