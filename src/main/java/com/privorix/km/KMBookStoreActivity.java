/*
 * Runs the book store screen: it shows the store's book list for one of two languages, filters it
 * by a title prefix typed in the search box, and starts free downloads, paid purchases or
 * page-curl previews for a chosen row. Book lists come from the shared store manager, either right
 * away or later through onBookListUpdation. Downloads, purchases and billing events come back as
 * named notifications that handleMessage dispatches. mBookList holds the full list for the current
 * language and mFilteredBookList holds what the list view shows, so every row position used by a
 * button callback indexes mFilteredBookList. Handlers registered in onCreate are removed in
 * onDestroy; thumbnail handling is also switched off between onPause and onResume.
 */
package com.privorix.km;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privorix.km.iab.BillingManager;
import com.pelmerel.km.R;

import java.util.ArrayList;
import java.util.Locale;

public class KMBookStoreActivity extends Activity implements KMMessageHandler
{
	private static final String TAG = "KMBookStoreActivity::";
	
	protected EditText mSearchEditText;
	protected Button mEnglishButton;
	protected Button mSpanishButton;
	protected ImageView mLanguageBarBottomLineImageView;
	protected ListView mListView;
	protected ProgressBar mListViewLoadingProgressBar;
	
	protected RelativeLayout mPreviewRelativeLayout;
	protected ImageView mPreviewBackgroundImageView;
	protected KMCurlView mCurlView;
	protected ProgressBar mPreviewProgressBar;
	
	protected String mCurrentPreviewBookID;
	/**
	 * Chooses which manager list is shown and which incoming list updates are accepted; it is
	 * saved across recreation under the "Language" key.
	 */
	protected int mCurrentLanguage = KMDefines.EKMLanguageEnglish;		// 1 - English 2 - Spanish
	
	/**
	 * Full list for the current language; it is never filtered in place, so clearing the search
	 * can restore it.
	 */
	protected ArrayList<KMBook> mBookList	= new ArrayList<KMBook>();
	/**
	 * Always a separate list object from mBookList (a clone or a new list), because the search
	 * filter clears it in place and would otherwise empty the master list.
	 */
	protected ArrayList<KMBook> mFilteredBookList = new ArrayList<KMBook>();
	
	protected KMBookStoreListAdapter mListAdapter;
	protected KMCurlViewController mCurlViewController;

	/**
	 * Never assigned in the shown code, so it stays false and the inline preview overlay set up in
	 * onCreate and onPostResume is always used.
	 */
	protected boolean mShouldOpenPreviewInAnotherActivity;
	/**
	 * When false, paid books skip billing and are treated as purchased at once by sending the
	 * purchase-finished notification directly.
	 */
	protected boolean mIsInAppBillingSupported = true;
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
    	
        setContentView(R.layout.bookstore_screen);
        
        mSearchEditText = (EditText) findViewById(R.id.searchBarEditText);
        
        mEnglishButton = (Button) findViewById(R.id.languageTabBarEnglishButton);
        mSpanishButton = (Button) findViewById(R.id.languageTabBarSpanishButton);
        mLanguageBarBottomLineImageView = (ImageView) findViewById(R.id.languageTabBarBottomLineImageView);
        
        mListView = (ListView) findViewById(R.id.listView);
        mListViewLoadingProgressBar = (ProgressBar) findViewById(R.id.listViewLoadingProgressBar);
        
        mPreviewBackgroundImageView = (ImageView) findViewById(R.id.previewBackgroundImageView);
        mCurlView = (KMCurlView) findViewById(R.id.previewCurlView);
        mPreviewProgressBar = (ProgressBar) findViewById(R.id.previewProgressBar);
        
        // Notification Managers Initialization
    	KMMessageNotificationManager lMessageNotificationManager = KMMessageNotificationManager.sharedManager();
    	// Every handler added here is removed by name in onDestroy, so a new notification name
    	// must be added in both places.
    	lMessageNotificationManager.addMessageHandler("BookDownloadFinishedNotification", this);
    	lMessageNotificationManager.addMessageHandler("ThumbnailDownloadFinishedNotification", this);
    	lMessageNotificationManager.addMessageHandler("BookPurchaseFinishedSuccesfullyNotification", this);
    	lMessageNotificationManager.addMessageHandler("BookXMLUpdationFinishedNotification", this);
    	lMessageNotificationManager.addMessageHandler("KMNotificationInAppBillingSupportStateChange", this);
    	lMessageNotificationManager.addMessageHandler("KMNotificationStartBuyPageActivity", this);
    	lMessageNotificationManager.addMessageHandler("KMNotificationInAppBillingCannotConnect", this);
    	
        // SearchBar Initials
        mSearchEditText.setOnTouchListener(new View.OnTouchListener() 
        {
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				// Restores touch focusability that searchCancelButtonAction switches off;
				// returning false lets the edit text still handle the touch itself.
				mSearchEditText.setFocusableInTouchMode(true);
				return false;
			}
		});
        
        mSearchEditText.addTextChangedListener(new TextWatcher()
        {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
				// Refilters on every keystroke, including deletions, so clearing the text restores
				// the full list.
				refreshListViewForSearchText(s.toString());
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) 
			{

			}
			
			@Override
			public void afterTextChanged(Editable s) 
			{

			}
		});
        
        mSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() 
		{
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
	        {
	        	boolean lResult = false;
	        	
	        	// IME_NULL covers the Enter key of a hardware keyboard; IME_ACTION_SEARCH covers
	        	// the soft keyboard's search key. Returning true consumes the action.
	        	if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_SEARCH)
	        	{
		            clearFocusFromSearch();
		            lResult = true;
	        	}
	            
	            return lResult;
	        }
	    });
        
        mPreviewRelativeLayout = (RelativeLayout) findViewById(R.id.previewRelativeLayout);
        
        if (!mShouldOpenPreviewInAnotherActivity)
        {
        	// Consumes every touch on the overlay so rows of the list underneath cannot be tapped
        	// while a preview is shown.
        	mPreviewRelativeLayout.setOnTouchListener(new View.OnTouchListener()
	        {
				@Override
				public boolean onTouch(View v, MotionEvent event) 
				{
					return true;
				}
			});
			
			// This decoded bitmap is recycled in onDestroy once the screen is torn down.
			Bitmap lBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.preview_background);
			mPreviewBackgroundImageView.setImageBitmap(lBitmap);
			// Touches on the background area are forwarded to the curl view, so page turning also
			// works from outside the curl view's own bounds.
			mPreviewBackgroundImageView.setOnTouchListener(new View.OnTouchListener() 
			{
	            @Override
	            public boolean onTouch(View view, MotionEvent event) 
	            {
	            	boolean lResult = false;
	            	
	            	if (mCurlView != null)
	            	{
	            		mCurlView.onTouch(view, event);
	            		lResult = true;
	            	}
	            	
	                return lResult;
	            }
	        });
			
			// The overlay stays hidden until a preview button is tapped.
			mPreviewRelativeLayout.setVisibility(View.INVISIBLE);
			mCurlView.setVisibility(View.INVISIBLE);
        }
        
        // Language Tab Bar initials
        mCurrentLanguage = KMDefines.EKMLanguageEnglish;
        
    	if (savedInstanceState != null)
    	{
    		// After recreation, the language tab the user last picked is restored instead of the
    		// English default.
    		mCurrentLanguage = savedInstanceState.getInt("Language");
    	}
    	
    	if (mCurrentLanguage == KMDefines.EKMLanguageEnglish)
		{
			mEnglishButton.setSelected(true);
			mSpanishButton.setSelected(false);
	
			// The bottom line is raised first and the selected tab after it, so the selected tab
			// is drawn above the line while the other tab stays beneath it.
			mLanguageBarBottomLineImageView.bringToFront();
			mEnglishButton.bringToFront();
		}
		else
		{
			mSpanishButton.setSelected(true);
			mEnglishButton.setSelected(false);
			
			mLanguageBarBottomLineImageView.bringToFront();
			mSpanishButton.bringToFront();
		}
    	
		// Retreiving book list...
		KMBookStoreManager.sharedManager().mListener = this; 
		// Registering as listener before asking for lists lets a list that is not ready yet be
		// delivered here later. Both languages are requested, but only the current one's result is
		// used now.
		ArrayList<KMBook> lBookList;
		
		if (mCurrentLanguage == KMDefines.EKMLanguageEnglish)
		{
			KMBookStoreManager.sharedManager().getSpanishBookList();
			lBookList = KMBookStoreManager.sharedManager().getEnglishBookList();
		}
		else
		{
			KMBookStoreManager.sharedManager().getEnglishBookList();
			lBookList = KMBookStoreManager.sharedManager().getSpanishBookList();
		}
		
		// A null list that is not a server callback shows an empty list, and the spinner below
		// stays up until a real list arrives.
		onBookListUpdation(lBookList, mCurrentLanguage, false);
		
		if (lBookList == null)
		{
			mListViewLoadingProgressBar.setVisibility(View.VISIBLE);
		}
		
		// Initialize BillingManager
		BillingManager.sharedManager(getApplicationContext());
    }
    
    @Override
    protected void onPause() 
    {
    	super.onPause();
    	KMMessageNotificationManager lMessageNotificationManager = KMMessageNotificationManager
				.sharedManager();
    	// Only thumbnail notifications are paused; download and purchase results still reach this
    	// screen while it is in the background.
    	lMessageNotificationManager.removeMessageHandler(
				"ThumbnailDownloadFinishedNotification", this);
    }
    
    @Override
    protected void onResume() 
    {
    	super.onResume();
    	if (mListAdapter != null)
    	{
    		// Redraws rows so thumbnails that finished while thumbnail notifications were off
    		// appear.
    		mListAdapter.notifyDataSetChanged();
    	} 
    	KMMessageNotificationManager lMessageNotificationManager = KMMessageNotificationManager
				.sharedManager();
    	lMessageNotificationManager.addMessageHandler(
				"ThumbnailDownloadFinishedNotification", this);
    }
    
    @Override
    protected void onPostResume()
    {
    	super.onPostResume();
    	
    	// A new one-shot layout listener is registered on every resume.
    	if (!mShouldOpenPreviewInAnotherActivity)
    	{
    		// Once laid out, fit the preview background to a 3:4 aspect ratio
	        mPreviewRelativeLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() 
	        {
	            @Override
	            public void onGlobalLayout() 
	            {
	            	int lWidth = mPreviewBackgroundImageView.getWidth();
	        		int lHeight = mPreviewBackgroundImageView.getHeight();
	        		
	        		ViewGroup.LayoutParams lParams = mPreviewBackgroundImageView.getLayoutParams();
	        		
	        		// Worked example for a portrait box of 600×1000: width stays 600 and height
	        		// becomes 800 (600×4/3). For a landscape box of 900×600, height stays 600 and
	        		// width becomes 450 (600×3/4).
	        		if (lWidth < lHeight)
	        		{
	        			lParams.width = lWidth;
	        			lParams.height = (int) (lWidth * 1.3333334F);
	        		}
	        		else
	        		{
	        			lParams.width = (int) (lHeight * 0.75F);
	        			lParams.height = lHeight;
	        		}
	        		
	        		mPreviewBackgroundImageView.setLayoutParams(lParams);
	        		
	        		// Removed after the first pass because setLayoutParams triggers another
	        		// layout, which would otherwise resize the image again on every pass.
	        		KMBookStoreActivity.this.mPreviewRelativeLayout.getViewTreeObserver()
				            .removeGlobalOnLayoutListener(this);
	            }
	        });
    	}
    }
    
    @Override
    protected void onStart() 
    {
    	super.onStart();
    }
    
    @Override
    protected void onStop() 
    {
    	super.onStop();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) 
    {
    	// Read back in onCreate's savedInstanceState branch.
    	outState.putInt("Language", mCurrentLanguage);
        super.onSaveInstanceState(outState);
    }
    
	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) 
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
        
    @Override
    protected void onDestroy() 
    {
    	KMMessageNotificationManager lMessageNotificationManager = KMMessageNotificationManager.sharedManager();
    	lMessageNotificationManager.removeMessageHandler("BookDownloadFinishedNotification", this);
    	lMessageNotificationManager.removeMessageHandler("ThumbnailDownloadFinishedNotification", this);
    	lMessageNotificationManager.removeMessageHandler("BookPurchaseFinishedSuccesfullyNotification", this);
    	lMessageNotificationManager.removeMessageHandler("BookXMLUpdationFinishedNotification", this);
    	lMessageNotificationManager.removeMessageHandler("KMNotificationInAppBillingSupportStateChange", this);
    	lMessageNotificationManager.removeMessageHandler("KMNotificationStartBuyPageActivity", this);
    	lMessageNotificationManager.removeMessageHandler("KMNotificationInAppBillingCannotConnect", this);
    	
    	// A book list that arrives later must not reach this screen; a newer store screen keeps its own.
    	if (KMBookStoreManager.sharedManager().mListener == this)
    	{
    		KMBookStoreManager.sharedManager().mListener = null;
    	}
    	
		// Recycles the bitmap decoded in onCreate; the type and null checks keep this from failing
		// when no bitmap drawable was set.
		if ((mPreviewBackgroundImageView.getDrawable() instanceof BitmapDrawable) && 
				((BitmapDrawable) mPreviewBackgroundImageView.getDrawable()).getBitmap() != null)
		{
			((BitmapDrawable) mPreviewBackgroundImageView.getDrawable()).getBitmap().recycle();
		}
		Log.e("KMBookStoreActivity::onDestroy", "onDestroy");
    	super.onDestroy();
    }
    
    @Override
    protected Dialog onCreateDialog(int id)
    {
    	// The platform's managed-dialog mechanism calls this when showDialog is used with an id it
    	// has not built before, and reuses the result afterwards.
    	return createDialogForID(id);
    }
    
    /**
     * Id 2 is shown from handleMessage when billing is reported unsupported, and id 1 when billing
     * cannot connect. Any other id returns null.
     */
    public Dialog createDialogForID(int id)
    {
    	Dialog lDialog = null;
    	
        switch (id) 
        {
	        case 2:		// Billing not supported
	        	lDialog = createDialogWithTitleAndMesage(R.string.billing_not_supported_title, R.string.billing_not_supported_message);
	            break;
	        case 1:		// Cannot connect
	            lDialog = createDialogWithTitleAndMesage(R.string.cannot_connect_title, R.string.cannot_connect_message);
	            break;
        }
        
        return lDialog;
    }
    
    /**
     * OK only closes the dialog. "Learn more" opens the help URL in whatever activity handles
     * ACTION_VIEW for it. setCancelable(false) means back cannot close the dialog.
     */
    private Dialog createDialogWithTitleAndMesage(int aTitleString, int aMessage)
    {
    	// The URL is built once per dialog, so a locale change after the dialog is created is not
    	// reflected in it.
    	String lHelpUrl = replaceLanguageAndRegion(getString(R.string.help_url));
    	
        Log.i(TAG, lHelpUrl);
        final Uri lHelpUri = Uri.parse(lHelpUrl);

        // Create dialog box with given title and message
        AlertDialog.Builder lBuilder = new AlertDialog.Builder(this);
        lBuilder.setTitle(aTitleString)
            .setIcon(android.R.drawable.stat_sys_warning)
            .setMessage(aMessage)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok, null)
            .setNegativeButton(R.string.learn_more, new DialogInterface.OnClickListener() 
            {
                public void onClick(DialogInterface dialog, int which) 
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW, lHelpUri);
                    startActivity(intent);
                }
            });
        
        return lBuilder.create();
    }

    /**
     * Worked example for a default locale of en_US: "%lang%" becomes "en" and "%region%" becomes
     * "us". Strings with neither placeholder are returned unchanged.
     */
    private String replaceLanguageAndRegion(String aString) 
    {
        // Substitute language and or region if present in string
        if (aString.contains("%lang%") || aString.contains("%region%")) 
        {
            Locale lLocale = Locale.getDefault();

            aString = aString.replace("%lang%", lLocale.getLanguage().toLowerCase());
            aString = aString.replace("%region%", lLocale.getCountry().toLowerCase());
        }
        return aString;
    }
    
    /**
     =================================================================
     * UI Actions
     =================================================================
     */
    public void libraryButtonAction(View aView)
    {
    	Intent lMyLibraryIntent = new Intent(this, KMMyLibraryActivity.class);
    	startActivity(lMyLibraryIntent);
    }
    
    public void settingButtonAction(View aView)
    {
    	// The checked index is stored directly as the reading mode, so the order of these items
    	// must match the reading-mode constants, and the panel-to-panel default doubles as a list
    	// index.
    	final CharSequence[] lItems = {"Panel Mode", "Curl Mode"};
    	final SharedPreferences lReadModeInfoPref = getSharedPreferences("BookReadingMode", MODE_PRIVATE);
    	int lSelectedReadMode = lReadModeInfoPref.getInt("BookReadingMode", KMDefines.EKMBookReadingModePanelToPanel);
    	
    	AlertDialog.Builder lBuilder = new AlertDialog.Builder(this);
    	lBuilder.setTitle("Choose Reader Read Mode");
    	lBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener()
    	{
    		@Override
    		public void onClick(DialogInterface dialog, int which) 
    		{
    			dialog.dismiss();
    		}
    	});
    	lBuilder.setSingleChoiceItems(lItems, lSelectedReadMode, new DialogInterface.OnClickListener() 
    	{
    	    @Override
    	    public void onClick(DialogInterface dialog, int item) 
    	    {	
    	    	// Each tap saves right away with a synchronous commit, so the choice persists even
    	    	// if the dialog is closed without pressing OK.
    	    	SharedPreferences.Editor lEditor = lReadModeInfoPref.edit();
    	        lEditor.putInt("BookReadingMode", item);
    	        lEditor.commit();
    	    }
    	});
    	
    	AlertDialog lAlert = lBuilder.create();
    	lAlert.show();
    }
    
    public void searchCancelButtonAction(View aView)
    {
    	int lTextLength = mSearchEditText.getText().length();
    	
    	// Setting the text to empty fires the text watcher, which restores the full list.
    	if (lTextLength > 0)
    	{
			mSearchEditText.setText("");
		}
		
		clearFocusFromSearch();
		// Stops the box from taking focus again until it is touched; the touch listener set in
		// onCreate turns touch focus back on.
		mSearchEditText.setFocusable(false);
    }
    
    public void englishButtonAction(View aView)
    {
    	mCurrentLanguage = KMDefines.EKMLanguageEnglish;
    	
    	mEnglishButton.setSelected(true);
    	mLanguageBarBottomLineImageView.bringToFront();
    	mEnglishButton.bringToFront();
    	mSpanishButton.setSelected(false);
    	
		// Show english book list if already available
    	ArrayList<KMBook> lBookList = KMBookStoreManager.sharedManager().getEnglishBookList();
		// Passing false means a list that is not ready yet shows as empty, not as a network error.
		onBookListUpdation(lBookList, mCurrentLanguage, false);
		
		if (lBookList == null)
		{
			mListViewLoadingProgressBar.setVisibility(View.VISIBLE);
		}
    }
    
    public void spanishButtonAction(View aView)
    {
    	mCurrentLanguage = KMDefines.EKMLanguageSpanish;
    	
    	mSpanishButton.setSelected(true);
    	mLanguageBarBottomLineImageView.bringToFront();
    	mSpanishButton.bringToFront();
    	mEnglishButton.setSelected(false);
    	
    	// Show spanish book list if already available
    	ArrayList<KMBook> lBookList = KMBookStoreManager.sharedManager().getSpanishBookList();
		onBookListUpdation(lBookList, mCurrentLanguage, false);
		
		if (lBookList == null)
		{
			mListViewLoadingProgressBar.setVisibility(View.VISIBLE);
		}
    }
    
    public void previewCloseButtonAction(View aView)
    {
    	// Only hides the overlay. A preview download still running will not show when it finishes,
    	// because handleMessage checks that the overlay is visible.
    	mPreviewRelativeLayout.setVisibility(View.INVISIBLE);
    	mCurlView.setVisibility(View.INVISIBLE);
    }
    
    public void onBuyAndReadButtonClick(Button aButton, int aRowPosition)
    {
    	// The button is switched to the read-now image before the purchase decision, so it changes
    	// even when the book cannot be purchased.
    	aButton.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.read_now_button));
    	KMBook lBook = mFilteredBookList.get(aRowPosition);
    	
    	if (lBook.canBePurchased())
    	{
	    	// A price of exactly "0" means free: the book goes straight to download without any
	    	// billing.
	    	if (lBook.getPrice().equalsIgnoreCase("0")) 
	    	{
	    		startDownloadingBookWithID(lBook.getId());
	    	}
	    	else 
	    	{
	    		if (mIsInAppBillingSupported)
	    		{
	            	BillingManager lIABManager = BillingManager.sharedManager(this);
	            	lIABManager.purchase(lBook.getTitle(), lBook.getId());
	            }
	            else
	            {
	            	KMMessageNotificationManager lMessageNotificationManager = KMMessageNotificationManager.sharedManager();
	            	// Goes through the same path as a completed purchase: handleMessage records
	            	// the book in the database and starts its download.
	            	lMessageNotificationManager.sendMessageNotification("BookPurchaseFinishedSuccesfullyNotification", lBook.getId());
	            }
	    	}
    	}
    }
    
    public void onBookPreviewButtonClick(Button aButton, int aRowPosition)
    {
    	KMBook lBook = mFilteredBookList.get(aRowPosition);
    	// Remembered so that a preview download that finishes later is shown only if this is still
    	// the selected book.
    	mCurrentPreviewBookID = lBook.getId();
    	
    	// If the preview content is already on the device, the curl view opens at once; otherwise
    	// a download starts and the spinner shows until handleMessage receives the finished
    	// notification.
    	if (KMBookStoreManager.sharedManager().isBookDataAvailable(lBook.getId(), KMDefines.EKMBookContentTypePreviewOnly, this.getApplicationContext()))
    	{
    		mPreviewRelativeLayout.setVisibility(View.VISIBLE);
    		mPreviewProgressBar.setVisibility(View.INVISIBLE);
    		
    		mCurlView.setVisibility(View.VISIBLE);
    		mCurlViewController = new KMCurlViewController(this, mCurlView, lBook.getId(), KMDefines.EKMBookContentTypePreviewOnly);
    	}
    	else 
    	{
			KMBookDownloadManager.sharedManager().downloadBookPreview(lBook, this);
			mPreviewRelativeLayout.setVisibility(View.VISIBLE);
			mPreviewProgressBar.setVisibility(View.VISIBLE);
		}
    }
    
    /**
     * Results for a language other than the one on screen are ignored entirely. A null list that
     * comes from a server callback shows a network alert and keeps the previous mBookList. A null
     * list that is not from the server shows an empty list.
     */
    public void onBookListUpdation(ArrayList<KMBook> aBookList, int aLanguage, boolean aIsCallbackedFromServer)
    {
    	if (aLanguage == mCurrentLanguage)
		{
			if (aBookList == null)
			{
				if (aIsCallbackedFromServer)
				{
					// Show message for no internet connection
					AlertDialog.Builder lBuilder = new AlertDialog.Builder(this);
					lBuilder.setMessage("Cannot connect to network.");
					
					lBuilder.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});

					AlertDialog lAlert = lBuilder.create();
					lAlert.show();
				}
				else
				{
					mBookList = new ArrayList<KMBook>();
				}
			}
			else
			{
				mBookList = aBookList;	
			}
			
			mFilteredBookList = (ArrayList<KMBook>) mBookList.clone();
			// Called with this screen as context after the filtered copy is made; the copy holds
			// the same book objects, so status changes show in both lists.
			KMBookStoreManager.sharedManager().getAllBookWithDownloadedStatus(this);
			
			for (KMBook lBook : mFilteredBookList)
			{
				// Each book flagged as outdated is marked as updating (status 2) and has a
				// re-download started. The flag is cleared when
				// BookXMLUpdationFinishedNotification or a finished full download arrives.
				if (lBook.isUpdationNeeded())
				{
					Log.d(TAG, "onBookListUpdation");
					lBook.setStatus(2);		// Updating
					KMBookDownloadManager.sharedManager().updateBook(lBook, this);
				}
			}
			
			// The adapter is rebuilt because mFilteredBookList is a new object at this point.
			mListAdapter = new KMBookStoreListAdapter(this, mFilteredBookList);
			mListView.setAdapter(mListAdapter);
			mListViewLoadingProgressBar.setVisibility(View.INVISIBLE);
		}
    }
    
    private void refreshListViewForSearchText(String aText)
    {
    	// Does nothing while the master list is empty, leaving the current rows on screen.
    	if (mBookList != null && mBookList.size() > 0)
		{
			if (aText.length() == 0)
			{
				mFilteredBookList = (ArrayList<KMBook>) mBookList.clone();
			}
			else
			{
				mFilteredBookList.clear();
				
				for (KMBook lBook : mBookList)
				{
					// Case-insensitive prefix match on the title: "the" matches "The Cat" but not
					// "Bathe".
					if (lBook.getTitle().toLowerCase().startsWith(aText.toLowerCase()))
					{
						mFilteredBookList.add(lBook);
					}
				}
			}
			
			mListAdapter = new KMBookStoreListAdapter(this, mFilteredBookList);
			mListView.setAdapter(mListAdapter);
		}
    }

    private void clearFocusFromSearch()
    {
    	InputMethodManager lInputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);  
    	// Only hides the soft keyboard; the edit text itself keeps focus.
    	lInputManager.hideSoftInputFromWindow(mSearchEditText.getWindowToken(), 0);
    }
    
    private void makeEntryForDownloadedBook(KMBook aBook)
    {
    	if (aBook != null)
    	{
    		// Opens a helper on the same database file that the purchase and version handlers use.
    		KMDatabaseHelper lDatabaseHelper = new KMDatabaseHelper(this.getApplicationContext(), "PurchasedBooks.sqlite");
    		lDatabaseHelper.updateBookStatusDownloaded(aBook);
    	}
    }
    
    private void startDownloadingBookWithID(String aBookID)
    {
    	// Null or empty IDs do nothing at all. For any other ID the library screen opens even when
    	// the book is unknown or cannot be purchased, in which case no download starts.
    	if (aBookID != null && aBookID.length() > 0)
    	{
    		KMBook lBook = KMBookStoreManager.sharedManager().getBookForBookId(aBookID);
    		if (lBook != null && lBook.canBePurchased())
    		{
    			KMBookDownloadManager.sharedManager().downloadBook(lBook, this);
    			// Marked with the same updating status that onBookListUpdation uses while the
    			// download runs.
    			lBook.setStatus(2);
    		}
    		
    		Intent lIntent = new Intent(this, KMMyLibraryActivity.class);
    		// Passes the book ID to the library screen under KMDefines.KMKeyBookIDToBeDownloaded.
    		lIntent.putExtra(KMDefines.KMKeyBookIDToBeDownloaded, aBookID);
    		
    		startActivity(lIntent);
    	}
    }
    
    /**
     =================================================================
     * Notification Mechanism
     =================================================================
     */
    @Override
    public void handleMessage(String aMessageID, Object aMessageInfo) 
    {
    	if (aMessageID.equalsIgnoreCase("BookDownloadFinishedNotification"))
    	{
    		KMDownload lDownload = (KMDownload) aMessageInfo;
    		KMBook lBook = KMBookStoreManager.sharedManager().getBookForBookId(lDownload.getBookID());
    		
    		// Preview downloads only open the curl view, and only when the overlay is still open
    		// for the same book. Full downloads mark the book downloaded and record it in the
    		// database.
    		if (lDownload.getType() == KMDefines.EKMBookContentTypePreviewOnly)		// Book preview
        	{
    	    	if (mPreviewRelativeLayout.getVisibility() == View.VISIBLE &&
    	    			mCurrentPreviewBookID.equalsIgnoreCase(lDownload.getBookID()))
    	    	{
    	    		mPreviewProgressBar.setVisibility(View.INVISIBLE);
    	    		
    	    		mCurlView.setVisibility(View.VISIBLE);
    	    		mCurlViewController = new KMCurlViewController(this, mCurlView, lBook.getId(), KMDefines.EKMBookContentTypePreviewOnly);
    	    	}
        	}
    		else
    		{
    			Log.d(TAG, "handleMessage");
    			lBook.setStatus(3);		// Downloaded
    			// Copying the server version into the local version and clearing the flag stops
    			// onBookListUpdation from scheduling the same update again.
    			lBook.setLocalVersion(lBook.getVersion());
    			lBook.setUpdationNeeded(false);
    			makeEntryForDownloadedBook(lBook);
    		}
    	}
    	else if (aMessageID.equalsIgnoreCase("ThumbnailDownloadFinishedNotification"))
    	{
    		// Rows are redrawn so they pick up the thumbnail that just finished.
    		mListAdapter.notifyDataSetChanged();
    	}
    	else if (aMessageID.equalsIgnoreCase("BookPurchaseFinishedSuccesfullyNotification"))
    	{
    		String lBookID = (String) aMessageInfo;
    		KMBook lBook = KMBookStoreManager.sharedManager().getBookForBookId(lBookID);
    		
    		KMDatabaseHelper lDatabaseHelper = new KMDatabaseHelper(this.getApplicationContext(), "PurchasedBooks.sqlite");
    		// The purchase is recorded before the download starts, so the book stays purchased
    		// even if the download does not finish.
    		lDatabaseHelper.addEntryForBook(lBook);
    		
    		startDownloadingBookWithID(lBookID);
    	}
    	else if (aMessageID.equalsIgnoreCase("KMNotificationInAppBillingSupportStateChange"))
    	{
    		if (aMessageInfo instanceof Boolean)
    		{
    		    Boolean lInAppSupported = (Boolean) aMessageInfo;
    		    // Only an explicit false shows the dialog; payloads that are not Boolean are
    		    // ignored.
    		    if (lInAppSupported != Boolean.TRUE)
    		    {
    		    	showDialog(2);
    		    }
    		}
    	}
    	else if (aMessageID.equalsIgnoreCase("KMNotificationStartBuyPageActivity"))
    	{
    		if (aMessageInfo instanceof Object[])
    		{
    			// Expected payload is an array of an IntentSender followed by an Intent; any other
    			// shape is ignored.
    			Object[] lObjectArgs = (Object[]) aMessageInfo;
    			
	    	    if (lObjectArgs[0] instanceof IntentSender)
	    	    {
	    	    	IntentSender lSender = (IntentSender) lObjectArgs[0];
	    	    	if (lObjectArgs[1] instanceof Intent)
	    	    	{
	    	    		Intent lIntent = (Intent) lObjectArgs[1];
	    	    		
	    	    		try 
	    	    		{
	    					// Launches the purchase page with no extra flags. A send failure is
	    					// only printed, and no dialog is shown.
	    					startIntentSender(lSender, lIntent, 0, 0, 0);
	    				} 
	    	    		catch (IntentSender.SendIntentException e) 
	    	    		{
	    					e.printStackTrace();
	    				}
	    	    	}
	    	    }
    		}
    	}
    	else if (aMessageID.equalsIgnoreCase("KMNotificationInAppBillingCannotConnect"))
    	{
    		showDialog(1);
    	}
    	else if (aMessageID.equalsIgnoreCase("BookXMLUpdationFinishedNotification"))
    	{
    		String lBookID = (String) aMessageInfo;
    		KMBook lBook = KMBookStoreManager.sharedManager().getBookForBookId(lBookID);
    		
    		KMDatabaseHelper lDatabaseHelper = new KMDatabaseHelper(
					this.getApplicationContext(),
					"PurchasedBooks.sqlite");
    		// The database version is updated before the in-memory flag is cleared.
    		lDatabaseHelper.updateBookVersion(lBook);
    		
    		lBook.setUpdationNeeded(false);
    	}
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
    	// Hide the keyboard when the menu key is pressed
    	if (keyCode == KeyEvent.KEYCODE_MENU)
    	{
    		clearFocusFromSearch();
    	}
    	
		// After the keyboard is hidden, the key still gets its default handling.
		return super.onKeyDown(keyCode, event);
	}

}
