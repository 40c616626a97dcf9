/*
 * Draws one or two page bitmaps from a BitmapProvider and turns pages on a horizontal drag, with
 * no curl animation. Each page is scaled to fit its share of the margin-inset area and centred in
 * it. Every setter calls invalidate, so onDraw rebuilds the whole layout from the index, view mode
 * and margins on each pass. onTouch steps the index by the view mode, so in two-page mode a drag
 * moves by a whole spread. onTouch runs only once the view is passed to setOnTouchListener, which
 * the constructor does not do.
 */
package com.privorix.km;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The page-curl reader's view, without the curl animation: it shows the provider's page for the
 * current index (and the next one beside it in two-page mode), fitted inside the margins, and a
 * horizontal drag turns to the next or previous page.
 */
public class KMCurlView extends View implements View.OnTouchListener {

	/**
	 * onDraw asks for each page at the pixel size of the slot it will fill, and getBitmapCount
	 * bounds both the index clamp and the drawing loop.
	 */
	public interface BitmapProvider {
		Bitmap getBitmap(int width, int height, int index);

		int getBitmapCount();
	}

	/**
	 * Told the view's new width and height on every size change.
	 */
	public interface SizeChangedObserver {
		void onSizeChanged(int width, int height);
	}

	/** A drag shorter than this, in pixels, turns no page. */
	private static final float KMMinimumDragDistance = 20;

	private BitmapProvider mBitmapProvider;
	private SizeChangedObserver mSizeChangedObserver;
	private int mCurrentIndex;
	/**
	 * Both the number of pages shown side by side and the number of pages one drag turns; it
	 * starts at 1.
	 */
	private int mViewMode = 1;
	/**
	 * Holds fractions, not pixels: onDraw multiplies left and right by the width, and top and
	 * bottom by the height.
	 */
	private RectF mMargins = new RectF();
	/**
	 * Set on ACTION_DOWN and cleared on ACTION_UP or by cancleCurrentCurl; an ACTION_UP that finds
	 * it false turns no page.
	 */
	private boolean mIsDragging;
	private float mDragStartX;

	public KMCurlView(Context context) {
		this(context, null);
	}

	public KMCurlView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Drawn in software, so a page bitmap the provider recycles later is never drawn again.
		setLayerType(LAYER_TYPE_SOFTWARE, null);
	}

	public void setBitmapProvider(BitmapProvider bitmapProvider) {
		mBitmapProvider = bitmapProvider;
		invalidate();
	}

	public void setSizeChangedObserver(SizeChangedObserver observer) {
		mSizeChangedObserver = observer;
		// Reports the current size at once when layout has already happened, because onSizeChanged
		// does not fire again until the size changes.
		if (getWidth() > 0 && getHeight() > 0) {
			observer.onSizeChanged(getWidth(), getHeight());
		}
	}

	public void setCurrentIndex(int index) {
		// With no provider the last index is 0, so every index clamps to 0. With 5 pages, 7 gives
		// min(7, 4) = 4 and -2 gives 0. With an empty provider the last index is -1, and max still
		// yields 0.
		int lLastIndex = (mBitmapProvider == null) ? 0 : mBitmapProvider.getBitmapCount() - 1;
		mCurrentIndex = Math.max(0, Math.min(index, lLastIndex));
		invalidate();
	}

	public int getCurrentIndex() {
		return mCurrentIndex;
	}

	/** 1 shows one page, 2 shows two pages side by side. */
	public void setViewMode(int viewMode) {
		mViewMode = viewMode;
		invalidate();
	}

	/** Margins are fractions of the view's width and height. */
	public void setMargins(float left, float top, float right, float bottom) {
		mMargins.set(left, top, right, bottom);
		invalidate();
	}

	public void onPause() {
		// Without this, a drag cut short by a pause could still turn a page on the next ACTION_UP.
		cancleCurrentCurl();
	}

	public void onResume() {
		invalidate();
	}

	/** Drops the drag under way, so it turns no page. */
	public void cancleCurrentCurl() {
		mIsDragging = false;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mIsDragging = true;
			mDragStartX = event.getX();
			break;
		case MotionEvent.ACTION_UP:
			// A negative distance is a leftward drag, which moves forward by mViewMode pages; a
			// rightward drag moves back. In two-page mode at index 2, a drag from x 300 to 250
			// gives -50, which passes the 20-pixel minimum, so the index becomes 4 before
			// clamping.
			float lDistance = event.getX() - mDragStartX;
			if (mIsDragging && Math.abs(lDistance) >= KMMinimumDragDistance) {
				setCurrentIndex(mCurrentIndex + (lDistance < 0 ? mViewMode : -mViewMode));
			}
			mIsDragging = false;
			break;
		}
		// Returning true consumes ACTION_DOWN, so the rest of the gesture, including the
		// ACTION_UP, is delivered here.
		return true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mSizeChangedObserver != null) {
			mSizeChangedObserver.onSizeChanged(w, h);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Nothing is drawn before a provider is set or before layout has given the view a size.
		if (mBitmapProvider == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		// A 1000x800 view with margins 0.1, 0.05, 0.1 and 0.05 gives content from (100, 40) to
		// (900, 760). That area is 800 wide, so each slot in two-page mode is 400 wide.
		RectF lContent = new RectF(getWidth() * mMargins.left, getHeight() * mMargins.top,
				getWidth() * (1 - mMargins.right), getHeight() * (1 - mMargins.bottom));
		float lPageWidth = lContent.width() / mViewMode;
		for (int i = 0; i < mViewMode; i++) {
			int lIndex = mCurrentIndex + i;
			// On the last page in two-page mode, the second slot stays empty.
			if (lIndex >= mBitmapProvider.getBitmapCount()) {
				break;
			}
			// Each page is drawn before the next is asked for, since the provider may recycle it.
			Bitmap lBitmap = mBitmapProvider.getBitmap((int) lPageWidth, (int) lContent.height(), lIndex);
			if (lBitmap != null && !lBitmap.isRecycled()) {
				RectF lSlot = new RectF(lContent.left + i * lPageWidth, lContent.top,
						lContent.left + (i + 1) * lPageWidth, lContent.bottom);
				// Taking the smaller ratio keeps the whole bitmap inside the slot with its aspect
				// unchanged. A 600x900 bitmap in a 400x720 slot scales by min(0.667, 0.8) to
				// 400x600, leaving 60 pixels above and below.
				float lScale = Math.min(lSlot.width() / lBitmap.getWidth(), lSlot.height() / lBitmap.getHeight());
				float lWidth = lBitmap.getWidth() * lScale;
				float lHeight = lBitmap.getHeight() * lScale;
				// A null source rect draws the whole bitmap, scaled into the destination rect.
				canvas.drawBitmap(lBitmap, null, new RectF(lSlot.centerX() - lWidth / 2,
						lSlot.centerY() - lHeight / 2, lSlot.centerX() + lWidth / 2,
						lSlot.centerY() + lHeight / 2), null);
			}
		}
	}
}
