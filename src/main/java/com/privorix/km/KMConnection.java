package com.privorix.km;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Downloads one KMDownload zip and extracts it next to the zip. mDataState: 0 idle, 1 started, 2
 * receiving, 3 done, 4 failed.
 */
public class KMConnection {

	private static final String TAG = "KMConnection::";
	
	KMDownload mDownload;
	KMDataGetter mDataGetter;
	int mDataState;
	HttpURLConnection mConnection;
 	
	/** Initializes a connection with a download data specifier.*/
	
	public KMConnection (KMDownload aDownload)
	{
		super();
		mDownload = null;
		mDataGetter = null;
		mDataState = KMDefines.EKMBookDownloadStatusNone;
		mConnection = null;
		
		mDownload = aDownload;
	}
	
	/** Starts a download from server as an asynchronous task.*/
	public void executeAsAsynchronousTask()
	{
		// Starts at most one task. A second call while one runs, or after success (state 3), does
		// nothing. After a failure mDataGetter is null and the state is 4, so calling again
		// retries.
		if ((!isDataAvailable()) && (mDataGetter == null))
		{
			mDataGetter = new KMDataGetter();
			mDataGetter.execute(mDownload);
			mDataState = KMDefines.EKMBookDownloadStatusStarted;//downloading
		}
	}
	
	/** Checks data state and determine if there is available data.
	* * @return: YES if data is finished downloading and available.*/
	private boolean isDataAvailable()
	{
		
		return (mDataState == KMDefines.EKMBookDownloadStatusDownloaded);
		
	}

	@Override
	protected void finalize() throws Throwable {
		if (mDataGetter != null) 
		{
			mDataGetter.cancel(true);
		}
		super.finalize();
	}
	
	/** Called when the background process fails.@param: aData: data info
		about the downloading process.*/	
	
	private void backgroundProcessFailed(KMDownload aData)
	{
		// The task has already returned when this runs from onPostExecute. Clearing mDataGetter
		// lets executeAsAsynchronousTask start a new one. After a failed extraction it is already
		// cleared.
		if (mDataGetter != null)
		{
			mDataGetter.cancel(true);
		}
		mDataGetter = null;
		mDataState = KMDefines.EKMBookDownloadStatusFailed;//NSURLConnectionFailed
		// Only type 1 downloads have a book whose status is updated.
		if (aData.getType() == KMDefines.EKMBookContentTypeFullContent) 
		{
			KMBook lBook = KMBookStoreManager.sharedManager().getBookForBookId(aData.getBookID());
			Log.d(TAG, "backgroundProcessFailed");
			lBook.setStatus(4);// book not downloaded or downloading failed
		}
		KMMessageNotificationManager.sharedManager().sendMessageNotification("BookDownloadFailedNotification", aData);
	}

	/** Called when the background process finishes. @param: aData: data info*/
	
	private void backgroundProcessDone(KMDownload aData)
	{
		mDataGetter.cancel(true);
		mDataGetter = null;
		mDataState = KMDefines.EKMBookDownloadStatusDownloaded;// NSURLConnectionDone
		
		// Paths are joined without a separator, so getFileDirectory must end with one. Directory
		// "d/" and folder "b7" give "d/b7.zip" and "d/b7/". startConnection builds the same zip
		// path.
		String lFilePath = mDownload.getFileDirectory();
		File lFile = new File (lFilePath);
		if (lFile.exists() == false)
		{
			lFile.mkdir();
		}
		
		//Extract Zip file
        String lFileName = KMBookStoreManager.getBookFolderName(mDownload.getBookID());

        String lZipBookTitle = lFileName + ".zip";
	    String lZipBookPath = lFilePath + lZipBookTitle;
	    String lDestinationPath = lFilePath + lFileName + "/";
	   
	    boolean lIsExtracted = false;
	    try 
	    {
			// An extraction error is reported as a failed download below, not as a finished one.
			unzipFile(lZipBookPath, lDestinationPath);
			// for books save thumbnail images
			if (aData.getType() == KMDefines.EKMBookContentTypeFullContent) 
			{
				KMUtilities.saveThumbnailsOfBitmapsInDirectoryAtPath(lDestinationPath + "content/");
			}	
			lIsExtracted = true;
		} 
	    catch (ZipException Ex) 
	    {
	    	Log.e(TAG + "backgroundProcessDone", "ZipException");
	    	Ex.printStackTrace();
		} 
	    catch (IOException Ex) 
		{
	    	Log.e(TAG + "backgroundProcessDone", "IOException");
			Ex.printStackTrace();
		}
	    finally
	    {
	    	//Delete unused zip file
		    File lZipBookFile = new File(lZipBookPath);
		    // The zip is deleted whether extraction succeeded or not, so a failed extraction needs
		    // a new download.
		    if (lZipBookFile.exists())
		    {
		    	deleteFilesRecursively(lZipBookFile);
		    }
	    }
	    
	    if (!lIsExtracted)
	    {
	    	backgroundProcessFailed(aData);
	    	return;
	    }
	    KMMessageNotificationManager.sharedManager().sendMessageNotification("BookDownloadFinishedNotification", aData);
	}

	/** Called when the background process executing. @param: aData: data info*/
	
	private void backgroundProcessRunning(KMDownload aData)
	{
		mDataState = KMDefines.EKMBookDownloadStatusDownloading;//NSURLConnectionDownloading
		if (aData.getType() == KMDefines.EKMBookContentTypeFullContent) 
		{
			//after getting progress percentage we need to notify with download percentage for sharedBookData
			KMMessageNotificationManager.sharedManager().sendMessageNotification("BookDownloadingProgressUpdatedNotification", aData);
		}
	}

		
	/** Gets the expected content. @return: total number of bytes expected to be downloaded*/
	
	public int expectedContentLength()
	{
		// 0 when no connection is open. HttpURLConnection gives -1 when the server sends no
		// length.
		int lReturnVal = 0;

		if (mConnection != null)
		{
			lReturnVal = mConnection.getContentLength();
		}
		
		return lReturnVal;
	}
	
	private class KMDataGetter extends AsyncTask<KMDownload, Integer, String> 
	{
		KMDownload mDownload;
		
		 public KMDataGetter()
		 {
			 super();
			 mDownload = null;
		 }
		 
		@Override
		protected void finalize() throws Throwable {
			
			super.finalize();
		}

		/** Downloads the zip file to the book directory and reports progress.*/
		private int startConnection(KMDownload aDownload) 
		{
			// Result codes match mDataState: 3 is done, 4 is failed. It stays 4 unless the copy
			// loop ends and both streams close without throwing.
			int lReturnVal = KMDefines.EKMBookDownloadStatusFailed;
			InputStream lInputStream = null;
		    FileOutputStream lFileOutputStream = null;
		    
		    try
		    {
				URL lURL = mDownload.getURL();
				mConnection = (HttpURLConnection)lURL.openConnection();
				
				// A stall longer than 10 s while reading throws, and the download counts as
				// failed.
				mConnection.setReadTimeout(10 * 1000);// Setting timeout to 10 sec.
				mConnection.connect();
		
			    lInputStream =  mConnection.getInputStream();
		
				String lFilePath = mDownload.getFileDirectory();
				File lFile = new File (lFilePath);
				if (lFile.exists() == false)
				{
					lFile.mkdir();
				}
				
				//Build path of zip file
		        String lFileName = KMBookStoreManager.getBookFolderName(mDownload.getBookID());

		        String lZipBookTitle = lFileName + ".zip";
			    String lZipBookPath = lFilePath + lZipBookTitle;   
			    lFileOutputStream = new FileOutputStream(lZipBookPath);
			    byte[] buffer = new byte[1024];
			    int lBytesRead = 0;
			    
			    int lFileSize = expectedContentLength();
			    float lProgressPercentage = 0.0f;
			    int lTotal = 0;

				for (;;)
				{	
					lBytesRead = lInputStream.read(buffer , 0 , buffer.length);
			        // read returns -1 at end of stream; a 0 also ends the loop.
			        if (lBytesRead <= 0)
			        {
			        	break;
			        }
					
					//Calculate download percentage
					lTotal += lBytesRead;
					// Percentage of the Content-Length, e.g. 2,560 of 10,240 bytes gives 25.0.
					// expectedContentLength reads mConnection, which is still open here. Without a
					// length (-1 or 0) the progress stays at 0 until the end.
					if (lFileSize > 0)
					{
						lProgressPercentage = ((float)lTotal / lFileSize) * 100;
					}
					
					//writing data from input stream to zip at destination path
					lFileOutputStream.write(buffer, 0, lBytesRead);
			        lFileOutputStream.flush();
					
					//Update download progress
					mDownload.mStatus = KMDefines.EKMBookDownloadStatusDownloading;
					mDownload.mProgress = lProgressPercentage;
					publishProgress((int)lProgressPercentage);
				}
				
				lFileOutputStream.close();
				lInputStream.close();
				
				lReturnVal = KMDefines.EKMBookDownloadStatusDownloaded;
				
		    }
			catch (Exception e) 
		    {
				e.printStackTrace();
				lReturnVal = KMDefines.EKMBookDownloadStatusFailed;
			}
		    finally
		    {
		    	try 
		    	{
					if (lInputStream != null)
					{
						lInputStream.close();
					}
					
					if (lFileOutputStream != null)
					{
						lFileOutputStream.close();
					}
					
					// Clearing mConnection makes expectedContentLength return 0 once the transfer
					// is over.
					if (mConnection != null)
					{
						mConnection.disconnect();
						mConnection = null;
					}
				} catch (IOException e) 
				{
					e.printStackTrace();
				}
		    	
		    }
		    return lReturnVal;
		}

		@Override
		protected String doInBackground(KMDownload... params)
		{
			// onProgressUpdate and onPostExecute read this field on the UI thread. It is set
			// before the first publishProgress.
			mDownload = params[0];//get download request obj and assign to data
			int lReturnVal = startConnection(mDownload);//function will start downloading
			// onProgressUpdate ignores the values. This last call only sets state 2 and, for type
			// 1, sends one more progress notification, whether or not the download succeeded.
			publishProgress(lReturnVal);//publish progress with returnval so that it will confirm download status.
			String lResultString = null;
			// A null result means failure and sends onPostExecute to backgroundProcessFailed. Any
			// other value, here only "3", means success. A cancelled task gets onCancelled instead
			// of onPostExecute, so neither handler runs.
			if ((lReturnVal != KMDefines.EKMBookDownloadStatusFailed) && !isCancelled()) 
			{
				lResultString = "" + lReturnVal;
			}
			return lResultString;
		}

		@Override
		protected void onCancelled() 
		{
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) 
		{
			if (result != null) 
			{
				backgroundProcessDone(mDownload);
			}
			else
			{
				backgroundProcessFailed(mDownload);
			}
			super.onPostExecute(result);
		}
		
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
		}
		@Override
		protected void onProgressUpdate(Integer... values) 
		{
			backgroundProcessRunning(mDownload);
			super.onProgressUpdate(values);
		}
 	}
	
	/** This method is used to unzip a zip file into the destination directory.
	 * @param aZipBookPath: This is the path from where we have to get the zip file 
	 * @param aDestinationPath: This is the path where we have to unzip the zip file
	 * @throws ZipException
	 * @throws IOException
	 */
    private void unzipFile(String aZipBookPath, String aDestinationPath) throws ZipException, IOException
    {
        int lBufferSize = 8192;
        byte[] lBuffer = new byte[lBufferSize];

        InputStream lZipInputStream = null;
        BufferedOutputStream lFileOutputStream = null;
        ZipFile lZipFile = null;
                
       // Delete the unzip files if already exist at destination directory
       File lDestinationDirectory = new File(aDestinationPath);
       // The previous extraction is removed first, so files absent from the new zip do not remain.
       if (lDestinationDirectory.exists()) 
       {
    	   deleteFilesRecursively(lDestinationDirectory);
       }
        
        try
        {
            lZipFile = new ZipFile(aZipBookPath);
            String lCanonicalDestinationPath = lDestinationDirectory.getCanonicalPath();
            String lCanonicalDestinationPrefix = lCanonicalDestinationPath + File.separator;
            
            for (Enumeration<? extends ZipEntry> lFileEntry = lZipFile.entries(); lFileEntry.hasMoreElements();)
            {
                ZipEntry lEntry = lFileEntry.nextElement();
                                
                //Preparing path where zip files will be extracted
                File lDestFile = new File(aDestinationPath, lEntry.getName());
                String lCanonicalDestFilePath = lDestFile.getCanonicalPath();
                // Every entry must resolve, after canonicalizing, to the destination directory
                // itself or to a path under it. A name such as "../x" aborts the whole extraction
                // with ZipException, and entries already written stay on disk.
                if (!lCanonicalDestFilePath.equals(lCanonicalDestinationPath)
                        && !lCanonicalDestFilePath.startsWith(lCanonicalDestinationPrefix))
                {
                    throw new ZipException("Zip entry is outside of the destination directory: " + lEntry.getName());
                }
                
                //This is a directory so create a folder for the same; an earlier file entry may
                //have made it already
                if (lEntry.isDirectory()) 
                {
                	lDestFile.mkdirs();                	
                    continue;
                }
                
                //This is a file and file directory doesn't exist so create its directory.
                else if (lDestFile.getParentFile().exists() == false)
                {
                	// Entries can arrive without their directory entries, so parent folders are
                	// created on demand.
                	lDestFile.getParentFile().mkdirs();                	
                }

                //Read data
                lZipInputStream = lZipFile.getInputStream(lEntry);                
                
                //Writing data onto destination path
                lFileOutputStream = new BufferedOutputStream(new FileOutputStream(lDestFile), 4096);
                
                //Store data in buffer
                int lBufferLength = 0;                
                while ((lBufferLength = lZipInputStream.read(lBuffer)) != -1)
                {
                    lFileOutputStream.write(lBuffer, 0, lBufferLength);
                    lFileOutputStream.flush();                    
                }
                
                //Close the files.
                lZipInputStream.close();
                lFileOutputStream.close();
            }                
        }
        finally  // Close the buffers and streams.
        {
        	try 
        	{
        		if (lZipInputStream != null)
        		{
                    lZipInputStream.close();
        		}
        		if (lFileOutputStream != null)
        		{
                    lFileOutputStream.close();
        		}
        		if (lZipFile != null)
        		{
        			lZipFile.close();
        		}

			} catch (IOException Ex) 
			{
				Log.e(TAG + "unzipFile", "IOException");
				Ex.printStackTrace();
			}
        }
    }
	
    /** Deletes the files and folder at specified path. 
     * @param file: file to be deleted
     */
	private void deleteFilesRecursively(File file) 
	{
		// Children are deleted first because File.delete fails on a non-empty directory. Failed
		// deletions are ignored.
		if (file.isDirectory()) 
		{
			for (File child : file.listFiles()) 
			{
				deleteFilesRecursively(child);
			}
		}

		file.delete();
	}
	
 	
}
