/*
 * Displays a book page by page in a zoomable image view with an overlay. It either opens content
 * already on the device or first downloads a preview and waits for download notifications.
 * onCreate picks the path from the intent extras. On the download path it shows a spinner,
 * registers this activity for the finished and failed notifications, and starts the download;
 * handleMessage then builds the view and controller once the matching preview arrives. Page,
 * viewport and page mode survive a configuration change through onRetainNonConfigurationInstance
 * and setupView, and outside preview mode a bottom thumbnail strip, toggled by the options menu,
 * jumps to a page.
 */
package com.privorix.km;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.pelmerel.km.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

public class KMPhoneCurlActivity extends Activity implements KMMessageHandler {

	RelativeLayout mBaseRelativeLayout;
	/**
	 * Created by setupView and null until a book is opened, which is why
	 * onRetainNonConfigurationInstance falls back to defaults.
	 */
	KMViewPortImageView mImageView;
	KMViewPortOverlayView mOverlayView;
	/**
	 * Loads pages into mImageView and also supplies the page image paths that
	 * setupPagingThumbnails enumerates.
	 */
	KMViewPortController mViewPortController;
	/**
	 * Set only when a preview download is started; handleMessage and onPause treat null as no
	 * pending download.
	 */
	String mPreviewBookID;
	ProgressBar mPreviewProgressBar;
	/**
	 * True once an intent asks for a preview download, even if its data is already present; it
	 * suppresses the paging strip and the options menu.
	 */
	boolean mIsInPreviewMode;
	/**
	 * Set when the finished notification for this preview arrives, which lets onPause drop the
	 * handlers from then on.
	 */
	boolean mIsPreviewDownloaded;
	/**
	 * Built only outside preview mode, so it stays null in preview mode.
	 */
	private RelativeLayout mPagingRelativeLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mBaseRelativeLayout = new RelativeLayout(this);
		setContentView(mBaseRelativeLayout);
		Intent lIntent = getIntent();
		Bundle lIntentBundle = lIntent.getExtras();
		if (lIntentBundle != null) {
			// The two extras are independent: a book ID to read opens the controller at once,
			// while a book ID to download switches to preview mode, and both use the same content
			// type.
			int lBookContentType = lIntentBundle
					.getInt("BookContentType");
			String lBookIDToBeRead = lIntentBundle
					.getString("BookIDToBeRead");
			// Open book in viewport controller
			if (lBookIDToBeRead != null && lBookIDToBeRead.length() > 0) {
				setupView();
				mViewPortController = new KMViewPortController(this, mImageView,
						lBookIDToBeRead, lBookContentType);
			}

			String lBookIDToBeDownloaded = lIntentBundle
					.getString(KMDefines.KMKeyBookIDToBeDownloaded);
			// Download a preview
			if (lBookIDToBeDownloaded != null
					&& lBookIDToBeDownloaded.length() > 0) {
				mIsInPreviewMode = true;
				// First check if book is already downloaded
				KMBookStoreManager lBookStoreManager = KMBookStoreManager
						.sharedManager();
				// Preview data already on the device is opened directly, with no download and no
				// handlers registered.
				if (lBookStoreManager.isBookDataAvailable(lBookIDToBeDownloaded, lBookContentType, getApplicationContext())) {
					setupView();
					mViewPortController = new KMViewPortController(this,
							mImageView, lBookIDToBeDownloaded, lBookContentType);
				} else { // Start downloading
					mPreviewBookID = lBookIDToBeDownloaded;
					// Show progress bar
					KMBook lBook = KMBookStoreManager.sharedManager()
							.getBookForBookId(lBookIDToBeDownloaded);
					// If the store has no book for this ID, only the empty base layout is shown.
					if (lBook != null) {
						RelativeLayout.LayoutParams lPreviewProgressBarLayoutParams = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.WRAP_CONTENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
						mPreviewProgressBar = new ProgressBar(this,
								null,
								android.R.attr.progressBarStyleLarge);
						lPreviewProgressBarLayoutParams
								.addRule(RelativeLayout.CENTER_IN_PARENT);
						mPreviewProgressBar
								.setLayoutParams(lPreviewProgressBarLayoutParams);
						mBaseRelativeLayout.addView(mPreviewProgressBar);
						KMMessageNotificationManager lMessageNotificationManager = KMMessageNotificationManager
								.sharedManager();
						// Handlers are registered before the download is started, so a finish or
						// failure that comes back quickly still reaches handleMessage.
						lMessageNotificationManager
								.addMessageHandler(
										"BookDownloadFinishedNotification",
										this);
						lMessageNotificationManager
								.addMessageHandler(
										"BookDownloadFailedNotification",
										this);
						KMBookDownloadManager.sharedManager().downloadBookPreview(lBook, this);
					}
				}
			}
		}

		// Relies on mViewPortController having been created above, since the strip enumerates its
		// pages; the strip starts hidden and the menu item reveals it.
		if (!mIsInPreviewMode) {
			setupPagingThumbnails();
			mPagingRelativeLayout.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onPause(){
		super.onPause();
		KMMessageNotificationManager lMessageNotificationManager = KMMessageNotificationManager
				.sharedManager();
		// While the preview is still downloading, its handlers stay, so its end is not missed
		// while this screen is paused. onDestroy removes them in any case.
		if (mPreviewBookID == null || mIsPreviewDownloaded) {
			lMessageNotificationManager.removeMessageHandler(
					"BookDownloadFinishedNotification", this);
			lMessageNotificationManager.removeMessageHandler(
					"BookDownloadFailedNotification", this);
		}
	}

	@Override
	public void onResume(){
		super.onResume();
		// Re-registers the preview handlers, pairing with onPause, which drops them only when no
		// preview download is pending.
		if(mIsInPreviewMode){
			KMMessageNotificationManager lMessageNotificationManager = KMMessageNotificationManager
					.sharedManager();
			lMessageNotificationManager.addMessageHandler("BookDownloadFinishedNotification", this);
			lMessageNotificationManager.addMessageHandler("BookDownloadFailedNotification", this);
		}
	}

	@Override
	public void onDestroy() {
		KMMessageNotificationManager lMessageNotificationManager = KMMessageNotificationManager
				.sharedManager();
		// Both handlers are removed whatever state onPause left them in, and then the controller
		// is released.
		lMessageNotificationManager.removeMessageHandler(
				"BookDownloadFinishedNotification", this);
		lMessageNotificationManager.removeMessageHandler(
				"BookDownloadFailedNotification", this);
		if (mViewPortController != null) {
			mViewPortController.onDestroy();
			mViewPortController = null;
		}
		super.onDestroy();
	}

	@Override
	public Object onRetainNonConfigurationInstance(){
		// Values are stored as strings and parsed back in setupView; for example, page 5, viewport
		// 2 and full-page mode give PageOrder=5, ViewPortOrder=2 and PageMode=1, and setupView
		// reads only those three keys.
		HashMap<String, String> lIndexMap = new HashMap<String, String>();
		int lPageOrder = 1;
		int lPageViewPortOrder = 1;
		int lIsFullPageMode = 0;
		if(mImageView != null){
			lPageOrder = mImageView.getPageOrder();
		    lPageViewPortOrder = mImageView.getViewPortOrder();
			lIsFullPageMode = (mImageView.getPageMode()?1:0);
		}
		lIndexMap.put("PageOrder", "" + lPageOrder);
		lIndexMap.put("ViewPortOrder", "" + lPageViewPortOrder);
		lIndexMap.put("PageMode", "" + lIsFullPageMode);
		lIndexMap.put("PreviewDownloaded", (mIsPreviewDownloaded ? "1" : "0"));
		return lIndexMap;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false in preview mode keeps the options menu from showing.
		boolean lRetVal = false;
		if(!mIsInPreviewMode){
			menu.add(0, KMDefines.EKMMenuItemPageIndex, 0, KMDefines.KMMenuItemTitlePageIndex).setIcon(R.drawable.page_index_button_normal);
			lRetVal = super.onCreateOptionsMenu(menu);
		}
		return lRetVal;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// While the strip is showing, pressing the menu key hides it and returns false, so the
		// menu does not open this time; the next press opens it.
		boolean lIsPagingHidden=(mPagingRelativeLayout.getVisibility()==View.GONE);
		if(!lIsPagingHidden){
			mPagingRelativeLayout.setVisibility(View.GONE);
		}
		return lIsPagingHidden;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case KMDefines.EKMMenuItemPageIndex:
			// The strip is revealed here and hidden again by a thumbnail tap or by the next menu
			// press.
			mPagingRelativeLayout.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void setupView(){
		int lPageOrder = 1;
		int lViewPortOrder = 1;
		int lIsFullPage = 0;
		// After a rotation, the map from onRetainNonConfigurationInstance restores the position;
		// otherwise the view starts at page 1, viewport 1, not in full-page mode.
		if(getLastNonConfigurationInstance() != null){
			HashMap<String, String> lIndexMap = (HashMap<String, String>)getLastNonConfigurationInstance();
			lPageOrder = Integer.parseInt(lIndexMap.get("PageOrder"));
			lViewPortOrder = Integer.parseInt(lIndexMap.get("ViewPortOrder"));
			lIsFullPage = Integer.parseInt(lIndexMap.get("PageMode"));
		}
		// Create Image View
		RelativeLayout.LayoutParams lImageViewLayoutPar = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		mImageView = new KMViewPortImageView(this);
		mImageView.setPageOrder(lPageOrder);
		mImageView.setViewPortOrder(lViewPortOrder);
		mImageView.setPageMode(lIsFullPage != 0);
		mImageView.setMaxZoom(3.5f);
		mImageView.setLayoutParams(lImageViewLayoutPar);
		mBaseRelativeLayout.addView(mImageView);
		// Create Overlay View
		DisplayMetrics metrics = new android.util.DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(
				metrics);
		RelativeLayout.LayoutParams lOverlaylViewLayoutPar = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		// Added after the image view, so it sits above it in the layout's drawing order; the image
		// view also keeps a reference to it.
		mOverlayView = new KMViewPortOverlayView(this);
		mOverlayView.setLayoutParams(lOverlaylViewLayoutPar);
		mOverlayView.setId(400);
		mBaseRelativeLayout.addView(mOverlayView);
		// Set Overlay View to Image view
		mImageView.setOverLayView(mOverlayView);
	}

	/**
	 * Thumbnail view that obtains its image through bitmapScaledToSize on every draw and stretches
	 * it to the view's bounds.
	 */
	private class ExtendedImageView extends ImageView {

		private String mFilePath;

		public void setImagePath(String vFilePath) {
			mFilePath = vFilePath;
		}

		public ExtendedImageView(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas) {

			super.onDraw(canvas);
			Log.d("READER", "onDraw Callled");
			if (mFilePath != null) {

				// The bitmap is decoded for each draw and recycled right after, so no bitmap is
				// held between frames.
				Bitmap lScaledBitmap = bitmapScaledToSize(new File(mFilePath),
						KMDefines.KKMPageThumbnailImageViewWidth, KMDefines.KKMPageThumbnailImageViewHeight);
				android.graphics.Rect lSrcRect = new android.graphics.Rect(0, 0,
						lScaledBitmap.getWidth(), lScaledBitmap.getHeight());
				android.graphics.Rect lDstRect = new android.graphics.Rect(0, 0,
						this.getWidth(), this.getHeight());

				canvas.drawBitmap(lScaledBitmap, lSrcRect, lDstRect, null);
				lScaledBitmap.recycle();

			}
		}
	}

	/**
	 * Called from a thumbnail click with a 1-based page number; it moves the controller to that
	 * page and closes the strip.
	 */
	public void onThumbnailSelectionForPageOrder(int pageOrder) {
		mViewPortController.setCurrentPage(pageOrder);
		mPagingRelativeLayout.setVisibility(View.GONE);
	}

	/**
	 * Prefers a cached thumbnail next to the page, found by replacing the path's last extension,
	 * so that /x/page3.png becomes /x/page3_T.ksg. If that file decodes, it is returned. Otherwise
	 * the original is sampled down, saved as a JPEG at quality 85 under the thumbnail path, and
	 * returned. An IOException returns whatever was decoded so far, possibly null.
	 */
	private Bitmap bitmapScaledToSize(File bitmapFile, int scaleWidth,
			int scaleHeight) {
		Bitmap lBitmap = null;
		String lThumbnailFilePath = bitmapFile.getAbsolutePath();
		int lastIndexOfDot = lThumbnailFilePath.lastIndexOf(".");
		if (lastIndexOfDot != -1) {
			lThumbnailFilePath = lThumbnailFilePath.substring(0, lastIndexOfDot);
		}
		lThumbnailFilePath += "_T" + "." + "ksg";

		try {

			File lFile = new File(lThumbnailFilePath);
			if (lFile.exists()) {
				FileInputStream lThumbFileInputStream = new FileInputStream(lThumbnailFilePath);
				BitmapFactory.Options lOptions = new BitmapFactory.Options();
				lOptions.inPurgeable = true;
				lBitmap = BitmapFactory.decodeStream(lThumbFileInputStream, null, lOptions);
				lThumbFileInputStream.close();
				if(lBitmap != null){
					return lBitmap;
				}
			}

			/*
			 * No usable thumbnail file yet: read the original's bounds to pick a sample size
			 */
			BitmapFactory.Options lOptions = new BitmapFactory.Options();
			// A bounds-only decode fills outWidth and outHeight without allocating pixels; the
			// stream is reopened below because this one has been consumed.
			lOptions.inJustDecodeBounds = true;
			lOptions.inPurgeable = true;
			lOptions.inScaled = true;
			FileInputStream lFileInputStream = new FileInputStream(bitmapFile);
			BitmapFactory.decodeStream(lFileInputStream, null, lOptions);
			lFileInputStream.close();

			int lOriginalHeight = lOptions.outHeight;
			int lOriginalWidth = lOptions.outWidth;
			int lScale = 1;

			// The sample size is the power of two nearest, in log terms, to the ratio of the
			// longest sides. For example, a 140 by 100 target against a 1120 by 800 image gives
			// 0.125, log base 0.5 is 3, so the size is 8; a ratio of 0.3 gives 1.74, which rounds
			// to 2, so the size is 4. Images within the target keep size 1.
			if (lOriginalHeight > scaleHeight || lOriginalWidth > scaleWidth) {
				double lMaximumScaleSide = Math.max(scaleWidth, scaleHeight);
				double lMaximumOriginalSide = Math.max(lOriginalHeight,
						lOriginalWidth);
				lScale = (int) Math.pow(
						2,
						(int) Math.round(Math.log(lMaximumScaleSide
								/ lMaximumOriginalSide)
								/ Math.log(0.5)));
			}
			BitmapFactory.Options lDecodeOptions = new BitmapFactory.Options();
			lDecodeOptions.inSampleSize = lScale;
			FileInputStream lDecodeInputStream = new FileInputStream(bitmapFile);
			lBitmap = BitmapFactory.decodeStream(lDecodeInputStream, null,
					lDecodeOptions);
			lDecodeInputStream.close();

			//Now let's save the bitmap in a file for faster loading in future..
			if (lBitmap != null) {
				// The sampled original is written as the thumbnail, so the next call takes the
				// fast path above.
				File file = new File(lThumbnailFilePath);
				OutputStream fOut = new FileOutputStream(file);

				lBitmap.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
				fOut.flush();
				fOut.close();
			}

		} catch (IOException e) {
		}
		return lBitmap;
	}

	/**
	 * Builds the strip as a bottom-aligned relative layout holding a horizontal scroll view with a
	 * single linear row of thumbnails.
	 */
	public void setupPagingThumbnails() {
		// Create RelativeLayout for Paging
		RelativeLayout.LayoutParams lParam = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mPagingRelativeLayout = new RelativeLayout(this);
		mPagingRelativeLayout.setLayoutParams(lParam);
		mBaseRelativeLayout.addView(mPagingRelativeLayout);
		// Add ScrollView to PagingRelativeLayout
		HorizontalScrollView lPagingScrollView = new ExtendedScrollView(this);

		lPagingScrollView.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.search_bar_background));
		mPagingRelativeLayout.addView(lPagingScrollView);
		// Add LinearLayout to ScrollView
		LinearLayout lScrollLinearLayout = new LinearLayout(this);

		int lThumbnailWidth = KMDefines.KKMPageThumbnailImageViewWidth;
		int lThumbnailHeight = KMDefines.KKMPageThumbnailImageViewHeight;

		// Pages are numbered from 1 until no image path is returned
		for (int i = 1;;) {
			String lPageImagePath = mViewPortController
					.pageImagePathForIndex(i);
			// A null path for page 1 leaves the row empty.
			if (lPageImagePath == null) {
				break;
			}
			KMThumbnailImageView lThumbnailImageView = new KMThumbnailImageView(this);
			lThumbnailImageView.setImagePath(lPageImagePath);
			LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lParams.setMargins(KMDefines.KKMPageThumbnailImageViewSideMargin, KMDefines.KKMPageThumbnailImageViewSideMargin, KMDefines.KKMPageThumbnailImageViewSideMargin, KMDefines.KKMPageThumbnailImageViewSideMargin);
			lThumbnailImageView.setLayoutParams(lParams);
			lThumbnailImageView.setId(i + KMDefines.KKMPageThumbnailImageViewTagIdOffset);// make sure id are unique
			// A final copy of i is needed because the click listener captures it while i keeps
			// changing.
			final int lPageOrder = i;
			lThumbnailImageView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					KMPhoneCurlActivity.this.onThumbnailSelectionForPageOrder(lPageOrder);
				}
			});
			lScrollLinearLayout.addView(lThumbnailImageView, lThumbnailWidth,
					lThumbnailHeight);
			i = i + 1;
		}
		lPagingScrollView.addView(lScrollLinearLayout);
	}

	/**
	 * Horizontal scroll view whose scroll callback only passes through to the superclass.
	 */
	private class ExtendedScrollView extends HorizontalScrollView {

		public ExtendedScrollView(Context context) {
			super(context);
		}

		@Override
		protected void onScrollChanged(int l, int t, int oldl, int oldt) {
			super.onScrollChanged(l, t, oldl, oldt);
		}

	}

	@Override
	public void handleMessage(String messageID, Object messageInfo) {
		// Message IDs are matched ignoring case, and only preview-type downloads count. A null
		// mPreviewBookID accepts any preview; otherwise the book ID must match, also ignoring
		// case.
		if (messageID.equalsIgnoreCase("BookDownloadFinishedNotification")) {
			KMDownload lDownload = (KMDownload) messageInfo;
			if (lDownload != null
					&& lDownload.getType() == KMDefines.EKMBookContentTypePreviewOnly) {
				if (mPreviewBookID == null
						|| lDownload.getBookID().compareToIgnoreCase(
								mPreviewBookID) == 0) {
					// Marking the preview as downloaded lets onPause remove the handlers from now
					// on.
					mIsPreviewDownloaded = true;
					//show book for book id
					mBaseRelativeLayout.removeView(mPreviewProgressBar);
					// The view is built only now, after the spinner is removed, and the controller
					// opens the downloaded ID as preview-only content.
					setupView();
					mViewPortController = new KMViewPortController(this,
							mImageView, lDownload.getBookID(),
									KMDefines.EKMBookContentTypePreviewOnly);
				}
			}
		} else if (messageID.equalsIgnoreCase("BookDownloadFailedNotification")) {
			KMDownload lDownload = (KMDownload) messageInfo;
			if (lDownload != null
					&& lDownload.getType() == KMDefines.EKMBookContentTypePreviewOnly) {
				if (mPreviewBookID == null
						|| lDownload.getBookID().compareToIgnoreCase(
								mPreviewBookID) == 0) {
					// On failure the spinner stays and an alert with only a dismiss button is
					// shown; nothing here retries the download.
					AlertDialog.Builder lBuilder = new AlertDialog.Builder(this);
					lBuilder.setMessage("Cannot connect to network.");
					lBuilder.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog
											.dismiss();
								}
							});
					AlertDialog lAlert = lBuilder.create();
					lAlert.show();
				}
			}
		}
	}
}
