package com.privorix.km;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;

import junit.framework.Assert;

/**
 * Builds book-list query URLs and writes scaled thumbnails beside page images. Query values are
 * appended exactly as given, so any URL encoding is the caller's job.
 */
public class KMUtilities {
	
	// MARK: URLs for REST APIs.
	public String bookListURLStringForPublisher(String aPublishString) {
		// Input must not be null
		Assert.assertNotNull(aPublishString);
		
		return KMDefines.KMBookListURLString + "publisher=" + aPublishString;
	}
	
	public String bookListURLStringForLanguage(String aLanguageString) {
		// Input must not be null
		Assert.assertNotNull(aLanguageString);
		
		return KMDefines.KMBookListURLString + "language=" + aLanguageString;
	}
	
	public static String bookListURLStringForPublisherAndLanguage(String aPublishString, String aLanguageString) {
		// Inputs must not be null
		Assert.assertNotNull(aPublishString);
		Assert.assertNotNull(aLanguageString);
		
		// Publisher always comes first, then "&language=". Both values are appended without
		// encoding.
		return KMDefines.KMBookListURLString + "publisher=" + aPublishString + "&language=" + aLanguageString;
	}
	
	/**
	 * Tells if an authentication request comes from the server that aURL names: the same scheme,
	 * host and port.
	 */
	public static boolean isSameServer(URL aURL, String aProtocol, String aHost, int aPort) {
		int lPort = (aURL.getPort() == -1) ? aURL.getDefaultPort() : aURL.getPort();
		return aURL.getProtocol().equalsIgnoreCase(aProtocol) && aURL.getHost().equalsIgnoreCase(aHost) && (lPort == aPort);
	}
	
	/**
	 * Only regular files directly inside the folder whose names end in ".ksg", and not in "_T.ksg",
	 * are processed; subfolders are not entered. The path must name a readable directory, because listFiles()
	 * returns null otherwise. A failure on one file is caught inside the per-file call, so the
	 * loop continues.
	 */
	public static void saveThumbnailsOfBitmapsInDirectoryAtPath(String aBookDirectoryPath) {
				
		// Get the files path array
		// Loop through the files array
		
		File lFolder = new File(aBookDirectoryPath);
		File[] lListOfFiles = lFolder.listFiles();
		
		for(int i = 0; i < lListOfFiles.length; i++) {
			if (lListOfFiles[i].isFile()) {
				// Thumbnails from an earlier pass end in "_T.ksg" too, and are not sources.
				if(lListOfFiles[i].getName().endsWith(".ksg") && !lListOfFiles[i].getName().endsWith("_T.ksg")) {
					saveThmbnailFromBitmapFileWithScaleSize(lListOfFiles[i], KMDefines.KKMPageThumbnailImageViewWidth, KMDefines.KKMPageThumbnailImageViewHeight);
				}
			}
		}
	}
	
	/**
	 * Writes the thumbnail next to its source with "_T" before the extension. For example,
	 * "book/p1.ksg" becomes "book/p1_T.ksg". The thumbnail is created only if that file does not
	 * exist yet, so an existing thumbnail is never regenerated.
	 */
	private static void saveThmbnailFromBitmapFileWithScaleSize(File aBitmapPath, int aWidth, int aHeight) {
		
				String lThumbFilePath =  aBitmapPath.getAbsolutePath();
				
				int lastIndexOfDot = lThumbFilePath.lastIndexOf(".");
				if(lastIndexOfDot != -1) {
					lThumbFilePath =  lThumbFilePath.substring(0, lastIndexOfDot);
				}
				
				
			    lThumbFilePath = lThumbFilePath + "_T" + "." + "ksg";
				
			    // check if this file already exists or not
			    // if file does not exist then only create it
			    
		 	try {
		        File lThumbFile = new File (lThumbFilePath);
		        if(!lThumbFile.exists()) {
			        
		        
					BitmapFactory.Options lOptions = new BitmapFactory.Options(); 
		           // The first pass fills only outWidth and outHeight and allocates no pixels, so
		           // the scale can be chosen before the real decode.
		           lOptions.inJustDecodeBounds = true; 
		           lOptions.inPurgeable = true;
		           lOptions.inScaled = true;
			        
			            // Read only the image bounds
			            FileInputStream lFileInputStream = new FileInputStream(aBitmapPath); 
			            BitmapFactory.decodeStream(lFileInputStream, null, lOptions);
			            lFileInputStream.close();
			            
			            int lOriginalHeight = lOptions.outHeight; 
			            int lOriginalWidth = lOptions.outWidth; 
			            int lScale = 1; 
			            // Only the longest sides are compared. If neither side exceeds the target,
			            // the image is decoded at full size.
			            if (lOriginalHeight > aHeight || lOriginalWidth > aWidth) { 
			                double lMaximumScaleSide = Math.max(aWidth, aHeight);
			                double lMaximumOriginalSide = Math.max(lOriginalHeight, lOriginalWidth);
			                
			            	// Rounds the halving count to the nearest power of two. For example,
			            	// with a target of 225: 1800 gives a ratio of 0.125, so 3 halvings and
			            	// a scale of 8 (225). 600 gives 0.375, about 1.4 halvings, so a scale
			            	// of 2 (300, larger than the target). 300 gives 0.75, about 0.4
			            	// halvings, so a scale of 1.
			            	lScale = (int)Math.pow(2, (int) Math.round(Math.log(lMaximumScaleSide / lMaximumOriginalSide) / Math.log(0.5))); 
			                
			            } 
			 
			            BitmapFactory.Options lDecodeOptions = new BitmapFactory.Options(); 
			            lDecodeOptions.inSampleSize = lScale; 
			            
			            FileInputStream lDecodeInputStream = new FileInputStream(aBitmapPath);
			            Bitmap lBitmap = BitmapFactory.decodeStream(lDecodeInputStream, null, lDecodeOptions); 
			           
			            lDecodeInputStream.close();
			 
				           // If decoding fails, no thumbnail file is written, so the next run
				           // tries this image again.
				           if (lBitmap != null) { 
				               
				               File lThumbOutputFile = new File(lThumbFilePath);
				               OutputStream fOut = new FileOutputStream(lThumbOutputFile);
			            		// The output is JPEG data at quality 85, even though the file
			            		// keeps the ".ksg" extension.
			            		lBitmap.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
	                       		fOut.flush();
	                       		fOut.close();
		           		 
				           		lBitmap.recycle();
	                       		System.gc();
				           } 

			            }

			    
			 }
		 	catch(IOException exception) {
				// The error is logged and swallowed, so the caller cannot tell whether a thumbnail
				// was written.
				exception.printStackTrace();
				
			}
		}
	
	/**
	 * Children are deleted first, because File.delete() does not remove a directory that still has
	 * entries. Return values are ignored.
	 */
	public static void deleteFilesRecursively(File file) {
	    if (file.isDirectory())
	        for (File child : file.listFiles())
	            deleteFilesRecursively(child);
	    file.delete();
	}

}
