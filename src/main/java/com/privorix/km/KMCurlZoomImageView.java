/*
 * Shows one bitmap in matrix scale mode, fitted and centered on each measure, with zoom around a
 * focus point and panning driven by touch moves. The bitmap size comes from setImageBitmap and the
 * view size from onMeasure; together they give the fit scale, which also becomes the minimum zoom.
 * mSaveScale tracks the current scale alongside the matrix, and setAppliedScaleWithFocusPoint
 * keeps it between the fit scale and mMaxScale. onTouch pans only while mIsZoomEnabled is set. It
 * then pulls the image back so no gap opens at its edges, or resets it to the fitted layout when
 * it isn't zoomed in.
 */
package com.privorix.km;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class KMCurlZoomImageView extends ImageView {

	Matrix mMatrix = new Matrix();

	// Buffer for the matrix values, read through the Matrix index constants
	float[] mMatrixValues;

	// Remember some things for zooming
	PointF mLast = new PointF();

	/**
	 * Gates panning in onTouch only; scaling through setAppliedScaleWithFocusPoint does not check
	 * it.
	 */
	public boolean mIsZoomEnabled = false;
	float mMinimumScale = 1.0f; // let the minimum scale to be 1.0

	float mMaxScale = 4.0f; // let the Maximum scale to be 4.0
	/**
	 * Scale currently in the matrix, tracked separately because the matrix is changed only by
	 * relative postScale calls.
	 */
	float mSaveScale = 1f;

	float mBmWidth;
	float mBmHeight;

	float mScreenWidth;
	float mScreenHeight;
	Context mContext;

	public KMCurlZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setClickable(false);
		mContext = context;
		mMatrix.setTranslate(1f, 1f);

		mMatrix.setScale(1, 1);

		mMatrixValues = new float[9];
		setImageMatrix(mMatrix);

		setScaleType(ScaleType.MATRIX);

	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		// Used for the fit and clamp math; setImageBitmap must be called before the view is
		// measured, since onMeasure divides by these sizes.
		mBmWidth = bm.getWidth();
		mBmHeight = bm.getHeight();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		mScreenWidth = MeasureSpec.getSize(widthMeasureSpec);
		mScreenHeight = MeasureSpec.getSize(heightMeasureSpec);

		// Fit to screen.
		float lScaleWidth = mScreenWidth / mBmWidth;
		float lScaleHeight = mScreenHeight / mBmHeight;
		float lScale = Math.min(lScaleWidth, lScaleHeight);

		float lTranlationX = (mScreenWidth - mBmWidth * lScale) / 2;
		float lTranlationY = (mScreenHeight - mBmHeight * lScale) / 2;

		mMatrix.reset();

		setImageMatrix(mMatrix);

		mMatrix.postScale(lScale, lScale);

		mMatrix.postTranslate(lTranlationX, lTranlationY);

		setImageMatrix(mMatrix);
		mSaveScale = lScale;
		// Each measure discards any zoom, so the fit scale becomes both the current and the
		// minimum scale.
		mMinimumScale = lScale;
	}

	public float getMinimumScale() {
		return this.mMinimumScale;
	}

	public void setAppliedScaleWithFocusPoint(float scaleFactor, float fx,
			float fy) {
		float lScaleFactor = scaleFactor;
		float lOriginalScale = mSaveScale;

		// Clamps the combined scale and rescales the step so it lands exactly on the bound. At 3.0
		// a factor of 2 would give 6, so the factor becomes 4/3 and the result is 4.0.
		mSaveScale *= lScaleFactor;
		if (mSaveScale > mMaxScale) {
			mSaveScale = mMaxScale;
			lScaleFactor = mMaxScale / lOriginalScale;
		} else if (mSaveScale < mMinimumScale) {
			mSaveScale = mMinimumScale;
			lScaleFactor = mSaveScale / lOriginalScale;
		}

		mMatrix.postScale(lScaleFactor, lScaleFactor, fx, fy);
		setImageMatrix(mMatrix);

	}

	/**
	 * Signature matches View.OnTouchListener; returns true for every event and reacts only to down
	 * and move.
	 */
	public boolean onTouch(View view, MotionEvent event) {
		float lFitScale = Math
				.min((mScreenWidth / mBmWidth), (mScreenHeight / mBmHeight));
		PointF curr = new PointF(event.getX(), event.getY());

		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN:
			mLast.set(curr);
			break;

		case MotionEvent.ACTION_MOVE:
			if (mLast == null) {
				mLast.set(curr);
				break;
			}
			// Delta since the previous event; mLast is updated after each move, so each move
			// applies only its own step.
			float lTranlationX = curr.x - mLast.x;
			float lTranslationY = curr.y - mLast.y;

			// check the zoom if it is enabled
			if (mIsZoomEnabled) {

				mMatrix.postTranslate(lTranlationX, lTranslationY);
				setImageMatrix(mMatrix);

				// Constraint the image
				mMatrix.getValues(mMatrixValues);
				float x = mMatrixValues[Matrix.MTRANS_X];
				float y = mMatrixValues[Matrix.MTRANS_Y];

				// Only a zoomed-in image is clamped to the edges; at the minimum scale the else
				// branch recenters it instead.
				if (mSaveScale > mMinimumScale) {
					boolean isTranslateXNeeded = false;
					boolean isTranslateYNeeded = false;
					if (x > 0) {
						// A scaled image wider than the view snaps its left edge to 0; a narrower
						// one is centered horizontally.
						if (mBmWidth * mSaveScale > mScreenWidth) {
							lTranlationX = -x;
						} else {
							lTranlationX = -x
									+ ((mScreenWidth - mBmWidth * mSaveScale) / 2);
						}
						isTranslateXNeeded = true;
					} else if (Math.abs(x - mScreenWidth) > (mBmWidth * mSaveScale)) {
						lTranlationX = Math.abs(x - mScreenWidth)
								- (mBmWidth * mSaveScale);
						Log.d("MSG", "deltaX is deltaX = " + lTranlationX);
						isTranslateXNeeded = true;
					}

					if (y > 0) {
						if (mBmHeight * mSaveScale > mScreenHeight) {
							lTranslationY = -y;
						} else {
							lTranslationY = -y
									+ ((mScreenHeight - mBmHeight * mSaveScale) / 2);
						}
						isTranslateYNeeded = true;
					} else if (Math.abs(y - mScreenHeight) > (mBmHeight * mSaveScale)) {
						lTranslationY = Math.abs(y - mScreenHeight)
								- (mBmHeight * mSaveScale);
						Log.d("MSG", "deltaY is deltaY = " + lTranslationY);
						isTranslateYNeeded = true;
					}
					if (isTranslateXNeeded) {
						mMatrix.postTranslate(lTranlationX, 0);
						setImageMatrix(mMatrix);
					}
					if (isTranslateYNeeded) {
						mMatrix.postTranslate(0, lTranslationY);
						setImageMatrix(mMatrix);
					}

				} else {

					// fit to screen
					lTranlationX = ((mScreenWidth - mBmWidth * mSaveScale) / 2);
					lTranslationY = ((mScreenHeight - mBmHeight * mSaveScale) / 2);
					mMatrix.reset();
					mSaveScale = lFitScale;
					mMatrix.postScale(lFitScale, lFitScale);
					mMatrix.postTranslate(lTranlationX, lTranslationY);
					setImageMatrix(mMatrix);

				}

			}
			mLast.set(curr.x, curr.y);
			break;

		}

		return true;
	}

}
