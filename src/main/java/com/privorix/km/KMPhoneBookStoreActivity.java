/*
 * Phone book store screen that decides what a row's buy/read button does from the book's status in
 * the local database. A free book downloads, and a priced book goes through in-app billing or a
 * simulated purchase message. A downloaded book opens in a reader chosen by the saved reading
 * mode. handleMessage completes purchases by recording the book once and starting its download,
 * and it passes all other messages to the base activity.
 */
package com.privorix.km;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.privorix.km.iab.BillingManager;
import com.pelmerel.km.R;

public class KMPhoneBookStoreActivity extends KMBookStoreActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// Set before super.onCreate, so the flag is already in place while the base class runs its
		// creation code.
		mShouldOpenPreviewInAnotherActivity = true;
		super.onCreate(savedInstanceState);
	}

	@Override
	public void libraryButtonAction(View button) 
	{
		Intent i = new Intent(this, KMPhoneMyLibraryActivity.class);
		startActivity(i);
	}

	@Override
	public void onBuyAndReadButtonClick(Button buyAndReadButton, int rowPosition) {
		buyAndReadButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.read_now_button));
		KMBook lBook = (KMBook)mFilteredBookList.get(rowPosition);
		KMDatabaseHelper lDatabaseHelper = new KMDatabaseHelper(getApplicationContext());
		String bookStatusInDB = lDatabaseHelper.getBookStatus(lBook);
		// A status of "Unknown" means not yet bought, "Downloaded" leads to reading, and any other
		// status starts the download again.
		if (bookStatusInDB.equalsIgnoreCase("Unknown")) 
		{
			// The price is compared as a string, so only exactly "0" counts as free; a price such
			// as "0.00" takes the purchase path.
			if (lBook.getPrice().equalsIgnoreCase("0")) 
			{
				//Book price is zero start downloading
				startDownloadingBookWithID(lBook.getId());
			}
			else
			{
				if (mIsInAppBillingSupported) 
				{
					//Buy Book
					BillingManager lIABManager = BillingManager.sharedManager(this);
					lIABManager.purchase(lBook.getTitle(), lBook.getId());
				}
				else
				{
					//Purchase simulation starts here
					KMMessageNotificationManager messageNotificationManager = KMMessageNotificationManager.sharedManager();
					// Without billing support, posting this message makes handleMessage below
					// record the book and start its download, just as a real purchase would.
					messageNotificationManager.sendMessageNotification("BookPurchaseFinishedSuccesfullyNotification", lBook.getId());
				}
			}
		}
		else if (bookStatusInDB.equalsIgnoreCase("Downloaded")) 
		{
			// Status 2 is what startDownloadingBookWithID sets once a download begins, so a book
			// that is still downloading only logs here.
			if (lBook.getStatus() == 2) 
			{
				Log.d("READER", "Should not be here");
			}
			else
			{
				KMBookStoreManager lBookStoreManager = KMBookStoreManager.sharedManager();
				if (lBookStoreManager.isBookDataAvailable(lBook.getId(), KMDefines.EKMBookContentTypeFullContent, getApplicationContext())) 
				{
					Intent lIntent;
					// With no saved mode the default is panel-to-panel, which opens
					// KMPhoneCurlActivity; any other mode opens KMCurlActivity.
					SharedPreferences lBookReadingModePref = getSharedPreferences("BookReadingMode", MODE_PRIVATE);
					int lBookReadingMode = lBookReadingModePref.getInt("BookReadingMode", KMDefines.EKMBookReadingModePanelToPanel);
					if (lBookReadingMode == KMDefines.EKMBookReadingModePanelToPanel) 
					{
						lIntent = new Intent(this, KMPhoneCurlActivity.class);
					}
					else
					{
						lIntent = new Intent(this, KMCurlActivity.class);
					}

					lIntent.putExtra("BookIDToBeRead", lBook.getId());
					lIntent.putExtra("BookContentType", KMDefines.EKMBookContentTypeFullContent);
					startActivity(lIntent);
				}

				else
				{
					AlertDialog.Builder lBuilder = new AlertDialog.Builder(this);
					lBuilder.setMessage("Book data is missing. Please make sure you are using the same memory-card or start a new download.").setPositiveButton("OK", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								dialog.dismiss();
							}
						});
					// Copied into a final local so the listener can use it; the book is looked up
					// again by ID when the button is pressed.
					final String fBookId = lBook.getId();
					// Marks the book purchased again and resets its status to 0 before
					// downloading, so a missing copy is fetched without a new purchase.
					lBuilder.setNegativeButton("Download", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								KMBookStoreManager lBookStoreManager = KMBookStoreManager.sharedManager();
								KMBook lBook = lBookStoreManager.getBookForBookId(fBookId);
								
								KMDatabaseHelper lDatabaseHelper = new KMDatabaseHelper(getApplicationContext(), "PurchasedBooks.sqlite");
								lDatabaseHelper.updateBookStatusPurchased(lBook);
								
								lBook.setStatus(0);

								startDownloadingBookWithID(fBookId);
								dialog.dismiss();
							}
						});

					AlertDialog lAlert = lBuilder.create();
					lAlert.show();
				}
			}
		}
		else
		{
			//Else start downloading
			startDownloadingBookWithID(lBook.getId());
		}
	}

	@Override
	public void onBookPreviewButtonClick(Button bookPreviewButton, int rowPosition) 
	{
		KMBook lBook = mFilteredBookList.get(rowPosition);

		SharedPreferences bookReadingModePref = getSharedPreferences("BookReadingMode", MODE_PRIVATE);
		int lBookReadingMode = bookReadingModePref.getInt("BookReadingMode", KMDefines.EKMBookReadingModePanelToPanel);
		Intent lIntent;

		if (lBookReadingMode == KMDefines.EKMBookReadingModePanelToPanel) 
		{
			lIntent = new Intent(this, KMPhoneCurlActivity.class);
		}
		else
		{
			lIntent = new Intent(this, KMCurlActivity.class);
		}

		// Preview puts the book ID under the download key with the preview content type, unlike
		// the read path's BookIDToBeRead extra.
		lIntent.putExtra(KMDefines.KMKeyBookIDToBeDownloaded, lBook.getId());
		lIntent.putExtra("BookContentType", KMDefines.EKMBookContentTypePreviewOnly);
		this.startActivity(lIntent);		
	}
		
	private void startDownloadingBookWithID(String aBookID)
	{
		// A null or empty ID does nothing. An unknown ID also returns without leaving this screen.
		if (aBookID == null || aBookID.length()<=0)
		{
			return;
		}

		KMBook lBook = KMBookStoreManager.sharedManager().getBookForBookId(aBookID);
		if (lBook != null) 
		{
			// Only a book that canBePurchased is queued and set to status 2, but any known book
			// still opens the library with its ID.
			if (lBook.canBePurchased()) 
			{
				KMBookDownloadManager.sharedManager().downloadBook(lBook, this);
				lBook.setStatus(2);
			}

			Intent lIntent = new Intent(this, KMPhoneMyLibraryActivity.class);
			lIntent.putExtra(KMDefines.KMKeyBookIDToBeDownloaded, aBookID);
			startActivity(lIntent);
		}
	}
	
	@Override
	public void handleMessage(String messageID, Object messageInfo)
	{
		if (messageID.equalsIgnoreCase("BookDownloadFinishedNotification")) 
		{
			KMDownload lDownload = (KMDownload) messageInfo;
			// Finished preview downloads stop here; finished full downloads go on to the base
			// handler.
			if (lDownload.getType() == KMDefines.EKMBookContentTypePreviewOnly) 
			{
				return;
			}
		}
		else if (messageID.equalsIgnoreCase("BookPurchaseFinishedSuccesfullyNotification"))
		{
			String lBookID = (String) messageInfo;
			KMBook lBook = KMBookStoreManager.sharedManager().getBookForBookId(lBookID);

			KMDatabaseHelper lDatabaseHelper = new KMDatabaseHelper(getApplicationContext(), "PurchasedBooks.sqlite");
			// A repeated purchase message for the same book neither adds a second entry nor starts
			// a second download.
			if (!lDatabaseHelper.isEntryForBookAvailable(lBook)) 
			{
				lDatabaseHelper.addEntryForBook(lBook);

				startDownloadingBookWithID(lBookID);
			}
			return;
		}

		super.handleMessage(messageID, messageInfo);
	}
}
