/*
 * Loads a book's page layout from the XML file "BookMetaData.dksg" in the book's content directory
 * and serves it to a KMViewPortImageView. The constructor resolves the directory, optionally
 * unpacks test content, parses the metadata into mPageInfoList, optionally validates it, and only
 * then attaches the two inner providers, so the view never queries an empty model. The providers
 * read the shared page list, which is addressed by 1-based page order, and the bitmap map, which
 * the controller fills on demand and keeps to at most one entry.
 */
package com.privorix.km;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class KMViewPortController {
	
	private static final String TAG = "KMViewPortController::";
	
	/**
	 * Both switches are only read in the constructor; when true they add test unpacking and
	 * metadata checks that only write to the log.
	 */
	private boolean mIsTestingBookContent = false;
	private boolean mValidateBookMetaData = false;
	
	
	private Context mContext;	
	private KMViewPortImageView mViewPortImageView;
	/**
	 * Keyed by 1-based page order; setBitmapForIndex empties it before each new decode, so it
	 * holds at most one page, whose value may be null if decoding failed.
	 */
	private HashMap <Integer, Bitmap> mPageBitmapDictionary = new HashMap<Integer, Bitmap>();
	/**
	 * File names are appended to this path by plain concatenation, so it must end with a
	 * separator.
	 */
	private String mBookRootDirectoryPath;
	/**
	 * Pages in the order they appear in the metadata, not sorted; lookups at position order - 1
	 * assume that page N is the Nth element.
	 */
	private ArrayList<KMPageInfo> mPageInfoList             = new ArrayList<KMPageInfo>();
	
	
	public KMViewPortController(Context aContext, KMViewPortImageView aKMViewPortImageView, String aBookID, int aBookContentType) 
	{
		mContext 			= aContext;
		mViewPortImageView 	= aKMViewPortImageView;
		
		KMBookStoreManager lBookStoreManager = KMBookStoreManager.sharedManager();
		mBookRootDirectoryPath = lBookStoreManager.getDownloadedBookContentDirectoryPath(aBookID, aBookContentType, mContext.getApplicationContext());
		
		// The test content is unpacked while the path still names the book directory, because
		// setupForTestingBookContent looks for content.zip there; only afterwards is the path
		// moved to the unpacked content folder.
		if (mIsTestingBookContent) {
			setupForTestingBookContent();
			mBookRootDirectoryPath += "Testing/content/";
		}
		
		parseBookMetaData();
		
		if(mValidateBookMetaData) {
			validateBookMetaData();
		}

		mViewPortImageView.setBitmapProvider(new KMViewPortBitmapProvider());
		mViewPortImageView.setViewPortInfoProvider(new KMViewPortInfoProvider());
	}
	
	/**
	 * Deletes children before the directory itself, because a directory must be empty before it
	 * can be deleted.
	 */
	private void deleteFilesRecursively(File file) {
	    if (file.isDirectory()) {
	        for (File child : file.listFiles())
	        	deleteFilesRecursively(child);
	    }
	    file.delete();
	}

	
	/**
	 * Replaces aDestinationDirectory with the contents of the zip at aTargetFilePath, recreating
	 * folder structure; zip and I/O failures go to the caller, while failures while closing are
	 * only logged.
	 */
	private void unzipFile(String aTargetFilePath,String aDestinationDirectory) throws ZipException, IOException  
	{ 
	    int BUFFER = 8192;
	    BufferedOutputStream dest = null; 
	    InputStream is = null; 
	    ZipEntry entry; 
	    ZipFile zipfile = null; 
	    
	    File lFile = new File(aDestinationDirectory);
	    // Any earlier extraction is removed first, so files from an old archive cannot remain
	    // beside the new ones.
	    if(lFile.exists()) {
	    	deleteFilesRecursively(lFile);
	    }
	    
	    try {
			zipfile = new ZipFile(aTargetFilePath); 
			// The trailing separator makes the prefix test exact: with destination "/a/Testing", a
			// sibling "/a/TestingX/f" does not match "/a/Testing/".
			String lDestinationCanonicalPath = new File(aDestinationDirectory).getCanonicalPath() + File.separator;
			Enumeration<?> e = zipfile.entries(); 
			while(e.hasMoreElements()) { 
			    entry = (ZipEntry) e.nextElement(); 
			    // Entry names are relative paths inside the archive and may contain "..".
			    File destinationFilePath = new File(aDestinationDirectory, entry.getName());
			    
			    // skip entries whose names point outside the destination directory
			    if (!destinationFilePath.getCanonicalPath().startsWith(lDestinationCanonicalPath)) {
			    	continue;
			    }
			 
			    //create the parent directory structure if needed 
			    if (entry.isDirectory()){ 
			    	if (!destinationFilePath.exists()) {
			    		destinationFilePath.mkdirs(); 
			    	}
					continue;
			    }
			    
			    // Archives need not hold explicit directory entries, so a file's parent folders
			    // are created here when missing.
			    if (!destinationFilePath.getParentFile().exists()) {
			    	destinationFilePath.getParentFile().mkdirs();
			    }
			 
			    is = zipfile.getInputStream(entry); 
			    int currentByte; 
			    // establish buffer for writing file 
			    byte data[] = new byte[BUFFER]; 
			 
			    // write the current file to the destination 
			    dest = new BufferedOutputStream(new FileOutputStream(destinationFilePath), 4096); 
			 
			    // read next entry bytes from zip file and write to destination 
			    while ( (currentByte = is.read(data)) != -1) { 
			        // read returns how many bytes it filled, which may be fewer than the 8192-byte
			        // buffer, so only that count is written.
			        dest.write(data, 0, currentByte); 
			        dest.flush();
			    } 
			    is.close();
			    dest.close();
			} 
		}
	    finally {
	    	try {
			    if (is != null) {
			    	is.close();
			    }
			    if (dest != null) { 
			    	dest.close();
			    }
			    if (zipfile != null) {
			    	zipfile.close();
			    }
	    	} catch (IOException lException) {
				Log.e(TAG + "unzipFile", "IOException");
				lException.printStackTrace();
			}
		}
	}
	
	/**
	 * Expands content.zip in the book directory into a "Testing" subfolder; the constructor then
	 * reads from "Testing/content/", so the archive is expected to hold a top-level "content"
	 * folder.
	 */
	public void setupForTestingBookContent() {
		
		String lTargetFilePath = mBookRootDirectoryPath + "content.zip";
		String lDestinationDirectoryPath = mBookRootDirectoryPath + "Testing/";
		
		boolean lIsFileAvailable =  new File(lTargetFilePath).exists();
		if(lIsFileAvailable) {
		
		 
			try {
				unzipFile(lTargetFilePath, lDestinationDirectoryPath);
			} 
			catch (ZipException lException) {
				Log.e( TAG + "backgroundProcessDone",  "ZipException");
				lException.printStackTrace();
			}
			catch (IOException lException) {
				Log.e( TAG + "backgroundProcessDone",  "IOException");
				lException.printStackTrace();
			} 
			finally {
								 
				// Runs whether or not extraction succeeded, so the archive is removed after any
				// attempt and a later run finds nothing to unpack.
				File lTargetFile = new File(lTargetFilePath);
				if(lTargetFile.exists()) {
					deleteFilesRecursively(lTargetFile);
				}
				
			}
		}
	}
	
	/**
	 * Checks the parsed model against the files and only logs each problem under the "ILLBOOK"
	 * tag; the model is not changed and reading continues after each finding.
	 */
	private void validateBookMetaData() {
	
		if (mPageInfoList == null) {
			return;
		}
		
		try {
			
			int lCountOfPages = mPageInfoList.size();
			
			for (int lPageIndex = 1; lPageIndex <= lCountOfPages; lPageIndex++) {
				KMPageInfo lPageInfo = mPageInfoList.get(lPageIndex - 1);
				
				// Checking whether the page order is in right order or not. 
				// If it is not in right order then log the error.
				if (lPageInfo.getPageOrder() != lPageIndex) {
					Log.e("ILLBOOK", "Page Order of the book is not in proper order for the book" + mBookRootDirectoryPath);
				}
				
				// Checking for the page image correctness
				String lCompletePagePathURL = mBookRootDirectoryPath + lPageInfo.getPageImageFileName();
				File lImageFile = new File(lCompletePagePathURL);
				// These stay 0 if the image file is missing, so every view port of that page with
				// a non-zero size also logs as larger than the image.
				int lOriginalHeight = 0;
				int lOriginalWidth = 0;
				
				if (!lImageFile.exists()) {
					Log.e("ILLBOOK", "Page Image of the page" + lPageIndex + " is not present for the book" + mBookRootDirectoryPath);
				}
				else {
					BitmapFactory.Options lOptions = new BitmapFactory.Options(); 
			        // Only the header is decoded, filling outWidth and outHeight without
			        // allocating pixels; an undecodable file leaves them at 0 or below, which the
			        // next check catches.
			        lOptions.inJustDecodeBounds = true;
			        
			        // Read only the image bounds
			        FileInputStream lFileInputStream = new FileInputStream(lImageFile); 
			        BitmapFactory.decodeStream(lFileInputStream, null, lOptions);
			        lFileInputStream.close();
			        
			        lOriginalHeight = lOptions.outHeight; 
			        lOriginalWidth = lOptions.outWidth; 
			         
			        if(lOriginalHeight == 0 || lOriginalWidth == 0) {
						Log.e("ILLBOOK", "Page Image of the page" + lPageIndex + " is corrupt for the book" + mBookRootDirectoryPath);
					}
				}

				
				
				ArrayList<KMPageViewPortInfo> lArrayOfViewPortInfo = lPageInfo.getviewPortsInfo();
				
				if(lArrayOfViewPortInfo == null) {
					Log.e("ILLBOOK", "View port for every page of the book is not present in the book" + mBookRootDirectoryPath);
				}
				else {
					int lCountOfViewPortInfo = lArrayOfViewPortInfo.size();
					for(int lViewPortIndex = 1; lViewPortIndex <= lCountOfViewPortInfo; lViewPortIndex++) {
						
						KMPageViewPortInfo lPageViewPortInfo = lArrayOfViewPortInfo.get(lViewPortIndex - 1);
						
						// Checking whether the view port order is in right order or not
						if(lPageViewPortInfo.getViewPortOrder() != lViewPortIndex)
						{
							Log.e("ILLBOOK", "" + lViewPortIndex + ": View port Order of the page " + lPageIndex+ " is not in proper order for the book" + mBookRootDirectoryPath);
						}
						
						RectF lRect = lPageViewPortInfo.getViewPortRect();
						// The float difference is truncated to int, so a width of 1.9 becomes 1
						// and is reported as too small.
						int lRectWidth = (int) (lRect.right - lRect.left);
						if (lRectWidth <= 1) {
							Log.e("ILLBOOK", "" + lViewPortIndex + ": View port rect left and right co-ordinate is not proper for page:" + lPageIndex + mBookRootDirectoryPath);
						}
						
						int lRectHeight = (int) (lRect.bottom - lRect.top);
						
						if(lRectHeight <= 1) {
							Log.e("ILLBOOK", "" + lViewPortIndex + ": View port rect top and bottom co-ordinate is not proper for page:" + lPageIndex + mBookRootDirectoryPath);
						}
						
						// The absolute values are taken after the size checks, so a reversed
						// rectangle logs as too small and is then still compared by its magnitude
						// against the image.
						lRectWidth = Math.abs(lRectWidth);
						lRectHeight = Math.abs(lRectHeight);
						
						if (lRectWidth > lOriginalWidth) {
							Log.e("ILLBOOK", "" + lViewPortIndex + ": View port rect, width is greater than image width for page:" + lPageIndex + mBookRootDirectoryPath);
						}
		
						if (lRectHeight > lOriginalHeight) {
							Log.e("ILLBOOK", "" + lViewPortIndex + ": View port rect, heigh is greater than image width for page:"+ lPageIndex + mBookRootDirectoryPath);
						}
					}	
				}
			}
		} 

		catch (IOException exception) {
			
		}
		
	}

	
	/**
	 * Appends one KMPageInfo per page element to mPageInfoList; each call adds to what is already
	 * there, so calling it twice lists every page twice.
	 */
	public void parseBookMetaData() {
		
		Document document = null; 
		//an instance of factory that gives a document builder 
		
		try {
			
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			
			//an instance of builder to parse the specified xml file 
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			
			// never resolve external entities
			documentBuilder.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			
			File file = new File(mBookRootDirectoryPath + "BookMetaData.dksg");
			document = documentBuilder.parse(file); 
			document.getDocumentElement().normalize(); 
		} 
		catch (ParserConfigurationException exception) 
		{ 
			System.out.println("XML parse error: " + exception.getMessage()); 
		} 
		catch (SAXException exception) 
		{ 
			System.out.println("Wrong XML file structure: " + exception.getMessage()); 
		} 
		catch (IOException exception) 
		{ 
			System.out.println("I/O exeption: " + exception.getMessage()); 
		} 
		
		// nothing to read if the metadata could not be parsed
		if (document == null) {
			// Parse failures are printed and leave the page list empty, so providers report zero
			// pages.
			return;
		}
				
		// read the pages information first
		NodeList pagesNodes = document.getElementsByTagName("page");
		
		// getElementsByTagName matches "page" elements at any depth, in document order.
		if(pagesNodes != null && pagesNodes.getLength() > 0) {
			
			Node pageNode;
			int pageNodeIndex;
			// page's child node ("pageOrder", "pageImage", "viewPorts");
			Node pageChildNode;
			int pageOrder = -1;
			String pageImage = null;
			NodeList pageChilds;
			int pageChildsIndex;
			ArrayList<KMPageViewPortInfo> viewPorts;

			// viewPorts node
			Node viewPortsNode;
			// viewPort's child node ("viewPortOrder", "viewPortRect");
			int viewPortOrder = -1;
			NodeList viewPortChilds;
			int viewPortChildsIndex;
			NodeList viewPortsChilds;
			int viewPortsChildsIndex;
			// viewPortRect
			String viewPortRects;
			String[] axies;
			float left = 0.0f;
			float top = 0.0f;
			float right = 0.0f;
			float bottom = 0.0f;
			RectF viewPortRect = null;
			
			for (pageNodeIndex = 0; pageNodeIndex < pagesNodes.getLength(); pageNodeIndex++) {
				pageNode = pagesNodes.item(pageNodeIndex);
				if(pageNode.getNodeType() == Node.ELEMENT_NODE) {
					pageChilds = pageNode.getChildNodes(); 
					// Reset for each page so a page that lacks a child element gets -1 or null
					// rather than the previous page's value.
					pageOrder = -1;
					pageImage = null;
					viewPorts = new ArrayList<KMPageViewPortInfo>();;
					
					for (pageChildsIndex = 0; pageChildsIndex < pageChilds.getLength(); pageChildsIndex++) {
						pageChildNode = pageChilds.item(pageChildsIndex);
						
						String pageChildNodeName = pageChildNode.getNodeName();
						if (pageChildNodeName.equalsIgnoreCase("pageOrder")) {
							// A non-numeric order throws NumberFormatException, which none of the
							// catches above handles, so it leaves this method.
							pageOrder = Integer.parseInt(pageChildNode.getTextContent());
						}
						else if (pageChildNodeName.equalsIgnoreCase("pageImage")) {
							pageImage = pageChildNode.getTextContent();
						}
						else if (pageChildNodeName.equalsIgnoreCase("viewPorts")) {
							viewPortsChilds = pageChildNode.getChildNodes();
							
							for (viewPortsChildsIndex = 0; viewPortsChildsIndex < viewPortsChilds.getLength(); viewPortsChildsIndex++) {
								viewPortsNode = viewPortsChilds.item(viewPortsChildsIndex);
								if (viewPortsNode.getNodeName().equalsIgnoreCase("viewPort")) {
									viewPortChilds = viewPortsNode.getChildNodes();
									viewPortOrder = -1;
									viewPortRect = null;
									for (viewPortChildsIndex = 0; viewPortChildsIndex < viewPortChilds.getLength(); viewPortChildsIndex++) {
										Node viewPortChildNode = viewPortChilds.item(viewPortChildsIndex);
										String viewPortChildNodeName = viewPortChildNode.getNodeName();
										if (viewPortChildNodeName.equalsIgnoreCase("viewPortOrder")) {
											viewPortOrder = Integer.parseInt(viewPortChildNode.getTextContent());
										} 
										else if (viewPortChildNodeName.equalsIgnoreCase("viewPortRect")) {
											viewPortRects = viewPortChildNode.getTextContent();
											// The rectangle text is "left,top,right,bottom" with
											// optional spaces: "10, 20, 110, 220" becomes
											// RectF(10, 20, 110, 220); fewer than four parts
											// throws ArrayIndexOutOfBoundsException.
											axies = viewPortRects.split(",");
											left = Float.parseFloat(axies[0].trim());
											top = Float.parseFloat(axies[1].trim());
											right = Float.parseFloat(axies[2].trim());
											bottom = Float.parseFloat(axies[3].trim());
											viewPortRect = new RectF(left, top, right, bottom);
										}
										
									}
									
									// A viewPort with no order or rectangle is still added,
									// carrying -1 or null.
									KMPageViewPortInfo pageViewPort = new KMPageViewPortInfo(viewPortOrder, viewPortRect);
									viewPorts.add(pageViewPort);
								}
							}
						}
					}					
					
					KMPageInfo pageInfo = new KMPageInfo(pageOrder, pageImage, viewPorts);
					mPageInfoList.add(pageInfo);
				}
			}
		} 
	}

	/**
	 * Recycles every cached page bitmap and resets the view's zoom and pan.
	 */
	public void onDestroy() {
	
		// Remove all the pages and clear the bitmap dictionary
		
		minimizePageBitmapCache();
		
		mViewPortImageView.resetScalingAndTranslatingfactors();
	}
	
	/**
	 * Loads the image for page order aPageIndex unless it is already cached; an order with no page
	 * leaves the cache unchanged, and the old page is freed before the new one is decoded.
	 */
	public void setBitmapForIndex(int aPageIndex) {
		
		// If already present do not set the bitmap
		// get image path from Page Models
		// remove from bitmap cache
		// clear the bitmap cache
		// search if bitmap exist in the dictionary
		// if not exist into the list then add
		
		if (!mPageBitmapDictionary.containsKey(aPageIndex)) {
			String lPageImageName = pageImageForIndex(aPageIndex);
			if(lPageImageName != null) {
				String lPageImagePath = mBookRootDirectoryPath +  lPageImageName ;
				minimizePageBitmapCache();
				Bitmap lBitmap = BitmapFactory.decodeFile(lPageImagePath);
				mPageBitmapDictionary.put(aPageIndex, lBitmap);
			}
		}
	}
	
	/**
	 * The view is given aPageOrder - 1, so order 5 is passed as 4, and view port 1, before it is
	 * told to change page.
	 */
	public void setCurrentPage(int aPageOrder) {
		
		int lPagePlayOrder = aPageOrder - 1;
		mViewPortImageView.setPageOrder(lPagePlayOrder);
		int lViewPortOrder = 1;
		mViewPortImageView.setViewPortOrder(lViewPortOrder);
		mViewPortImageView.changeToNextPage();
	}
	
	/**
	 * Returns null when no page has this order, otherwise the book directory joined with the
	 * page's image name.
	 */
	String pageImagePathForIndex(int aPageIndex) {
		
		// get image name from models
		// return

		String lImageName =  pageImageForIndex(aPageIndex);
		if(lImageName != null) {
			lImageName = mBookRootDirectoryPath + lImageName;
		}
		return lImageName;
	}
	
	/**
	 * A linear search by page order, not list position; with duplicate orders the first match
	 * wins.
	 */
	String pageImageForIndex(int aPageIndex) {
	
		if (mPageInfoList == null) {
			return null;
		}

		String lImageName = null;
		KMPageInfo lPageInfo;
		for (int lInnerPageIndex = 0; lInnerPageIndex < mPageInfoList.size(); lInnerPageIndex++) {
			lPageInfo = mPageInfoList.get(lInnerPageIndex);
			
			if (lPageInfo.getPageOrder() == aPageIndex) {
				lImageName = lPageInfo.getPageImageFileName();
				break;
			}
		}
			
		return lImageName;
	}
	
	/**
	 * The keys are copied into an array first because removing entries while iterating keySet
	 * directly would throw ConcurrentModificationException.
	 */
	public void minimizePageBitmapCache() {
		
		     Integer[] lAllKeys = new Integer[mPageBitmapDictionary.size()];
		     //returns array of pointers to keys
		     Integer[] lKeyArray = mPageBitmapDictionary.keySet().toArray(lAllKeys);
		     
		     for (int lIndex = 0; lIndex < lKeyArray.length; lIndex++) {
		    	
		    	 Integer key = lKeyArray[lIndex];
		    	 if (mPageBitmapDictionary.containsKey(key)) {
		    		 Bitmap scaledBitmap = mPageBitmapDictionary.get(key);
		    		 mPageBitmapDictionary.remove(key);
		    		 
		    		 if (scaledBitmap != null){
		    		 	// recycle frees the pixel memory at once; the bitmap must not be drawn
		    		 	// afterwards.
		    		 	scaledBitmap.recycle();
		    		 	System.gc();
		    		 }
		    	 }
		    }
	}
	
	/**
	 * Serves the image view page bitmaps by 1-based page order, decoding on first request.
	 */
	private class KMViewPortBitmapProvider implements KMViewPortImageView.BitmapProvider
	{
		@Override
		public Bitmap getBitmap(int aPageIndex) {
			setBitmapForIndex(aPageIndex);
			// Returns null if the page order is unknown or its image could not be decoded.
			return mPageBitmapDictionary.get(aPageIndex);
		}

		@Override
		public int getBitmapCount() {
			return mPageInfoList.size();
		}
	}
	
	private class KMViewPortInfoProvider implements KMViewPortImageView.ViewPortInfoProvider 
	{
		@Override
		public RectF getViewPortsRectForPageIndexAndViewPortIndex(int aPageIndex, int aViewPortIndex) {
		
			KMPageViewPortInfo lViewPortInfo = getViewPortInfoForPageOrderAndViewPortOrder(aPageIndex, aViewPortIndex);
			return lViewPortInfo == null ? null : lViewPortInfo.getViewPortRect();
			
		}
		
		@Override
		public int getViewPortCountsForPageIndex(int aPageOrder) {
			
			// Get the view port array for that page index

			int lPagePlayOrder = aPageOrder - 1;
			
			int lViewPortCount = 0;
			
			if (lPagePlayOrder >= 0 && lPagePlayOrder < mPageInfoList.size())
			{
				KMPageInfo lPageInfo = mPageInfoList.get(lPagePlayOrder);

				ArrayList<KMPageViewPortInfo> lViewPorts = lPageInfo.getviewPortsInfo();
				lViewPortCount =  lViewPorts.size();
			}
			return lViewPortCount;
		}

		@Override
		
		// Returns the first view port of the page that contains the point,
		// or null if none does.
		
		public KMPageViewPortInfo getViewPortInfoForTouchPointsOnPage(
				PointF aLandingPoint, int aPageIndex) {
			
			// aPageIndex must be from 1 to the page count, otherwise get throws
			// IndexOutOfBoundsException.
			int lPagePlayOrder = aPageIndex - 1;
			KMPageInfo lPageInfo      = mPageInfoList.get(lPagePlayOrder);
			
			KMPageViewPortInfo lViewPortInfo = null;
			RectF lViewPortRect;
			
			ArrayList<KMPageViewPortInfo> lViewPorts = lPageInfo.getviewPortsInfo();
			if (lViewPorts != null) {
				
				for (int i = 0; i < lViewPorts.size(); i++) {
					lViewPortInfo = lViewPorts.get(i);
					lViewPortRect = lViewPortInfo.getViewPortRect();
					// A view port without a rectangle in the metadata can't be touched.
					if (lViewPortRect != null && lViewPortRect.contains(aLandingPoint.x, aLandingPoint.y)) {
						
							return lViewPortInfo;
					}
					else {
						// Cleared on each miss so that finishing the loop without a hit returns
						// null instead of the last view port checked.
						lViewPortInfo = null;
					}
				}
				return lViewPortInfo;
			}
			return null;
		}
		
		/**
		 * Finds the view port whose stored order equals aViewPortOrder rather than taking a list
		 * position, so gaps in the orders are tolerated; aPageOrder must lie from 1 to the page
		 * count.
		 */
		public KMPageViewPortInfo getViewPortInfoForPageOrderAndViewPortOrder(int aPageOrder, int aViewPortOrder) {
			
			int lPagePlayOrder = aPageOrder - 1;
			int lViewPortIndex = aViewPortOrder - 1;

			KMPageInfo lPageInfo = mPageInfoList.get(lPagePlayOrder);
			
			
			KMPageViewPortInfo lViewPortInfo = null;
			
			ArrayList<KMPageViewPortInfo> lViewPorts = lPageInfo.getviewPortsInfo();
			if (lViewPorts != null) {
				
				for (int i = 0; i < lViewPorts.size(); i++) {
					lViewPortInfo = lViewPorts.get(i);
					// Returns the first match; with orders 1, 2, 2 a request for 2 returns the
					// second element.
					if (lViewPortInfo.getViewPortOrder() == aViewPortOrder) {
						
							return lViewPortInfo;
					}
					else {
						lViewPortInfo = null;
					}
				}
				return lViewPortInfo;
			}
			return null;
		}
		
	}
}
