/*
 * Describes one book download, made up of the book, a content type code and a target directory,
 * and works out which address to fetch from the book. Progress, error message, size and status are
 * package-private so other classes in the package can update them directly.
 */
package com.privorix.km;

import android.util.Log;

import java.net.URL;

public class KMDownload {
	private static final String TAG = "KMDownload::";
	
	private KMBook mBook = null;
	private String mSaveToDirectory = null;
	private int mType;
	
	float mProgress = 0f;
	String mErrorMessage =  null;
	int mSize = 0;
	int mStatus;
	
	public KMDownload(KMBook book,int type, String saveToDirectory) {
		mBook = book;
		mType = type;
		mSaveToDirectory = saveToDirectory;
	}
	
	/**
	 * Returns null when there is no book, when the selected address string is null, or when
	 * building the URL throws. A type of 0 selects the preview address; any other type keeps the
	 * content address.
	 */
	public URL getURL() {
		String lURLString = null;
		URL lURL = null;
		try {
			if ( mBook != null) {
				lURLString = mBook.getContentURLString();
				if (mType == KMDefines.EKMBookContentTypePreviewOnly) {	
					lURLString = mBook.getPreviewURLString();
				}
			}
			if (lURLString != null) {
				lURL = new URL(lURLString);
			}
		} catch (Exception e) {
			Log.e(TAG + "getURLString", "URLString:" + lURLString);
			e.printStackTrace();
		}		
		return lURL;
	}
	
	public String getBookID() {
		String lBookID = null;
		if ( mBook != null) {
			lBookID = mBook.getId();
		}
		return lBookID;
	}
	
	public int getType() {
		return mType;
	}
	
	public String getFileDirectory() {
		return mSaveToDirectory;
	}
};
