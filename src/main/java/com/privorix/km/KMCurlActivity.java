package com.privorix.km;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.pelmerel.km.R;

/**
 * Page-curl reader. It opens a book by the "BookIDToBeRead" extra, or a preview by the
 * KMKeyBookIDToBeDownloaded extra, downloading it first if needed. As a KMMessageHandler it
 * receives download notifications.
 */
public class KMCurlActivity extends Activity implements View.OnTouchListener, KMMessageHandler 
{
	protected KMCurlView mCurlView;
	protected KMCurlViewController mCurlViewController;

	protected RelativeLayout mPagingRelativeLayout;	
	protected RelativeLayout mCurlRelativeLayout;	
	protected RelativeLayout mPreviewDownloadProgressBarRelativeLayout;
	
	protected KMCurlZoomImageView mZoomImageView;
	protected ScaleGestureDetector mScaleDetector;	
	
	protected boolean mIsInPreviewMode;
	protected String mPreviewBookID;
	protected boolean mIsPreviewDownloading;
	protected ProgressBar mPreviewProgressBar;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        //Set the selected XML to show in the window
        setContentView(R.layout.curl_view_screen);

        // Get reference of progress bar relative layout and progress bar for book preview download.
        mPreviewDownloadProgressBarRelativeLayout = (RelativeLayout) findViewById(R.id.progressBarRelativeLayout);
        mPreviewProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        // Hide progress bar relative layout and progress bar
        mPreviewDownloadProgressBarRelativeLayout.setVisibility(View.GONE);
        mPreviewProgressBar.setVisibility(View.GONE);
        
        Intent lIntent = getIntent();
        Bundle lIntentBundle = lIntent.getExtras();
        // The two extras are handled independently. If both are set, the second setupView and
        // controller replace the first.
        if (lIntentBundle != null) //Intent bundle should not be null
        {
        	//Get book type
        	int lBookContentType = lIntentBundle.getInt("BookContentType", KMDefines.EKMBookContentTypePreviewOnly);        	
        	
        	//Get ID of book which is to be opened.
	        String bookIDToBeRead = lIntentBundle.getString("BookIDToBeRead");
	      
	        //BookID should not be nil
	        if ((bookIDToBeRead != null) && (bookIDToBeRead.length() > 0))
	        {
	    		//Setup the view including views in the layout
	    		setupView();
	    		
	    		//Creating Curl view controller.
	    		mCurlViewController = new KMCurlViewController(this, mCurlView, bookIDToBeRead, lBookContentType);
	    		      		
	            //Setup thumbnails for page index
	            setupPagingThumbnails();	        	
	        }
	        
	        String lBookIDToBeDownloaded = lIntentBundle.getString(KMDefines.KMKeyBookIDToBeDownloaded);
	      
	        //BookID should not be nil
	        if ((lBookIDToBeDownloaded != null) && (lBookIDToBeDownloaded.length() > 0))
	        {
	        	// Preview mode is set even when the content is already on disk. It removes the
	        	// page index menu item.
	        	mIsInPreviewMode = true;
	        	
	        	KMBookStoreManager lBookStoreManager = KMBookStoreManager.sharedManager();
	        	// A non-null path means the preview content is already downloaded, so it opens at
	        	// once.
	        	String lBookRootDirectoryPath = lBookStoreManager.getDownloadedBookContentDirectoryPath(lBookIDToBeDownloaded, lBookContentType, getApplicationContext());
	        	if (lBookRootDirectoryPath != null) 
	        	{
	        		//Setup the view including views in the layout
		    		setupView();
		    		
		    		//Creating Curl view controller.
		    		mCurlViewController = new KMCurlViewController(this, mCurlView, lBookIDToBeDownloaded, lBookContentType);
				}
	        	else
	        	{
	        		//Keep track of book ID to be downloaded
	        		mPreviewBookID = lBookIDToBeDownloaded;
	        		
	        		//Get book info and reference
	        		KMBook lBook = KMBookStoreManager.sharedManager().getBookForBookId(lBookIDToBeDownloaded);
	        		// With no book record, nothing is downloaded and no handlers are registered.
	        		if (lBook != null) 
	        		{
	        			//Setup notification handler for book download completion event
		        		KMMessageNotificationManager lMessageNotificationManager = KMMessageNotificationManager.sharedManager();
		        		// Handlers are added before the download starts so they are in place for
		        		// its completion notification.
		        		lMessageNotificationManager.addMessageHandler("BookDownloadFinishedNotification", this);
		        		lMessageNotificationManager.addMessageHandler("BookDownloadFailedNotification", this);
		        		
		        		//Download book
		        		mIsPreviewDownloading = true;
		        		KMBookDownloadManager.sharedManager().downloadBookPreview(lBook, this);
		        		
		        		//Show progress bar
		        		mPreviewDownloadProgressBarRelativeLayout.setVisibility(View.VISIBLE);
		        		mPreviewProgressBar.setVisibility(View.VISIBLE);
					}
				}
	        }
        }
   } //end of onCreate

    @Override
    public void onPause() 
    {
        super.onPause();
        
        //Pause curl view so as to stop the background thread
        if(mCurlViewController != null)
        {
            mCurlViewController.pause();
        }
        
        //Removed notification handler
        KMMessageNotificationManager lMessageNotificationManager = KMMessageNotificationManager.sharedManager();
        // While a preview download is pending, its handlers stay, so its end is not missed while
        // this screen is paused. onDestroy removes them in any case.
        if (!mIsPreviewDownloading)
        {
        	lMessageNotificationManager.removeMessageHandler("BookDownloadFinishedNotification", this);
        	lMessageNotificationManager.removeMessageHandler("BookDownloadFailedNotification", this);
        }
    } //end of onPause

    @Override
    public void onResume() 
    {
        super.onResume();

        //Resume curl view so as to start the background thread and reschedule the processing queue
        if(mCurlViewController != null)
        {
        	mCurlViewController.resume();        
        }
        
        if (mIsInPreviewMode && mIsPreviewDownloading) 
        {
    		//Setup notification handler for book download completion event
    		KMMessageNotificationManager lMessageNotificationManager = KMMessageNotificationManager.sharedManager();
    		lMessageNotificationManager.addMessageHandler("BookDownloadFinishedNotification", this);
    		lMessageNotificationManager.addMessageHandler("BookDownloadFailedNotification", this);
		}
    } //end of onResume

    
    /**
     * The controller is told first and cleared before super.onDestroy. Handlers are removed so
     * notifications no longer reach this activity.
     */
    @Override
    public void onDestroy() 
    {
    	//Notify curl view controller about destroy invokation.
    	if(mCurlViewController != null)
	    {
	    	mCurlViewController.onDestroy();
	    	mCurlViewController = null;
	    }
    	
    	//Removed notification handler
        KMMessageNotificationManager lMessageNotificationManager = KMMessageNotificationManager.sharedManager();
        lMessageNotificationManager.removeMessageHandler("BookDownloadFinishedNotification", this);
        lMessageNotificationManager.removeMessageHandler("BookDownloadFailedNotification", this);
        
        super.onDestroy();
    } //end of onDestroy

    @Override
    public Object onRetainNonConfigurationInstance() 
    {
    	// The retained object is the current page index, not the controller, which onDestroy tears
    	// down.
    	Object lReturnObject;
    	
    	//Check if curl view controller exists,
    	if(mCurlViewController != null)
	    {
	    	//If yes then return current page index.
    		lReturnObject = mCurlViewController.getCurrentIndex();
	    }
    	else
    	{
    		lReturnObject = super.onRetainNonConfigurationInstance();
    	}

    	return lReturnObject;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {	
    	boolean lReturnValue = false;
    	
    	// In preview mode no item is added, and false keeps the menu from showing. Its item id
    	// is matched in onOptionsItemSelected.
    	if (mIsInPreviewMode == false) 
    	{
	    	//Add page index menu item.
	    	menu.add(0, KMDefines.EKMMenuItemPageIndex, 0, KMDefines.KMMenuItemTitlePageIndex).setIcon(R.drawable.page_index_button_normal);
	    	
	    	//We will return value which is calculated in super class.
	    	lReturnValue = super.onCreateOptionsMenu(menu);
    	}
    	
    	//Return calculated value
    	return lReturnValue;
    } //end of onCreateOptionsMenu

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) 
    {
    	// While the thumbnail panel is shown, the menu key hides it, and returning false keeps the
    	// menu closed. Otherwise the menu opens.
    	boolean lReturnValue = true;
    	
    	//Based on visibility of paging relative layout, We will return different values.
    	if(mPagingRelativeLayout.getVisibility() == View.GONE)
		{
    		//As we want paging menu item to be shown, So we will return true 
			lReturnValue = true;
		}
		else
		{
			//As we want paging menu item to be hide, So we will make paging relative layout invisible.
			mPagingRelativeLayout.setVisibility(View.GONE);			
			lReturnValue = false;
		}

    	//Return calculated value
    	return lReturnValue;
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {	
    	//Decide the action based on selected menu item.
    	switch(item.getItemId()) 
    	{
        	case KMDefines.EKMMenuItemPageIndex:
        		mPagingRelativeLayout.setVisibility(View.VISIBLE);
        		break;
    	}
    	return super.onOptionsItemSelected(item);
	} //end of onOptionsItemSelected

    /**
     * Touches are consumed even while a preview downloads, so the page does not react then. One
     * pointer goes to the zoom view if present, else to the curl view. Two or more cancel a
     * running curl and feed the scale detector, which creates the zoom view.
     */
    @Override
	public boolean onTouch(View view, MotionEvent event)
    {
    	// If book preview is in progress then ignore touches to screen
    	if (mIsInPreviewMode == false || mIsPreviewDownloading == false) 
    	{
	    	//Gets the number of pointers/touches down on screen
	    	int lNumberOfTouches = event.getPointerCount();
	    	//Based on number of pointers, You have to decide whether to pass the event to scaleDetector or CurlView
	    	if(lNumberOfTouches == 1)
	    	{
	    		//Check if zoom image view exists,
	    		if(mZoomImageView != null)
	    		{
	    			//If yes then pass the event to it.
	    			mZoomImageView.onTouch(view, event);
	    		}
	    		else
	    		{
	    			//Only in contexts where zoom view doesn't exists, We will pass the event to curl view.
	    			mCurlView.onTouch(view, event);
	    		}
	    	}
	    	else
	    	{
	    		//Only in a situation where two pointers are down, We will have to stop non-zoom curl action.
	    		
	    		//Check if zoom image view exists,
	    		if(mZoomImageView != null)
	    		{
	    			//If yes then pass the event to it.
	    			mZoomImageView.onTouch(view, event);
	    		}
	    		else
	    		{
	    			//!IMP Cancel the current curl so that simple single detecter does not recognize touch drag action.
					mCurlView.cancleCurrentCurl();
	    		}
	    		
	    		//--------------------------------------------------------------------------------------------------
	    		//As here are two pointers, We need to pass the event to scaleDetector.
	    		mScaleDetector.onTouchEvent(event);
	    	}
    	}
    	return true;
	}
    
    /**
     * Does nothing when no zoom view exists. After removal, single touches go back to the curl
     * view.
     */
    public void removeZoomImageView()
    {
    	//Check if zoom image view exists
    	if(mZoomImageView != null)
    	{
    		//Remove zoom image view and release it.
    		mCurlRelativeLayout.removeView(mZoomImageView);
    		mZoomImageView.invalidate();    		
    		mZoomImageView = null;
    	}
    }
    
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener 
	{    
    	Context mContext;
    	
    	public ScaleListener(KMCurlActivity aCurlActivity)
    	{
    		mContext = aCurlActivity;
    	}
    	
    	/**
    	 * Creates the zoom view from the current page rendered at display size. Returning false
    	 * when no bitmap is available makes the detector ignore the rest of this gesture.
    	 */
    	@Override
		public boolean onScaleBegin(ScaleGestureDetector detector)
		{
			//Check if zoom image view doesn't exists.
			if(mZoomImageView == null)
			{
				//If yes then create the same
				//-------------------------------
				//Get bitmap for current page
				Integer lCurrentPageIndex = (Integer) mCurlViewController.getCurrentIndex();
				Display lDisplay = getWindowManager().getDefaultDisplay();
				Bitmap lBitmap = mCurlViewController.getBitmapForIndex(lCurrentPageIndex, lDisplay.getWidth(), lDisplay.getHeight());
				
				//-------------------------------
				//Configure image view layout
				if(lBitmap != null)
				{
					RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(
		        	        RelativeLayout.LayoutParams.FILL_PARENT,   
		        	        RelativeLayout.LayoutParams.FILL_PARENT);
					
					//-------------------------------
					//Configure image view
					mZoomImageView = new KMCurlZoomImageView(mContext, null);	
					mZoomImageView.setBackgroundColor(Color.BLACK);
					mZoomImageView.setImageBitmap(lBitmap);
					mZoomImageView.setLayoutParams(lParams);
					
					//Add image view to curl relative layout
					mCurlRelativeLayout.addView(mZoomImageView);
					
					//-------------------------------
					//Update zoom state of image view and set its intial measurement.
					mZoomImageView.mIsZoomEnabled = true;
					mZoomImageView.onMeasure(lDisplay.getWidth(), lDisplay.getHeight());				
				}
			}
			
			//-------------------------------
			//Return state as per to zoom image view existence
			boolean lReturnValue = false;
			if(mZoomImageView == null)
			{
				lReturnValue = false;
			}
			else
			{
				lReturnValue = true;
			}	
		  return lReturnValue;
		}
		
		/**
		 * Returning true tells the detector the event is handled, so each scale factor is relative
		 * to the previous event rather than to the start of the gesture.
		 */
		@Override
		public boolean onScale(ScaleGestureDetector detector) 
		{
			boolean lReturnValue = false;
			
			//Check if zoom image view exist
			if(mZoomImageView == null)
			{
				lReturnValue = false;
			}
			else
			{
				lReturnValue = true;
				
			  //! Important Note to maintain the zoom rating
				float lScaleFactor = detector.getScaleFactor();
				float lSx = detector.getFocusX();
				float lSy = detector.getFocusY();
				
				Log.d("MSG", "this is original scale factor =  "+lScaleFactor);
				
				mZoomImageView.setAppliedScaleWithFocusPoint(lScaleFactor, lSx, lSy); 

		    }
		    return lReturnValue;
		 }
		
		@Override
		public void onScaleEnd(ScaleGestureDetector detector) 
		{
			if(mZoomImageView != null)
			{
				float lCurrectZoomState = mZoomImageView.getMinimumScale();
				
				// Leaving zoom needs mSaveScale to equal the minimum exactly. The zoom view must
				// land on that value for the page curl to come back.
				if (mZoomImageView.mSaveScale == lCurrectZoomState)
				{
					removeZoomImageView();									
				}
			}
		}
	}

    /**
     * Jumps to the chosen page and closes the thumbnail panel. Needs a controller, which exists
     * only after setupView has run.
     */
    public void onThumbnailSelectionForPageOrder(int aPageOrder)
    {
        //Set current page in the curl view controller
        mCurlViewController.setCurrentPage(aPageOrder);
        
        //Hide paging thumbnails
        mPagingRelativeLayout.setVisibility(View.GONE);   
    } //end of onThumbnailSelectionForPageOrder
    
    private void setupView()
	{
        mCurlRelativeLayout = (RelativeLayout)findViewById(R.id.curlRelativeLayout);
        
		//Get reference of curl view.
		mCurlView = (KMCurlView)findViewById(R.id.curlView);
		
		//Get reference of paging relative layout.
		mPagingRelativeLayout = (RelativeLayout)findViewById(R.id.pagingRelativeLayout);
		
		//Set touch listener for curl view.
		mCurlView.setOnTouchListener(this);
		
		//Hide paging relative layout
        mPagingRelativeLayout.setVisibility(View.GONE);
        
        //Create scale detector for zoom image view
        mScaleDetector = new ScaleGestureDetector(this, new ScaleListener(this));
	} //end of setupView
    
    private void setupPagingThumbnails()
    {
    	//Get reference of scroll linear layout
        LinearLayout lScrollLinearLayout = (LinearLayout)findViewById(R.id.scrollLinearLayout);
        
        //Thumbnail default height and weight
        int lThumbnailWidth = KMDefines.KKMPageThumbnailImageViewWidth;
        int lThumbnailHeight = KMDefines.KKMPageThumbnailImageViewHeight;
        
        //Fetch page image path that fits current size of thumbnails and generate image views
        for (int lPageOrder = 1; true; lPageOrder++) 
        {
            //Create image view with clicking event as its page index display
            String lPageImagePath = mCurlViewController.pageImagePathForIndex(lPageOrder);
            
            //If image path is invalid then exit from here
            if(lPageImagePath == null)
            {
            	break;
            }
            //--------------------------------------------------------------------------
            
            //Initialize thumbnail components
            KMThumbnailImageView lThumbnailImageView = new KMThumbnailImageView(this);
            
            //Set image path at thumbnail
            lThumbnailImageView.setImagePath(lPageImagePath);
            
            //Create layout params for such image views
            LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT,   
                                                                               LinearLayout.LayoutParams.WRAP_CONTENT); 
            lParams.setMargins(KMDefines.KKMPageThumbnailImageViewSideMargin, KMDefines.KKMPageThumbnailImageViewSideMargin, KMDefines.KKMPageThumbnailImageViewSideMargin, KMDefines.KKMPageThumbnailImageViewSideMargin);
            lThumbnailImageView.setLayoutParams(lParams);
            
            //Set layout resource ID 
            lThumbnailImageView.setId(lPageOrder + KMDefines.KKMPageThumbnailImageViewTagIdOffset);
            
            //Add click detector that opens appropriate page when clicked.
            final int fPageOrder = lPageOrder;
            lThumbnailImageView.setOnClickListener(new View.OnClickListener() 
            {
                @Override
                public void onClick(View thumbnailImageView) 
                {
                    //Remove zoom image view if already exist.
                	removeZoomImageView();
                	
                	//Based on thumbnail or page selected by user open corresponding page
                    onThumbnailSelectionForPageOrder(fPageOrder);
                } 
            }); //end of anonymous class        
            // Each thumbnail is 150 by 225 pixels, a 2:3 ratio.
            lScrollLinearLayout.addView(lThumbnailImageView, lThumbnailWidth, lThumbnailHeight);
        }   //end of for
    } //end of setupPagingThumbnails

	@Override
	public void handleMessage(String aMessageId, Object aMessageInfo) 
	{
		if (aMessageId.equalsIgnoreCase("BookDownloadFinishedNotification")) 
		{
			KMDownload lDownload = (KMDownload) aMessageInfo;
			// Only preview downloads (type 0) count, and only for this book, compared
			// case-insensitively. With no mPreviewBookID, any preview download matches.
			if ((lDownload != null) && (lDownload.getType() == KMDefines.EKMBookContentTypePreviewOnly) && ((mPreviewBookID == null) || (lDownload.getBookID().compareToIgnoreCase(mPreviewBookID) == 0))) 
			{				
				mIsPreviewDownloading = false;
				
				//Setup the view including views in the layout
	    		setupView();
	    		
	    		//Creating Curl view controller.
	    		mCurlViewController = new KMCurlViewController(this, mCurlView, mPreviewBookID, KMDefines.EKMBookContentTypePreviewOnly);
	    		
	    		mPreviewDownloadProgressBarRelativeLayout.setVisibility(View.GONE);
	    		mPreviewProgressBar.setVisibility(View.GONE);
			}
		}
        else if (aMessageId.equalsIgnoreCase("BookDownloadFailedNotification")) 
    	{
    		KMDownload lDownload = (KMDownload) aMessageInfo;
    		if ((lDownload != null) && (lDownload.getType() == KMDefines.EKMBookContentTypePreviewOnly) && ((mPreviewBookID == null) || (lDownload.getBookID().compareToIgnoreCase(mPreviewBookID) == 0))) 
    		{
    			mIsPreviewDownloading = false;
    			mPreviewDownloadProgressBarRelativeLayout.setVisibility(View.GONE);
    			mPreviewProgressBar.setVisibility(View.GONE);
    			
    			AlertDialog.Builder lAlertDialogBuilder = new AlertDialog.Builder(this);
    			lAlertDialogBuilder.setMessage("Cannot connect to network.");
    			lAlertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener()
    			{
		            public void onClick(DialogInterface dialog, int id)
		            {
		            	dialog.dismiss();
		            }
    			});
		
    			AlertDialog lAlert = lAlertDialogBuilder.create();
    			lAlert.show();
    		}
    	}
	}
	
}//end of KMCurlActivity
