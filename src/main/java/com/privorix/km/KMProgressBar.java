/*
 * Progress bar that tracks download progress notifications for the book in mForBookID.
 * startListeningBookDownloadProgress resets the bar to zero and registers for the progress
 * notification, and stopListeningBookDownloadProgress unregisters and resets it. Between those
 * calls, handleMessage copies the matching download's progress and hides the bar once it reaches
 * its maximum.
 */
package com.privorix.km;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ProgressBar;

public class KMProgressBar extends ProgressBar implements KMMessageHandler{
	private final static String TAG = "KMProgressBar::";
	/**
	 * Read without a null check in handleMessage, so it must be set before listening starts.
	 */
	String mForBookID;
	
	public KMProgressBar(Context context) {
		super(context);
	}
	
	public KMProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		Log.e(TAG +"KMProgressBar2", toString());
	}

	public KMProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void startListeningBookDownloadProgress(){
		setProgress(0);
		KMMessageNotificationManager messageNotificationManager = KMMessageNotificationManager.sharedManager();
		messageNotificationManager.addMessageHandler("BookDownloadingProgressUpdatedNotification", this);
	}
	
	public void stopListeningBookDownloadProgress(){
		KMMessageNotificationManager messageNotificationManager = KMMessageNotificationManager.sharedManager();
		messageNotificationManager.removeMessageHandler("BookDownloadingProgressUpdatedNotification", this);
		setProgress(0);
	}

	@Override
	public void handleMessage(String messageID, Object messageInfo) {
		
		// The cast happens before the message ID check, so any message routed here must carry a
		// KMDownload.
		KMDownload lDownload = (KMDownload) messageInfo;
		
		if(messageID.equalsIgnoreCase("BookDownloadingProgressUpdatedNotification")) {
		
			if (mForBookID.equalsIgnoreCase(lDownload.getBookID())) {
		
				// The progress is cast to int, dropping any fraction, so the bar hides only when
				// that whole value equals getMax.
				setProgress((int) lDownload.mProgress);
				if(getProgress() == getMax()){
					setVisibility(INVISIBLE);
				}
				
			}
		}
		
	}
	
}
