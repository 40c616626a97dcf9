/*
 * Shows one page bitmap at a time and frames either the whole page or one rectangular viewport of
 * it, moving between viewports and pages on horizontal swipes. Bitmaps come from a BitmapProvider
 * and viewport rectangles from a ViewPortInfoProvider, and an overlay view set through
 * setOverLayView is drawn by pinch scaling and by every scene change. Each touch goes first to the
 * scale and double-tap detectors, then to the drag and swipe handling in the touch listener. A
 * page change loads the bitmap, resets the matrix and calls setToVisibleSceneRect, which applies
 * the scale at once and animates the translation by posting a runnable. While that animation runs,
 * mShouldAnimate is false and touches are dropped; pages and viewports are numbered from 1.
 */
package com.privorix.km;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

public class KMViewPortImageView extends ImageView {
	
	/**
	 * Source of page bitmaps; this view passes page numbers from 1 up to getBitmapCount() as the
	 * index.
	 */
	public interface BitmapProvider {
		public int getBitmapCount();		
		public Bitmap getBitmap(int index);
	}

	/**
	 * Page indexes passed here are the 1-based mPageOrder and viewport indexes run from 1 to the
	 * count; the touch-point query receives bitmap coordinates, and a null result is treated as a
	 * tap outside every viewport.
	 */
	public interface ViewPortInfoProvider {
		public int getViewPortCountsForPageIndex(int index);		
		public RectF getViewPortsRectForPageIndexAndViewPortIndex(int aPageIndex, int aViewPortIndex);
		public KMPageViewPortInfo getViewPortInfoForTouchPointsOnPage(PointF aTouchPoint, int aPageIndex);
	}
	
    /**
     * The single image matrix; gestures and scene changes post-concatenate onto it, and
     * resetScalingAndTranslatingfactors returns it to identity.
     */
    Matrix matrix = new Matrix();
    
	// Touch modes; CLICK is also the tap tolerance in pixels
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	static final int CLICK = 3;
	int mode = NONE;

	/**
	 * Screen sizes are the measured view, Bm sizes the current bitmap; mLastDelta is the
	 * translation reached so far by the animation, mNewDelta its target, and the translate factors
	 * the step per frame.
	 */
	float mScreenWidth, mScreenHeight, mBmWidth, mBmHeight , mLastDeltaX = 0, mLastDeltaY = 0, mNewDeltaX = 0, mNewDeltaY = 0 , mXTranslateFactor = 0, mYTranslateFactor = 0;

	// Remember some things for zooming
	PointF mLast = new PointF();
	PointF mStart = new PointF();
	/**
	 * Lower pinch limit, recomputed in onMeasure as the fit scale and lowered further when a
	 * viewport needs a smaller scale.
	 */
	float minScale = 1f;
	float maxScale = 3f;
	float[] mMatrixValues;
	/**
	 * Total scale currently applied by the matrix; setScales derives its relative factor from it.
	 */
	float mSaveScale = 1f;
	ScaleGestureDetector mScaleDetector;
	GestureDetector mTabGesture;
	private boolean mShouldAnimate = true;
	private boolean mIsFullPageView = false;
	Context context;
	/**
	 * While true, one-finger moves pan the zoomed page and a lifted finger never swipes.
	 */
	private boolean mIsPinchZoom = false;
	private int mPageOrder = 1;
	private int mPageViewPortOrder = 1;
	private ViewPortInfoProvider mViewPortInfoProvider;
	KMViewPortOverlayView mOverlayView;
	private BitmapProvider mBitmapProvider;


	public KMViewPortImageView(Context context) {
		super(context);
		super.setClickable(true);
		this.context = context;
		mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		mTabGesture = new GestureDetector(context, new GestureListener());
		// setScale replaces the whole matrix, so the translate before it is discarded and the
		// result is identity.
		matrix.setTranslate(1f, 1f);
		matrix.setScale(1f,1f);
		mMatrixValues = new float[9];
		setImageMatrix(matrix);
		setScaleType(ScaleType.MATRIX);
		setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				// The detectors see every event before the early returns below, so pinches and
				// double taps are caught even when this listener bails out.
				mScaleDetector.onTouchEvent(event);
				mTabGesture.onTouchEvent(event);

				// Scale that fits the whole bitmap in the view, e.g. a 1080x1920 view and a
				// 2160x3000 page give min(0.5, 0.64) = 0.5.
				float lFitScale = Math.min((mScreenWidth / mBmWidth), (mScreenHeight / mBmHeight));	

				PointF curr = new PointF(event.getX(), event.getY());

				// A second finger outside pinch mode re-anchors start and last points, so the
				// swipe distance is measured from here.
				if (event.getPointerCount() > 1 && !mIsPinchZoom) {
					mLast.set(event.getX(), event.getY());
					mStart.set(mLast);
					return false;
				}

				if(!mShouldAnimate) return false;	

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mLast.set(event.getX(), event.getY());
					mStart.set(mLast);
					mode = DRAG;
					break;

				case MotionEvent.ACTION_MOVE:

					float deltaX = curr.x - mLast.x;
					float deltaY = curr.y - mLast.y;
					
					
					// Outside pinch mode a move only updates mLast, which ACTION_UP uses as the
					// swipe end.
					if(mIsPinchZoom)
					{
						matrix.postTranslate(deltaX, deltaY);
						setImageMatrix(matrix);

						matrix.getValues(mMatrixValues);
						float x = mMatrixValues[Matrix.MTRANS_X];
						float y = mMatrixValues[Matrix.MTRANS_Y];	

						// Zoomed past fit: after panning, pull any edge that has left the view's
						// border back to it.
						if(mSaveScale > lFitScale)
						{
							boolean lShouldXTranslate = false;	
							boolean lShouldYTranslate = false;

							// A positive x means the page's left edge is inside the view; a page
							// wider than the view is snapped to x = 0, a narrower one centred,
							// e.g. view 1000, page 800, x = 50 gives deltaX = -50 + 100 = 50, so x
							// becomes 100.
							if(x > 0)
							{
								if(mBmWidth * mSaveScale > mScreenWidth)
								{
									deltaX = -x;
								}
								else
								{
									deltaX = -x + (mScreenWidth - (mBmWidth * mSaveScale))/2;
								}

								lShouldXTranslate = true;
							}
							else if(Math.abs(x - mScreenWidth) > mBmWidth * mSaveScale)
							{
								deltaX = Math.abs(x - mScreenWidth) - (mBmWidth * mSaveScale);
								lShouldXTranslate = true;
								Log.d("MSG", "deltaX is deltaX = " + deltaX);
							}

							// Same rule for the top edge and page height.
							if(y > 0)
							{
								if(mBmHeight * mSaveScale > mScreenHeight)
								{
									deltaY = -y;
								}
								else
								{
									deltaY = -y + (mScreenHeight - (mBmHeight * mSaveScale))/2;
								}
								lShouldYTranslate = true;
							}
							else if(Math.abs(y - mScreenHeight) > mBmHeight * mSaveScale)
							{
								deltaY = Math.abs(y - mScreenHeight) - (mBmHeight * mSaveScale);
								lShouldYTranslate = true;
								Log.d("MSG", "deltaY is deltaY = " + deltaY);
							}

							if(lShouldXTranslate){
								matrix.postTranslate(deltaX, 0);
								setImageMatrix(matrix);
							}
							if(lShouldYTranslate){
								matrix.postTranslate(0, deltaY);
								setImageMatrix(matrix);
							}
						}
						else
						{
							// At or below fit scale the matrix is rebuilt from identity: scaled to
							// the fit value, then shifted by half of the space left over.
							deltaX = (mScreenWidth - (mBmWidth * mSaveScale))/2;
							deltaY = (mScreenHeight - (mBmHeight * mSaveScale))/2;

							matrix.reset();
							mSaveScale = lFitScale;

							matrix.postScale(mSaveScale , mSaveScale);
							matrix.postTranslate(deltaX, deltaY);
							setImageMatrix(matrix);
						}
					}

					// Tracked on every move; the swipe decision at ACTION_UP uses mStart.x minus
					// this point's x.
					mLast.set(curr.x, curr.y);
					break;

				case MotionEvent.ACTION_UP:
					
					// Lifting the finger after a pinch never changes pages; once the scale is back
					// at or under fit, pinch mode ends so the next gesture swipes again.
					if(mIsPinchZoom)
					{
						if(mSaveScale <= lFitScale)
						{
							mIsPinchZoom = false;
						}
						return false;
					}
					
					if(!mShouldAnimate)
					{
						return false;
					}

					// Only horizontal travel counts. Positive means the finger moved left, which
					// goes forward. Travel under 20 pixels is ignored, after a tap is clicked.
					float lDisplacement = mStart.x - mLast.x;

					// The tap test compares the lifted position with the down position on both
					// axes.
					int xDiff = (int) Math.abs(curr.x - mStart.x);
					int yDiff = (int) Math.abs(curr.y - mStart.y);
					if (xDiff < CLICK && yDiff < CLICK)
						performClick();

					// e.g. down at x = 500 and last move at x = 420 gives 80, a forward move; 15
					// either way does nothing.
					if(Math.abs(lDisplacement) < 20) return false;

					// In full-page mode a swipe moves a whole page directly.
					if(mIsFullPageView)
					{
						Boolean lDidMove = false;

						if(!lDidMove)
						{
							lDidMove = lDisplacement > 0 ? changeToNextPage() : changeToPreviousPage();
						}
						return true;
					}
					else
					{
						// Viewport mode steps the order first and checks range afterwards, e.g. on
						// a page with 3 viewports, a forward swipe at viewport 3 gives 4, so the
						// next page is loaded, which restarts at viewport 1.
						mPageViewPortOrder = lDisplacement > 0 ? ++mPageViewPortOrder : --mPageViewPortOrder;

						Log.d("MSG", "this is mPageOrder " + mPageOrder);
						Log.d("MSG", "this is mPageViewPortOrder " + mPageViewPortOrder);

						boolean lDidMove = false;

						if(mPageViewPortOrder >= 1 && mPageViewPortOrder <= mViewPortInfoProvider.getViewPortCountsForPageIndex(mPageOrder))
						{
							changeTheScene();
						}
						else
						{
							lDidMove = false;
							// Order 0 loads the previous page at its last viewport; on page 1,
							// changeToPreviousPage puts the order back to 1.
							if(mPageViewPortOrder < 1)
							{
								lDidMove = changeToPreviousPage();
							}
							else if (mPageViewPortOrder > mViewPortInfoProvider.getViewPortCountsForPageIndex(mPageOrder))
							{
								lDidMove = changeToNextPage();
							}
						}
					}
					break;

				case MotionEvent.ACTION_POINTER_UP:
					mode = NONE;
					break;
				}		

				return true;
			}

		});
	}

 	/**
 	 * Frames the current page and viewport; a null rectangle leaves the view unchanged.
 	 */
 	public void changeTheScene()
	{
		RectF lVisisbleRect = mViewPortInfoProvider.getViewPortsRectForPageIndexAndViewPortIndex(mPageOrder, mPageViewPortOrder);
		if(lVisisbleRect != null)
		{
			setToVisibleSceneRect(lVisisbleRect);
		}
		Log.d("MSG", "this is mPageOrder " + mPageOrder);
		Log.d("MSG", "this is mPageViewPortOrder " + mPageViewPortOrder);
	}

	/**
	 * Moves to the previous page at its last viewport, returning true only when the page changed.
	 */
	public boolean changeToPreviousPage()
	{

		Bitmap tempBitmap = null;

		boolean isSuccess = true;

		// On the first page the bitmap and its first viewport are kept, and false is returned.
		if(mPageOrder <= 1)
		{
			mPageOrder =  1;
			mPageViewPortOrder = 1;
				
			isSuccess = false;
		}
		else
		{
			mPageOrder = (mPageOrder >  1 ? mPageOrder - 1 : 1);

			// Landing on the last viewport lets backward swiping continue from the end of the
			// previous page.
			mPageViewPortOrder = mViewPortInfoProvider.getViewPortCountsForPageIndex(mPageOrder);

			// Reset before framing so setToVisibleSceneRect starts from identity and scale 1,
			// which setScales relies on.
			resetScalingAndTranslatingfactors();
			tempBitmap = mBitmapProvider.getBitmap(mPageOrder);
			setImageBitmap(tempBitmap);
			
			if(mIsFullPageView)
			{
				// Full page in bitmap pixels, using the size that setImageBitmap just recorded.
				RectF lfullScreenRect = new RectF(0, 0, mBmWidth, mBmHeight);
				setToVisibleSceneRect(lfullScreenRect);
			}
			else{
				setToVisibleSceneRect(mViewPortInfoProvider.getViewPortsRectForPageIndexAndViewPortIndex(mPageOrder, mPageViewPortOrder));				
			}

			setImageMatrix(matrix);
		}

		return isSuccess;
	}



	/**
	 * Moves to the next page at viewport 1; on the last page it keeps the last page and its last
	 * viewport, shows a dialog and returns false.
	 */
	public boolean changeToNextPage()
	{
		Bitmap tempBitmap = null;
		boolean isSuccess = false;

		if(mPageOrder >= mBitmapProvider.getBitmapCount())
		{
			mPageOrder = mBitmapProvider.getBitmapCount();

			mPageViewPortOrder = mViewPortInfoProvider.getViewPortCountsForPageIndex(mPageOrder);

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage("There is no further page...")
			.setCancelable(false)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) 
				{
					dialog.dismiss();
				}
			});

			builder.show();
		}
		else
		{
			mPageOrder = (mPageOrder >=  mBitmapProvider.getBitmapCount() ? mBitmapProvider.getBitmapCount() : mPageOrder + 1);
			mPageViewPortOrder = 1;

			isSuccess = true;
			resetScalingAndTranslatingfactors();
			tempBitmap = mBitmapProvider.getBitmap(mPageOrder);
			setImageBitmap(tempBitmap);

			if(mIsFullPageView)
			{
				RectF lfullScreenRect = new RectF(0, 0, mBmWidth, mBmHeight);
				setToVisibleSceneRect(lfullScreenRect);
			}
			else{
				setToVisibleSceneRect(mViewPortInfoProvider.getViewPortsRectForPageIndexAndViewPortIndex(mPageOrder, mPageViewPortOrder));				
			}

			setImageMatrix(matrix);
		}

		return isSuccess;
	}

	/**
	 * Records the bitmap size, which the fit scale and full-page rectangle depend on; a null
	 * bitmap throws here.
	 */
	public void setImageBitmap (Bitmap bm)
	{
		super.setImageBitmap(bm);

		mBmWidth = bm.getWidth();

		mBmHeight = bm.getHeight();
	}

	/**
	 * A null overlay is ignored and the previous one kept.
	 */
	public void setOverLayView(KMViewPortOverlayView aOverlayView)
	{
		if(aOverlayView != null)
		{
			mOverlayView = aOverlayView;
		}
	}
	

	public void setMaxZoom(float x) {
		maxScale = x;
	}

	/**
	 * These setters only store state; the scene is reframed on the next measure or navigation.
	 */
	public void setPageOrder(int aPageOrder)
	{
		mPageOrder = aPageOrder;
	}

	public void setViewPortOrder(int aPageViewPortOrder)
	{
		mPageViewPortOrder = aPageViewPortOrder;
	}

	public void setPageMode(boolean aIsFullPageMode)
	{
		mIsFullPageView = aIsFullPageMode;
	}

	public int getPageOrder(){
		return mPageOrder;

	}

	public int getViewPortOrder() {
		return mPageViewPortOrder;
	}

	public boolean getPageMode(){
		return mIsFullPageView;
	}


	/**
	 * Each measure pass resets the matrix and reframes the current scene from scratch, so a layout
	 * change returns to the framed viewport or full page.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		resetScalingAndTranslatingfactors();

		mScreenWidth = MeasureSpec.getSize(widthMeasureSpec);
		mScreenHeight = MeasureSpec.getSize(heightMeasureSpec);

		float scaleX = mScreenWidth / mBmWidth;
		float scaleY = mScreenHeight / mBmHeight;

		matrix.postScale(1, 1);
		setImageMatrix(matrix);
		
		// e.g. a 1080x1920 view and a 2160x3000 page give 0.5.
		minScale = Math.min(scaleX, scaleY);
		
		// Framing happens only once the viewport provider is set and the order is not past the
		// page's viewport count.
		if(mViewPortInfoProvider != null && mPageViewPortOrder <= mViewPortInfoProvider.getViewPortCountsForPageIndex(mPageOrder))
		{
			if(!mIsFullPageView)
			{
				setToVisibleSceneRect(mViewPortInfoProvider.getViewPortsRectForPageIndexAndViewPortIndex(mPageOrder, mPageViewPortOrder));
			}	
			else
			{
				setToVisibleSceneRect(new RectF(0, 0, mBmWidth, mBmHeight));
			}
		}
	}

	private class ScaleListener extends
	ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			mode = ZOOM;
			mIsPinchZoom = true;
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			float lScalefactor = detector.getScaleFactor();

			float lSx = detector.getFocusX();

			float lSy = detector.getFocusY();

			mIsPinchZoom = true;

			// Pinching switches to full-page mode, so after the pinch ends a swipe changes whole
			// pages.
			mIsFullPageView = true;

			// The factor is recomputed so the matrix lands exactly on the limit, e.g. scale 2.8
			// times 1.2 is 3.36, clamped to 3 with factor 3 / 2.8 ≈ 1.07.
			float origScale = mSaveScale;
			mSaveScale *= lScalefactor;
			if (mSaveScale > maxScale) {
				mSaveScale = maxScale;
				lScalefactor = maxScale / origScale;

			} else if (mSaveScale < minScale) {
				mSaveScale = minScale;
				lScalefactor = minScale / origScale;
				// Shrinking to the lower limit ends pinch mode.
				mIsPinchZoom = false;
			}

			//showing the overlay view
			mOverlayView.setVisibleRectWithTranslateOffset(new RectF(0, 0, mScreenWidth, mScreenHeight), 0, 0);	

		      // A new fade-in starts on every scale callback, so the overlay restarts from
		      // transparent during a pinch.
		      AlphaAnimation fadeIn = new AlphaAnimation(0f, 1.0f);
		      fadeIn.setDuration(500);
		      fadeIn.setFillAfter(true);
		      mOverlayView.startAnimation(fadeIn);
		      
			// Scaling around the focus point keeps the spot between the fingers still.
			matrix.postScale(lScalefactor, lScalefactor, lSx, lSy);
			setImageMatrix(matrix);

			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			mode = ZOOM;
		}
	}

	private class GestureListener extends
	GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true for down is needed for the detector to go on and report double taps.
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			boolean lRetVal = false;

			final float x = e.getX();

			final float y = e.getY();

			if(mIsPinchZoom || !mShouldAnimate){ return lRetVal; }

			// A double tap in viewport mode shows the full page; in full-page mode it frames the
			// viewport under the tap.
			if(!mIsFullPageView)
			{
				mIsFullPageView = true;

				resetScalingAndTranslatingfactors();

				RectF lfullScreenRect = new RectF(0, 0, mBmWidth, mBmHeight);
				setToVisibleSceneRect(lfullScreenRect);
			}
			else
			{
				// Map the point in this view onto the page bitmap, undoing the fit scale and centring
				float[] lPoint = {x, y};
				Matrix lInverse = new Matrix();
				matrix.invert(lInverse);
				lInverse.mapPoints(lPoint);
				PointF lTouchPoint = new PointF(lPoint[0], lPoint[1]);

				KMPageViewPortInfo lViewPortInfo = mViewPortInfoProvider.getViewPortInfoForTouchPointsOnPage(lTouchPoint, mPageOrder);

				// Tapping outside every viewport leaves the view in full-page mode.
				if(lViewPortInfo == null)
				{
					return lRetVal;
				}

				mIsFullPageView = false;

				resetScalingAndTranslatingfactors();

				mPageViewPortOrder = lViewPortInfo.getViewPortOrder();

				setToVisibleSceneRect(lViewPortInfo.getViewPortRect());
			}


			Log.d("Double Tap", "Tapped at: (" + x + "," + y + ")");
			lRetVal = true;
			return lRetVal;
		}
	}

	/**
	 * Returns the matrix to identity at scale 1 and clears all animation offsets and steps.
	 */
	public void resetScalingAndTranslatingfactors()
	{
		mLastDeltaX = 0;
		mLastDeltaY = 0;
		mXTranslateFactor = 0;
		mYTranslateFactor = 0;
		mNewDeltaX = 0;
		mNewDeltaY = 0;
		mSaveScale = 1;
		matrix.reset();

	}

	/**
	 * Scales a rectangle's coordinates by the one factor that fits it in the view, e.g.
	 * (100,200,500,500) in a 1000x900 view: min(2.5, 3) = 2.5 gives (250,500,1250,1250).
	 */
	public RectF visibleRectAfterScalingIfRequired(RectF aVisibleRect)
	{
		RectF visibleRect = new RectF(aVisibleRect);

		float wScale = widthScale(visibleRect);
		float hScale = heightScale(visibleRect);
		float scaleFactor = Math.min(wScale, hScale);
		wScale = scaleFactor;
		hScale = scaleFactor;
		visibleRect.left = visibleRect.left * wScale;
		visibleRect.right = visibleRect.right * wScale;
		visibleRect.bottom = visibleRect.bottom * hScale;
		visibleRect.top = visibleRect.top * hScale;
		
		return visibleRect;
	}

	public float widthScale(RectF aVisibleRect) {
		float visibleWidth = aVisibleRect.right - aVisibleRect.left;
		return mScreenWidth / visibleWidth;
	}

	public float heightScale(RectF aVisibleRect) {
		float visibleheight = aVisibleRect.bottom - aVisibleRect.top;
		return mScreenHeight / visibleheight;
	}

	/**
	 * Every sign branch works out to deltaX minus mLastDeltaX, the distance still to travel; equal
	 * values give 0.
	 */
	public void setXTranslatingFactorForDeltaX(float deltaX)
	{
		float deffX = 0;

		if(deltaX <= 0 && mLastDeltaX <=0 )
		{
			//calculate with -ive values
			if(deltaX > mLastDeltaX)
			{
				deffX = Math.abs(Math.abs(deltaX) - Math.abs(mLastDeltaX));
			}
			else if (deltaX < mLastDeltaX)
			{
				deffX = -Math.abs(Math.abs(deltaX) - Math.abs(mLastDeltaX));
			}

		}
		else if(deltaX >= 0 && mLastDeltaX >= 0 )
		{
			//calculate with +ive values
			if(deltaX > mLastDeltaX)
			{
				deffX = Math.abs(Math.abs(deltaX) - Math.abs(mLastDeltaX));
			}
			else if (deltaX < mLastDeltaX)
			{
				deffX = -Math.abs(Math.abs(deltaX) - Math.abs(mLastDeltaX));
			}
		}
		else if(deltaX >= 0 && mLastDeltaX <= 0 )
		{
			// calculate with absoluteValues
			deffX = Math.abs(Math.abs(deltaX) + Math.abs(mLastDeltaX));

		}
		else if(deltaX <= 0 && mLastDeltaX >= 0)
		{
			// calculate with absolute value
			deffX = -Math.abs(Math.abs(deltaX) + Math.abs(mLastDeltaX));

		}

		if(mIsFullPageView)
		{
			mXTranslateFactor = deffX;
		}
		else
		{
			// Viewport mode spreads the move over about 15 frames, e.g. 300 pixels gives 20 per
			// frame; full-page mode jumps in one frame.
			mXTranslateFactor = deffX/15.f;
		}


		// Steps are at least 0.1 in size, so a short non-zero distance still ends.
		if(mXTranslateFactor > 0 && mXTranslateFactor < 0.1)
		{
			mXTranslateFactor = 0.1f;
		}
		else if((mXTranslateFactor < 0 && Math.abs(mXTranslateFactor) < 0.1))
		{
			mXTranslateFactor = -0.1f;
		}
	}

	/**
	 * Same step calculation as the horizontal one, for the vertical offset.
	 */
	public void setYTranslatingFactorForDeltaY(float deltaY)
	{
		float deffY = 0;

		if(deltaY <= 0 && mLastDeltaY <= 0)
		{
			//calculate with -ive values
			if(deltaY > mLastDeltaY)
			{
				deffY = Math.abs(Math.abs(deltaY) - Math.abs(mLastDeltaY));
			}
			else if (deltaY < mLastDeltaY)
			{
				deffY = -Math.abs(Math.abs(deltaY) - Math.abs(mLastDeltaY));
			}

		}
		else if(deltaY >= 0 && mLastDeltaY >= 0)
		{
			//calculate with +ive values
			if(deltaY > mLastDeltaY)
			{
				deffY = Math.abs(Math.abs(deltaY) - Math.abs(mLastDeltaY));
			}
			else if (deltaY < mLastDeltaY)
			{
				deffY = -Math.abs(Math.abs(deltaY) - Math.abs(mLastDeltaY));
			}
		}
		else if(deltaY >= 0 && mLastDeltaY <= 0)
		{
			// calculate with absoluteValues
			deffY = Math.abs(Math.abs(deltaY) + Math.abs(mLastDeltaY));

		}
		else if(deltaY <= 0 && mLastDeltaY >= 0)
		{
			// calculate with absolute value
			deffY = -Math.abs(Math.abs(deltaY) + Math.abs(mLastDeltaY));

		}

		if(mIsFullPageView)
		{
			mYTranslateFactor = deffY;
		}
		else
		{
			mYTranslateFactor = deffY/15.f;
		}

		if(mYTranslateFactor > 0 && mYTranslateFactor < 0.1)
		{
			mYTranslateFactor = 0.1f;
		}
		else if((mYTranslateFactor < 0 && Math.abs(mYTranslateFactor) < 0.1))
		{
			mYTranslateFactor = -0.1f;
		}
	}

	/**
	 * Both branches reduce to newScale / mSaveScale, e.g. from 1 to 0.5 gives 0.5; the scale is
	 * about the origin, so any existing translation is scaled too.
	 */
	public void setScales(float newScale){
		float lScalefactor;
		if(newScale > mSaveScale)
		{
			lScalefactor  = 1 + ((newScale - mSaveScale)/mSaveScale); 
		}
		else 
		{
			lScalefactor  = 1 - ((mSaveScale-newScale)/mSaveScale);
		}
		
		matrix.postScale(lScalefactor, lScalefactor);
	}

	public void setToVisibleSceneRect(RectF aVisibleRect) {
		// A view port without a rectangle in the metadata frames nothing.
		if(aVisibleRect == null) return;

		// Touches are dropped until the posted runnable reaches its target.
		mShouldAnimate = false;

		float wScale = widthScale(aVisibleRect);
		float hScale = heightScale(aVisibleRect);

		float newScaleFactor = Math.min(wScale, hScale);

		// The target rectangle in view pixels once scaled.
		RectF visibleRect = new RectF(visibleRectAfterScalingIfRequired(aVisibleRect));

		float deltaX=0, deltaY=0;
		// Centres the scaled rectangle, e.g. (250,500,1250,1250) in 1000x900 gives deltaX = -250
		// and deltaY = -425, placing it at 0 to 1000 and 75 to 825.
		deltaX = (mScreenWidth - (visibleRect.left + visibleRect.right))/2;
		deltaY = (mScreenHeight - (visibleRect.top + visibleRect.bottom))/2;

		// setOverLayView has to have been called before any framing, since the overlay is used
		// unchecked here.
		mOverlayView.setVisibleRectWithTranslateOffset(visibleRect, deltaX, deltaY);


		if(newScaleFactor < minScale)
		{
			minScale = newScaleFactor;
		}

		// The scale is applied at once; only the translation is animated.
		setScales(newScaleFactor);

		matrix.getValues(mMatrixValues);

		mLastDeltaX = mMatrixValues[Matrix.MTRANS_X];

		mLastDeltaY = mMatrixValues[Matrix.MTRANS_Y];

		setXTranslatingFactorForDeltaX(deltaX);

		setYTranslatingFactorForDeltaY(deltaY);

		// Updated after setScales, which needs the old value to compute its relative factor.
		mSaveScale = newScaleFactor;

		mNewDeltaX = deltaX;

		mNewDeltaY = deltaY;

		// Animate the translation step by step until the target offset is reached
		post(new Runnable() {

			@Override
			public void run() {

				// Each frame moves one step, then snaps to the target when the step has carried
				// past it, so exact equality ends the loop.
				if(mLastDeltaX == mNewDeltaX)
				{
					//do nothing
				}
				else
				{
					mLastDeltaX = mLastDeltaX + mXTranslateFactor;

					matrix.postTranslate(mXTranslateFactor, 0);
					setImageMatrix(matrix);

					if(!(Math.abs(mXTranslateFactor) > 0))
					{
						Log.e("READER", "this should not be happening");
					}


					if(mXTranslateFactor < 0)
					{
						if(mLastDeltaX < mNewDeltaX)
						{
							float def = Math.abs(mNewDeltaX - mLastDeltaX);
							matrix.postTranslate(def, 0);
							setImageMatrix(matrix);
							mLastDeltaX = mNewDeltaX ;	
						}
					}
					else if (mXTranslateFactor > 0)
					{
						if(mLastDeltaX > mNewDeltaX)
						{
							float def = Math.abs(mLastDeltaX - mNewDeltaX);
							matrix.postTranslate(-def, 0);
							setImageMatrix(matrix);
							mLastDeltaX = mNewDeltaX;	
						}
					}
				}

				if(mLastDeltaY == mNewDeltaY)
				{
					//do nothing
				}
				else
				{
					mLastDeltaY = mLastDeltaY + mYTranslateFactor;

					matrix.postTranslate(0, mYTranslateFactor);
					setImageMatrix(matrix);

					if(!(Math.abs(mYTranslateFactor) > 0))
					{
						Log.e("READER", "this should not be happening");
					}


					if(mYTranslateFactor < 0)
					{
						if(mLastDeltaY < mNewDeltaY)
						{
							float def = Math.abs(mNewDeltaY - mLastDeltaY);
							matrix.postTranslate(0, def);
							setImageMatrix(matrix);
							mLastDeltaY = mNewDeltaY ;	
						}
					}
					else if (mYTranslateFactor > 0)
					{
						if(mLastDeltaY > mNewDeltaY)
						{
							float def = Math.abs(mLastDeltaY - mNewDeltaY);
							matrix.postTranslate(0, -def);
							setImageMatrix(matrix);

							mLastDeltaY = mNewDeltaY;	
						}
					}
				}


				// Reposts itself while either axis is short of its target; if posting fails,
				// touches are re-enabled.
				if(mLastDeltaY != mNewDeltaY && Math.abs(mYTranslateFactor) > 0 
						|| mLastDeltaX != mNewDeltaX && Math.abs(mXTranslateFactor) > 0)
				{

					if(!post(this))
					{
						mShouldAnimate = true;
					}
				}
				else
				{
					removeCallbacks(this);
					mShouldAnimate = true;
				}
			}
		});
	}

	/**
	 * Loads the current page's bitmap when the page number is within the count; the provider
	 * cannot be null here.
	 */
	public void setBitmapProvider(BitmapProvider bitmapProvider){
		mBitmapProvider = bitmapProvider;
		
		if(mPageOrder <= mBitmapProvider.getBitmapCount())
			setImageBitmap(mBitmapProvider.getBitmap(mPageOrder));
	}
	
	/**
	 * Needed before framing or viewport swipes; onMeasure skips framing while it is null.
	 */
	public void setViewPortInfoProvider(ViewPortInfoProvider viewPortInfoProvider){
		mViewPortInfoProvider = viewPortInfoProvider;
	}
}
