/*
 * Delivers string-keyed messages to registered handlers through a lazily created single instance.
 * Handlers are kept in a list per message ID, each at most once. Sending calls them in
 * registration order on the sender's thread before returning.
 */
package com.privorix.km;

import java.util.ArrayList;
import java.util.HashMap;

public class KMMessageNotificationManager {
	
	/**
	 * Lists are never removed from the map, only emptied, so an ID once used keeps an entry.
	 */
	HashMap <String, ArrayList<KMMessageHandler>> mMessageHandlerListDictionary = new HashMap<String, ArrayList<KMMessageHandler>>();
	private static KMMessageNotificationManager sMessageNotificationManager = null;
	
	private KMMessageNotificationManager() {
	}
	
	public static KMMessageNotificationManager sharedManager() {
		if (sMessageNotificationManager == null) {
			sMessageNotificationManager = new KMMessageNotificationManager();
		}
		return sMessageNotificationManager;
	}
	
	public void addMessageHandler(String aMessageID, KMMessageHandler aMessageHandler) {
		ArrayList<KMMessageHandler> lMessageHandlerList = mMessageHandlerListDictionary.get(aMessageID);
		// The first handler for an ID creates that ID's list.
		if (lMessageHandlerList == null) {
			lMessageHandlerList = new ArrayList<KMMessageHandler>();
			lMessageHandlerList.add(aMessageHandler);
			mMessageHandlerListDictionary.put(aMessageID, lMessageHandlerList);
		}
		else if (lMessageHandlerList.contains(aMessageHandler) == false) {
			// Added only when not already present, as judged by contains, which uses equals.
			lMessageHandlerList.add(aMessageHandler);
		}
  	}
	
	public void removeMessageHandler(String aMessageID, KMMessageHandler aMessageHandler) {
		ArrayList<KMMessageHandler> lMessageHandlerList = mMessageHandlerListDictionary.get(aMessageID);
		if (lMessageHandlerList != null) {
			// Removes the first equal handler; does nothing if it is absent.
			lMessageHandlerList.remove(aMessageHandler);
		}
  	}
	
	public void removeMessageHandlersForMessageID(String aMessageID) {
		ArrayList<KMMessageHandler> lMessageHandlerList = mMessageHandlerListDictionary.get(aMessageID);
		if (lMessageHandlerList != null) {
			lMessageHandlerList.clear();
		}
  	}

	public void sendMessageNotification(String aMessageID, Object aMessageInfo) {
		ArrayList<KMMessageHandler> lMessageHandlerList = mMessageHandlerListDictionary.get(aMessageID);
		if (lMessageHandlerList != null) {
			// The size is read again on each pass; removing a handler during dispatch shifts later
			// entries down by one position.
			for (int i = 0; i < lMessageHandlerList.size(); i++) {
				KMMessageHandler lMessageHandler = lMessageHandlerList.get(i);
				// Called directly; an exception thrown by a handler passes to the sender and the
				// remaining handlers are not called.
				lMessageHandler.handleMessage(aMessageID, aMessageInfo);
			}
		}		
	}
}
