/*
 * Keeps one library row's progress bar and buttons in step with the shared message manager's
 * download notifications. startListeningBookDownloadProgress resets the bar and registers this
 * view for progress and finished messages. stopListeningBookDownloadProgress unregisters both and
 * resets the bar again. handleMessage acts only on downloads whose book ID matches mForBookID, so
 * that field has to be set before listening starts.
 */
package com.privorix.km;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.pelmerel.km.R;

public class KMMyLibraryListViewCellRelativeLayout extends RelativeLayout implements KMMessageHandler
{
	private static final String TAG = "KMMyLibraryListViewCellRelativeLayout::";
	/**
	 * The book this row follows. It is compared case-insensitively with each download's book ID,
	 * and messages for other books are ignored.
	 */
	String mForBookID;
	
	public KMMyLibraryListViewCellRelativeLayout(Context context)
	{
		super(context);	
	}

	public KMMyLibraryListViewCellRelativeLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
	}

	public KMMyLibraryListViewCellRelativeLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	
	/**
	 * The bar starts at 0, so the row shows no earlier progress before the first update arrives.
	 * Both message IDs must match the strings handleMessage checks.
	 */
	public void startListeningBookDownloadProgress()
	{
		ProgressBar lProgressBar = (ProgressBar)findViewById(R.id.progressBar);
		lProgressBar.setProgress(0);
		
		KMMessageNotificationManager messageNotificationManager = KMMessageNotificationManager.sharedManager();
		messageNotificationManager.addMessageHandler("BookDownloadingProgressUpdatedNotification", this);
		messageNotificationManager.addMessageHandler("BookDownloadFinishedNotification", this);
	}
	
	public void stopListeningBookDownloadProgress()
	{
		KMMessageNotificationManager messageNotificationManager = KMMessageNotificationManager.sharedManager();
		messageNotificationManager.removeMessageHandler("BookDownloadingProgressUpdatedNotification", this);
		messageNotificationManager.removeMessageHandler("BookDownloadFinishedNotification", this);
		ProgressBar lProgressBar = (ProgressBar)findViewById(R.id.progressBar);
		lProgressBar.setProgress(0);
	}

	//KMMessageHandler method
	public void handleMessage(String messageID, Object messageInfo) 
	{
		// Message IDs are matched ignoring case; any other ID falls through and does nothing.
		if (messageID.equalsIgnoreCase("BookDownloadingProgressUpdatedNotification")) 
		{
			KMDownload lDownload = (KMDownload) messageInfo;
			if (mForBookID.equalsIgnoreCase(lDownload.getBookID()))
			{
				ProgressBar lProgressBar = (ProgressBar) findViewById(R.id.progressBar);
				// mProgress is cast to int, so a value such as 42.7 shows as 42.
				lProgressBar.setProgress((int) lDownload.mProgress);
			}

		}

		else if (messageID.equalsIgnoreCase("BookDownloadFinishedNotification")) 
		{
			KMDownload lDownload = (KMDownload) messageInfo;
			if (mForBookID.equalsIgnoreCase(lDownload.getBookID())) 
			{
				// Only a finished full-content download reveals the share and delete buttons
				if (lDownload.getType() == KMDefines.EKMBookContentTypeFullContent) 
				{
					ProgressBar lProgressBar= (ProgressBar) findViewById(R.id.progressBar);
					lProgressBar.setVisibility(INVISIBLE);

					Button lShareThisRatingButton = (Button) findViewById(R.id.shareThisRatingButton);
					lShareThisRatingButton.setVisibility(VISIBLE);

					Button lDeleteButton = (Button) findViewById(R.id.deleteButton);
					lDeleteButton.setVisibility(VISIBLE);
				}
			}
		}
	}
}
