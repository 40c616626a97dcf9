/*
 * Draws a black mask over the whole view except a rectangular window, so only the region set
 * through setVisibleRectWithTranslateOffset stays uncovered. The window must be set before the
 * view's first draw, because onDraw reads it on every pass.
 */
package com.privorix.km;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public class KMViewPortOverlayView extends View {
	
	/**
	 * Window in view coordinates with the translate offset already added; null until the setter
	 * runs.
	 */
	private RectF mVisibleRect;
	
	public KMViewPortOverlayView(Context context) {
		super(context); 
	}
	
	/**
	 * Shifts every edge by the same offset, e.g. (0,0,50,50) with offset (10,5) becomes
	 * (10,5,60,55), and stores a new RectF built from those floats.
	 */
	public void setVisibleRectWithTranslateOffset(RectF visibleRect, float translateX, float translateY) {
		float left = visibleRect.left + translateX;
		float top = visibleRect.top + translateY;
		float right = visibleRect.right + translateX;
		float bottom = visibleRect.bottom + translateY;
		mVisibleRect = new RectF(left,top,right,bottom);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		Paint myPaint = new Paint();
		
		myPaint.setColor(Color.TRANSPARENT);
		myPaint.setStyle(Paint.Style.FILL);
		
		canvas.drawPaint(myPaint);
		
		
		// Top, left, right, bottom
		myPaint.setAntiAlias(true);
		myPaint.setColor(Color.BLACK);
		
		float width = canvas.getWidth();
		float height = canvas.getHeight();
		// Top and bottom bands span the full width and side bands the full height, so the corners
		// are drawn twice; e.g. a 100x200 canvas with window (10,20,90,180) gives bands ending at
		// y=20 and x=10 and starting at x=90 and y=180.
		RectF topOverlay = new RectF(0,0,width,mVisibleRect.top);
		RectF leftOverlay = new RectF(0,0,mVisibleRect.left,height);
		RectF rightOverlay = new RectF(mVisibleRect.right,0,width,height);
		RectF bottomOverlay = new RectF(0,mVisibleRect.bottom,width,height);
		
		canvas.drawRoundRect(topOverlay, 0, 0, myPaint);
		canvas.drawRoundRect(leftOverlay, 0, 0, myPaint);
		canvas.drawRoundRect(rightOverlay, 0, 0, myPaint);
		canvas.drawRoundRect(bottomOverlay,0,0,myPaint);
	}
}
