/*
 * Keeps book thumbnails as files with a .png name under the app cache's thumbnails folder and
 * downloads them one at a time through a queue. downloadBitmapWithURLString appends a URL and
 * calls downloadFromQueue, which starts an AsyncTask for the head URL unless one is already
 * running or that URL is already recorded as done. The task copies the response into a file named
 * from the text after the last '=' in the URL. Its onPostExecute, which AsyncTask runs on the main
 * thread, drops the URL from the queue, records successes, sends the thumbnail-finished message
 * and starts the next entry. Readers load bitmaps by URL or book ID and get null while no file
 * exists.
 */
package com.privorix.km;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class KMImageManager {
	private static final String TAG = "KMImageManager::";
	/**
	 * Prefixes tag the task result with its outcome; onPostExecute strips them again to get back
	 * the queued URL.
	 */
	private final String kSuccessPrefix = "- kSuccessPrefix -";
	private final String kFailedPrefix = "- kFailedPrefix -";
	/**
	 * Lazily created single instance returned by sharedManager.
	 */
	private static KMImageManager sImageManager = null;
	
	private String mCacheDirectoryPath;
	/**
	 * True from starting a task until its onPostExecute, so only one download runs at a time.
	 */
	private boolean mIsDownloading;
	private KMImgaeDataGetter mKMImgaeDataGetter;
	/**
	 * Maps a URL to its saved path. It is held only in memory, and downloadFromQueue checks this
	 * map, not the disk, to skip URLs.
	 */
	private HashMap<String, String> mDownloadedThumbnailFileURLDictionary = new HashMap<String, String>();
	/**
	 * First-in first-out list of URLs waiting for download; the same URL may appear more than
	 * once.
	 */
	private ArrayList<String> mThumbnailURLStringQueue = new ArrayList<String>();

	/**
	 * If getCacheDir returns null, mCacheDirectoryPath stays null: path builders then return null,
	 * reads give null bitmaps, and downloads fail when opening the output file.
	 */
	public KMImageManager(Activity lActivity) {
		File cacheDirectory = lActivity.getCacheDir();
		if (cacheDirectory != null) {
			mCacheDirectoryPath = cacheDirectory.toString() + "/thumbnails/";
			File lCacheThumbnailsDirectory = new File(mCacheDirectoryPath);
			if (lCacheThumbnailsDirectory.exists() == false) {
				// mkdir creates only the last folder level, and its result is ignored.
				lCacheThumbnailsDirectory.mkdir();
			}
		}
	}
	
	/**
	 * The Activity passed on the first call fixes the cache folder; the argument on later calls is
	 * ignored.
	 */
	public static KMImageManager sharedManager(Activity lActivity) {
		if (sImageManager == null) {
			sImageManager = new KMImageManager(lActivity);
		}
		return sImageManager;
	}
	
	public Bitmap getThumbnailFromURLString(String aURLString) {
		String lThumbnailFilePath = getThumbnailFilePathFromURLString(aURLString);
		Bitmap lBitmap = getThumbnailFromPath(lThumbnailFilePath);
		return lBitmap;	
	}

	public Bitmap getThumbnailForBookID(String aBookID) {
		String lThumbnailFilePath = getThumbnailFilePathForBookID(aBookID);
		Bitmap lBitmap = getThumbnailFromPath(lThumbnailFilePath);
		return lBitmap;	
	}

	/**
	 * A null URL is not queued, but the queue is still checked, so this also restarts a stalled
	 * queue.
	 */
	public void downloadBitmapWithURLString(String aURLString) {
		if (aURLString != null) {
			mThumbnailURLStringQueue.add(aURLString);
		}
		downloadFromQueue();
	}
	
	private Bitmap getThumbnailFromPath(String aThumbnailFilePath) {
		Bitmap lBitmap = null;
		if (aThumbnailFilePath != null) {
			try {
				File lThumbnailFile = new File(aThumbnailFilePath);
				if (lThumbnailFile.exists()) {
					BitmapFactory.Options lOptions = new BitmapFactory.Options();
					lOptions.inPurgeable = true;
					// decodeFile returns null for a file that is not a decodable image, so callers
					// must handle null even when the file exists.
					lBitmap = BitmapFactory.decodeFile(aThumbnailFilePath, lOptions);
				}
			} catch (Exception e) {
				Log.e(TAG + "getThumbnailFromPath", "Could not load Bitmap from: " + aThumbnailFilePath);
				e.printStackTrace();
			}			
		}
		return lBitmap;
	}

	private String getThumbnailFilePathForBookID(String aBookID) {
		// Every dot becomes an underscore, so "ABC.12" becomes "ABC_12.png". No lowercasing
		// happens here, so getThumbnailForBookID finds a file written for a URL only when the ID
		// is already lowercase.
		String lThumbnailFileName = aBookID.replace(".", "_");
		lThumbnailFileName = lThumbnailFileName + ".png";
		String lThumbnailFilePath = null;
		if (mCacheDirectoryPath != null) {
			lThumbnailFilePath = mCacheDirectoryPath + lThumbnailFileName;
		}
		return lThumbnailFilePath;
	}
	
	public String getThumbnailFilePathFromURLString(String aURLString){
		// Example: an address ending "?bookid=Book.7" splits to a last part of "Book.7", which
		// becomes "book.7" and then ".../thumbnails/book_7.png". With no '=', the whole URL
		// becomes the name; a trailing '=' is dropped by split, so the part before it is used.
		String[] lComponents = aURLString.split("=");
		String lBookID = lComponents[lComponents.length - 1];
		lBookID = lBookID.toLowerCase();
		String lThumbnailFilePath = getThumbnailFilePathForBookID(lBookID);
		return lThumbnailFilePath;		
	}
	
	private void downloadFromURLString(String aURLString) {
		// Normally reached only when mIsDownloading is false, so any previous task has already
		// finished and the cancel has no effect on it.
		if (mKMImgaeDataGetter != null) {
			mKMImgaeDataGetter.cancel(true);
			mKMImgaeDataGetter = null;
		}
		mKMImgaeDataGetter = new KMImgaeDataGetter();
		mKMImgaeDataGetter.execute(aURLString);
	}
	
	private void downloadFromQueue() {
		// The recursive branch removes the head entry, since remove drops the first equal string;
		// each already-downloaded entry at the head adds one call level.
		if (mIsDownloading == false && mThumbnailURLStringQueue.size() != 0) {
			String lURLString = mThumbnailURLStringQueue.get(0);
			String lDownloadedThumbnailFilePath = mDownloadedThumbnailFileURLDictionary.get(lURLString);
			if (lDownloadedThumbnailFilePath == null) {
				// Set before the task starts so calls made during the download only add to the
				// queue.
				mIsDownloading = true;
				downloadFromURLString(lURLString);
			}
			else {
				mThumbnailURLStringQueue.remove(lURLString);
				downloadFromQueue();
			}
		}
	}

	private class KMImgaeDataGetter extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {			
			String lURLString = params[0];
			String lResult = null;
			InputStream input = null;
			FileOutputStream fileOutput = null;
			HttpURLConnection urlConnection = null;
			// The file is written to the same path the readers compute, and an existing file is
			// overwritten.
			String lThumbnailFilePath = getThumbnailFilePathFromURLString(lURLString);
			try {
				URL url = new URL(lURLString);
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.connect();		
				input = urlConnection.getInputStream();
				fileOutput = new FileOutputStream(lThumbnailFilePath);
				byte[] buffer = new byte[1024];
				int bufferLength = 0;
				// read returns -1 at end of stream, which ends the loop; each chunk is at most
				// 1024 bytes.
				while ( (bufferLength = input.read(buffer, 0, 1024) ) > 0 ) { 
					fileOutput.write(buffer, 0, bufferLength);
		        }
				fileOutput.flush();
				fileOutput.close();
				input.close();
				// Success is reported only after the whole body has been copied and the streams
				// closed.
				lResult = kSuccessPrefix + lURLString;
		    } catch (Exception e) {
		    	lResult = kFailedPrefix + lURLString;
				Log.e(TAG + "KMImgaeDataGetter::doInBackground","Could not download image from: " + lURLString);
		    	e.printStackTrace();
		    } finally {
		        // Runs on both paths; on success the streams were already closed above, and
		        // disconnect releases the connection.
		        try {
		            if (input != null)
		            	input.close();		        	
		            if (fileOutput != null)
		            	fileOutput.close();
		            if (urlConnection != null)
		            	urlConnection.disconnect();
		        } catch (IOException e) {
					Log.e(TAG + "KMImgaeDataGetter::doInBackground","Could not close streams/connection");
		            e.printStackTrace();
		        } 
		    }			
			return lResult;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		// Handle the result
		@Override
		protected void onPostExecute(String aResult) {			
			String lURLString;
			if (aResult != null) {
				if (aResult.startsWith(kSuccessPrefix)) {
					// Stripping the prefix restores the exact queued string, so the remove below
					// matches it.
					lURLString = aResult.replace(kSuccessPrefix, "");
					// Only the first equal entry is removed; later duplicates are skipped by
					// downloadFromQueue once this URL is in the map.
					mThumbnailURLStringQueue.remove(lURLString);
					String lThumbnailFilePath = getThumbnailFilePathFromURLString(lURLString);
					mDownloadedThumbnailFileURLDictionary.put(lURLString, lThumbnailFilePath);
				}
				else {
					lURLString = aResult.replace(kFailedPrefix, "");					
					// A failed URL is not recorded, so queuing it again starts a fresh download.
					mThumbnailURLStringQueue.remove(lURLString);
				}				
			}
			// Notify
			KMMessageNotificationManager.sharedManager().sendMessageNotification(KMDefines.KMNotificationThumbnailDownloadFinished, null);
			// To the queue
			mIsDownloading = false;
			// Clearing the flag first lets this call start the next queued URL.
			downloadFromQueue();
			super.onPostExecute(aResult);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

	}

	
}
