/*
 * Pairs a view port's order with its rectangle. The constructor normalizes the rectangle so that
 * left is never greater than right and top is never greater than bottom.
 */
package com.privorix.km;

import android.graphics.RectF;

public class KMPageViewPortInfo
{
	private RectF mViewPortRect = new RectF();
	private int mViewPortOrder;
	
	public KMPageViewPortInfo(int aViewPortOrder, RectF aViewPortRect) 
	{
		super();
		mViewPortOrder = aViewPortOrder; 
		mViewPortRect = aViewPortRect; 
		// A view port without a rectangle in the metadata keeps a null one.
		if (mViewPortRect != null && mViewPortRect.left>mViewPortRect.right) 
		{
			// The swap edits the caller's RectF in place, since it is kept by reference. For
			// example, left 50 and right 10 become left 10 and right 50.
			float temp = mViewPortRect.left; 
			mViewPortRect.left = mViewPortRect.right; 
			mViewPortRect.right = temp; 
		} 
		if (mViewPortRect != null && mViewPortRect.top>mViewPortRect.bottom) 
		{
		    float temp = mViewPortRect.top; 
		    mViewPortRect.top = mViewPortRect.bottom; 
		    mViewPortRect.bottom = temp;
	    }
	}
	
	public int getViewPortOrder()
	{
		return mViewPortOrder;
	}
	
	public RectF getViewPortRect()
	{
		return mViewPortRect;
	}
}
