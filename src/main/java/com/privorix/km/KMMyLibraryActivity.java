/*
 * Shows the user's library of books as a list and lets each one be opened, deleted, rated or
 * shared. onCreate builds mBookList from the store manager's downloaded books, adds the book of
 * each full-content download whose id is not yet listed, and binds a KMMyLibraryListAdapter to it.
 * The adapter calls back here with row positions that index that same list, so every removal from
 * mBookList is followed by notifyDataSetChanged. Download failures arrive through handleMessage,
 * which is registered in onResume and removed in onPause. Sharing opens a dialog whose Twitter,
 * Facebook and email buttons send a "title rating is N" text built from the row's book.
 */
package com.privorix.km;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.privorix.km.Twitter.PrepareRequestTokenActivity;
import com.privorix.km.Twitter.TwitterUtils;
import com.privorix.km.facebook.FacebookConnector;
import com.privorix.km.facebook.SessionEvents;
import com.pelmerel.km.R;

import java.io.File;
import java.util.ArrayList;

public class KMMyLibraryActivity extends Activity implements KMMessageHandler{
	
	private static final String TAG = "KMMYLibraryActivity";
	protected ListView mListView;
	protected KMMyLibraryListAdapter mListAdapter;
	/**
	 * The adapter keeps this same list object, so a change here shows in the rows only after the
	 * adapter is notified.
	 */
	protected ArrayList<KMBook> mBookList;
	
	/**
	 * Default shared preferences, handed to TwitterUtils both to check for a stored login and to
	 * send the tweet.
	 */
	private SharedPreferences mPreferences;
	
	// Twitter ---------------------------------------------------
	private final Handler mTwitterHandler = new Handler();
	final Runnable mUpdateTwitterNotification = new Runnable() {
		public void run() {
			Toast.makeText(getBaseContext(), "Tweet sent !",Toast.LENGTH_LONG).show();
		}
	};
	
	// Facebook ---------------------------------------------------
	private final Handler mFacebookHandler = new Handler();
	final Runnable mUpdateFacebookNotification = new Runnable() {
		public void run() {
			Toast.makeText(getBaseContext(), "Facebook updated !",Toast.LENGTH_LONG).show();
		}
	};
	
	/**
	 * Holds only the latest share dialog. A new one replaces the reference, and the close button
	 * sets it to null.
	 */
	private Dialog mShareDialog;
	
	/**
	 * Scans the list comparing ids without regard to case, so "AB1" and "ab1" count as the same
	 * book. Null entries are skipped, and a null argument or a list that is not yet set gives
	 * false.
	 */
	boolean isBookAllreadyInList(KMBook lBook)
	{
		  boolean lReturn=false;
		  if(lBook==null || mBookList==null ) return lReturn;

		  KMBook lBookInList=null;
		  for(int i=0;i<mBookList.size();i++)
		  {
		    lBookInList = mBookList.get(i);

		    if(lBookInList!=null && lBookInList.getId().equalsIgnoreCase(lBook.getId()))
		    {
		      lReturn=true;
		      break;
		    }
		  }

		  return lReturn;
		}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		setContentView(R.layout.my_library_screen);
		mListView = (ListView)findViewById(R.id.listView);
		// Downloaded books are loaded first, so books from the download loop below are appended
		// after them.
		mBookList = KMBookStoreManager.sharedManager().getAllBookWithDownloadedStatus(this);
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The connector is created here, and its listeners are removed in onDestroy.
		mFacebookConnector = new FacebookConnector(FACEBOOK_APPID, this, getApplicationContext(), new String[] {FACEBOOK_PERMISSION });
	  
		// Only full-content downloads are considered. Each one's book is looked up by id and
		// appended only when no listed book has that id, so a book that is both downloaded and
		// downloading appears once.
		ArrayList<KMDownload> downloadList = KMBookDownloadManager.sharedManager().getDownloadList();
		for(int index =0 ; index < downloadList.size() ; index++)
		{
			KMDownload download =downloadList.get(index);
			KMBook lBook = null;
			if(download.getType() == KMDefines.EKMBookContentTypeFullContent)
			{
				lBook = KMBookStoreManager.sharedManager().getBookForBookId(download.getBookID());
				if(!isBookAllreadyInList(lBook))
				mBookList.add(lBook);
			}
		}
		// The adapter is built only after the list is complete. Later changes go through
		// notifyDataSetChanged on this same adapter.
		this.refreshListView();
	}
	
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Removes the failure handler while the activity is not in front. onResume adds it again,
		// so each resume and pause pair adds and removes it once.
		KMMessageNotificationManager lMessageNotificationManager= KMMessageNotificationManager.sharedManager();
    	lMessageNotificationManager.removeMessageHandler("BookDownloadFailedNotification", this);
	}
	
	@Override
  protected void onResume() 
  {
       super.onResume();
       // Redraws the rows in case book data changed while another screen was in front.
       if(mListAdapter!=null)
    	   mListAdapter.notifyDataSetChanged();
       KMMessageNotificationManager lMessageNotificationManager= KMMessageNotificationManager.sharedManager();
       lMessageNotificationManager.addMessageHandler("BookDownloadFailedNotification", this);
   }
	
	@Override
	protected void onDestroy() 
	{

		if (mFacebookConnector != null)
			mFacebookConnector.removeListeners();
		mFacebookConnector = null;
		
		// Each visible child is cast to the custom cell layout to stop the progress listening that
		// getView starts for books with status 2.
		for(int index=0;index<mListView.getChildCount();index++)
		{
			View lView =mListView.getChildAt(index);
			((KMMyLibraryListViewCellRelativeLayout) lView).stopListeningBookDownloadProgress();
		}
		
		Log.e("KMMYLibraryActivity"+"onDestroy","onDestroy");
		
		super.onDestroy();
	}

	@Override
	protected void onStop()
	{
		// Drops the handlers registered under the progress-update message id before the activity
		// stops.
		KMMessageNotificationManager.sharedManager().removeMessageHandlersForMessageID(
				"BookDownloadingProgressUpdatedNotification");
		super.onStop();
	}
	
	public void storeButtonAction(View button)
	{
		Intent lKMBookStoreActivityIntent = new Intent(this, KMBookStoreActivity.class);
		startActivity(lKMBookStoreActivityIntent);
	}
	
	public void onDeleteButtonAction(View cell, int rowPosition)
	{
		// The book is captured when the dialog is built. The Delete handler then removes that
		// object, not whatever book sits at the index when Delete is pressed.
		final KMBook lBook =mBookList.get(rowPosition);
		
		AlertDialog.Builder lAlertBuilder= new AlertDialog.Builder(this);
		lAlertBuilder.setMessage("Delete Book "+lBook.getTitle());
		lAlertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		lAlertBuilder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				KMBookStoreManager lBookStoreManager = KMBookStoreManager.sharedManager();
				String lBookPath =lBookStoreManager.getDownloadedBookContentDirectoryPath(lBook.getId(),1, getApplicationContext());
				// Files are deleted only when the store manager returns a path. The database row
				// and the list are updated either way.
				if(lBookPath!=null)
				{
					File lFile=new File(lBookPath);
					KMUtilities.deleteFilesRecursively(lFile);
				}
				
				// Marks the book deleted in PurchasedBooks.sqlite, removes it from the list and
				// redraws the rows. Status 0 is set on the object after it has left the list.
				updateDatabaseForDeletingBook(lBook);
				mBookList.remove(lBook);
				mListAdapter.notifyDataSetChanged();
				Log.d("KMMYLibraryActivity", "onDeleteButtonAction");
				lBook.setStatus(0);
				dialog.cancel();
			}
		});

		AlertDialog lAlert = lAlertBuilder.create();
		lAlert.show();
	}
	
	public void onCellTouchListener(View cell, int rowPosition)
	{
		// The reader opens only when the status is not 2 and the store manager reports the full
		// content present. Otherwise a touch changes nothing.
		KMBook book =mBookList.get(rowPosition);
		
		// Books that are still downloading cannot be opened
		if(book.getStatus()!=2)
		{
			KMBookStoreManager lBookStoreManager = KMBookStoreManager.sharedManager();
			if(!lBookStoreManager.isBookDataAvailable(book.getId(), KMDefines.EKMBookContentTypeFullContent, this.getApplicationContext()))
			{
			}
			else
			{
				Intent lCurlActivityIntent = new Intent(this, KMCurlActivity.class);
				// KMCurlActivity receives the book id and the content type as extras under these
				// keys.
				lCurlActivityIntent.putExtra("BookIDToBeRead", book.getId());
				lCurlActivityIntent.putExtra("BookContentType", KMDefines.EKMBookContentTypeFullContent);
				startActivity (lCurlActivityIntent);
			}
		}
	}
	
	public void onShareThisRatingButtonClick(View shareThisRatingButton, int rowPosition)
	{
		mShareDialog = new Dialog(this);
		mShareDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mShareDialog.setContentView(R.layout.share_rating_screen);
		// Not cancelable, so the back key does not close it. Only the close button or one of the
		// share buttons, each of which cancels it, does.
		mShareDialog.setCancelable(false);
		mShareDialog.show();
		// Must follow setContentView, since the buttons are looked up inside the dialog's layout.
		addShareClickListenersForRow(rowPosition);
		Button lcloseButton =(Button)mShareDialog.findViewById(R.id.closeButton);
		lcloseButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mShareDialog.cancel();
				mShareDialog=null;
			}
		});
	}
		
	public void onRatingChanged(int ratingValue, int rowPosition)
	{
		KMBook book =mBookList.get(rowPosition);
		// The rating is kept as text. For example 3 becomes "3", which the adapter parses back
		// with Integer.parseInt when it draws the row. The change is then written to the database.
		String ratingString=""+ratingValue;
		book.setRating(ratingString);
		updateDatabaseForBookRating(book);
	}
	
	// Private methods
	
	private void refreshListView()
	{
		// Builds a new adapter over the same list object and sets it on the list view.
		mListAdapter = new KMMyLibraryListAdapter(this, mBookList);
		mListView.setAdapter(mListAdapter);
	}
	
	private void updateDatabaseForBookRating(KMBook book)
	{
		// Opens a new helper on PurchasedBooks.sqlite for each update.
		KMDatabaseHelper dbHelper = new KMDatabaseHelper(this.getApplicationContext(), "PurchasedBooks.sqlite");
		dbHelper.updateBookRating(book);
	}
	
	private void updateDatabaseForDeletingBook(KMBook book)
	{
		KMDatabaseHelper dbHelper = new KMDatabaseHelper(this.getApplicationContext(), "PurchasedBooks.sqlite");
		dbHelper.updateBookStatusDeleted(book);
	}
	
	/**
	 * rowPosition is fixed when the dialog opens, and each button reads mBookList at the moment it
	 * is clicked.
	 */
	private void addShareClickListenersForRow(final int rowPosition)
	{
		Button lTwitterButton = (Button)mShareDialog.findViewById(R.id.twitterButton);
		lTwitterButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With a stored Twitter login the tweet is sent at once. Otherwise the message is
				// handed to PrepareRequestTokenActivity under the tweet_msg extra.
				if(TwitterUtils.isAuthenticated(mPreferences) ) {
					sendTweet(rowPosition);
				}else {
					Toast.makeText(getBaseContext(), "Logged into Twitter : " + TwitterUtils.isAuthenticated(mPreferences),Toast.LENGTH_LONG).show();
					Intent lIntent = new Intent(getApplicationContext(), PrepareRequestTokenActivity.class);
					lIntent.putExtra("tweet_msg", getTweetMessage(rowPosition));
					startActivity(lIntent);			
				}
				mShareDialog.cancel();
			}
		});
		
		Button lFacebookButton = (Button)mShareDialog.findViewById(R.id.facebookButton);
		lFacebookButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				postMessage(rowPosition);
				mShareDialog.cancel();
			}
		});
		
		Button lEmailButton = (Button)mShareDialog.findViewById(R.id.eMailButton);
		lEmailButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
							KMBook book =mBookList.get(rowPosition);
							
							String bookTitle=book.getTitle();
							String bookRating=book.getRating();
													
							Intent lIntent = new Intent(android.content.Intent.ACTION_SEND);
							lIntent.setType("text/plain");
							lIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{""});

					        lIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, bookTitle+" rating");
					        lIntent.putExtra(android.content.Intent.EXTRA_TEXT, bookTitle+" rating is "+bookRating);

					        try {
					        	// The chooser lists the apps that handle a text/plain ACTION_SEND.
					        	// If none is found, the ActivityNotFoundException becomes a short
					        	// toast.
					        	startActivity(Intent.createChooser(lIntent, "Send mail..."));
					        } catch (ActivityNotFoundException e) {
					            Toast.makeText(KMMyLibraryActivity.this, "There are no email clients installed.", 
					                    Toast.LENGTH_SHORT).show();
					        }
					        mShareDialog.cancel();
					        
			}
		});
	}
	
	/**
	 * For a book titled "My Book" with rating "4", the result is "My Book rating is 4".
	 */
	private String getTweetMessage(int rowPosition) {
		KMBook book =mBookList.get(rowPosition);
		
		String bookTitle=book.getTitle();
		String bookRating=book.getRating();
		
		return bookTitle+" rating is "+bookRating;
	}
	
	/**
	 * Send a new tweet using the Twitter API.
	 */
	public void sendTweet(final int rowPositon) {
		// The network call runs on a new thread. The success toast is posted through
		// mTwitterHandler, which was created with the activity on the main thread. Failures are
		// only printed; the user sees nothing. The message is read here, while the row still
		// holds the book.
		final String lMessage = getTweetMessage(rowPositon);
		Thread t = new Thread() {
			public void run() {
					try {
						TwitterUtils.sendTweet(mPreferences, lMessage);
						mTwitterHandler.post(mUpdateTwitterNotification);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}	
		};
		t.start();
	}
	
	// Twitter Facebook ---------------------------------------------------
	private static final String FACEBOOK_APPID = "YOUR_FACEBOOK_APP_ID";
	private static final String FACEBOOK_PERMISSION = "publish_stream";
	private FacebookConnector mFacebookConnector;
		
	/**
	 * Builds the same text as getTweetMessage.
	 */
	private String getFacebookMessage(int rowPostion) {
		KMBook book =mBookList.get(rowPostion);
		
		String bookTitle=book.getTitle();
		String bookRating=book.getRating();
		
		return bookTitle+" rating is "+bookRating;
	}
	
	/**
	 * With a valid session the post starts at once. Otherwise an auth listener is registered
	 * before login, so a successful login posts the message and a failed login posts nothing.
	 */
	public void postMessage(final int rowPosition) {
		if (mFacebookConnector.getFacebook().isSessionValid())
			postMessageInThread(rowPosition);
		else {
			SessionEvents.AuthListener lListener = new SessionEvents.AuthListener() {

				@Override
				public void onAuthSucceed() {
					postMessageInThread(rowPosition);
				}

				@Override
				public void onAuthFail(String error) {
				}
			};
			SessionEvents.addAuthListener(lListener);
			mFacebookConnector.login();
		}
	}

	private void postMessageInThread(final int rowPosition) {
		// Same threading as sendTweet: the message is read here, the post runs off the main thread,
		// and the success toast goes back through mFacebookHandler.
		final String lMessage = getFacebookMessage(rowPosition);
		Thread t = new Thread() {
			public void run() {
				try {
					mFacebookConnector.postMessageOnWall(lMessage);
					mFacebookHandler.post(mUpdateFacebookNotification);
				} catch (Exception ex) {
					Log.e(TAG, "Error sending msg", ex);
				}
			}
		};
		t.start();
	}
	
	// KMMessageHandler ---------------------------------------------------
	private boolean mIsNetworkFailureDialogVisible=false;
	
	/**
	 * mIsNetworkFailureDialogVisible keeps at most one network alert on screen when several
	 * downloads fail. It is cleared when the user presses OK or back.
	 */
	@Override
	public void handleMessage(String messageID, Object messageInfo) 
	{
		// Only full-content failures change the list. The book is looked up by id, given status 4,
		// removed from mBookList with List.remove, and the rows are redrawn.
		if(messageID.equalsIgnoreCase("BookDownloadFailedNotification"))
		{
			KMDownload lDownload = (KMDownload)messageInfo;
			if(lDownload!=null)
			{
				KMBook lBook = KMBookStoreManager.sharedManager().getBookForBookId(lDownload.getBookID());
				if(lDownload.getType()==KMDefines.EKMBookContentTypeFullContent)
				{
					Log.d("KMMYLibraryActivity", "handleMessage");
					lBook.setStatus(4);
					mBookList.remove(lBook);
					mListAdapter.notifyDataSetChanged();
					
					if(!mIsNetworkFailureDialogVisible)
					{
						AlertDialog.Builder lBuilder= new AlertDialog.Builder(this);
						lBuilder.setMessage("Cannot connect to network.");
						lBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								mIsNetworkFailureDialogVisible=false;
								dialog.dismiss();
							}
						});
						// The back key closes the alert too.
						lBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								mIsNetworkFailureDialogVisible=false;
							}
						});
			
						AlertDialog lAlert = lBuilder.create();
						lAlert.show();
						// Set after show, so later failures update the list while this alert stays
						// on screen without opening another.
						mIsNetworkFailureDialogVisible=true;
					}
				}
			}
		}
	}
	
}
