/*
 * Image view that draws a page's cached thumbnail, a file sharing the page path's name with the
 * last extension replaced by _T.ksg. It only reads that file, and draws nothing when the file is
 * absent or cannot be decoded.
 */
package com.privorix.km;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;

public class KMThumbnailImageView extends ImageView
{
	
	private String mFilePath;
	
	public void setImagePath(String vFilePath)
	{
		mFilePath = vFilePath;
	}
	
	public KMThumbnailImageView(Context context) {
		super(context);
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		
		super.onDraw(canvas);
		if(mFilePath != null)
		{
			
			// For example, /x/page3.png becomes /x/page3_T.ksg, and a path without a dot just gets
			// _T.ksg appended.
			String lThumbnailFilePath = mFilePath;
			int i = lThumbnailFilePath.lastIndexOf(".");
			if (i != -1)
			{
				lThumbnailFilePath = lThumbnailFilePath.substring(0, i);
			}
			
			lThumbnailFilePath += "_T" +"."+"ksg";

			Bitmap lBitmap = null;
			
			try
			{
				File lThumbnailFile = new File(lThumbnailFilePath);
				if(lThumbnailFile.exists())
				{
					FileInputStream lThumbFileInputStream = new FileInputStream(lThumbnailFilePath);
					BitmapFactory.Options lOptions = new BitmapFactory.Options();
					lOptions.inPurgeable = true;
					lBitmap = BitmapFactory.decodeStream(lThumbFileInputStream, null, lOptions);
					lThumbFileInputStream.close();
				}
			}
			catch(Exception excep)
			{
				excep.printStackTrace();
			}
			finally
			{
				// Drawing sits in finally, so a bitmap decoded before a failing close is still
				// drawn; it is stretched to the view's bounds and recycled after each draw.
				if(lBitmap != null)
				{
					android.graphics.Rect lSrcRect = new android.graphics.Rect(0, 0, lBitmap.getWidth(), lBitmap.getHeight());
					android.graphics.Rect lDstRect = new android.graphics.Rect(0, 0, this.getWidth(), this.getHeight());
					
					canvas.drawBitmap(lBitmap, lSrcRect, lDstRect, null);
					lBitmap.recycle();
				}
			}
		}
	}
}
