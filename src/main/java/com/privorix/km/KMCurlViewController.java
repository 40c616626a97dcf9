/*
 * Drives a page-curl view over a downloaded book. The constructor finds the book's content
 * directory and reads the page entries from the BookMetaData.dksg XML file into a list. It then
 * gives the view a bitmap provider and a size observer. The view asks the provider for a page by
 * zero-based index, and the controller maps that index to a pageOrder, finds the image file name,
 * decodes a downsampled bitmap and caches it by index. Each new decode first empties the cache and
 * recycles its bitmaps, so the map holds at most one page at a time.
 */
package com.privorix.km;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class KMCurlViewController {

	private KMCurlView mCurlView;
	private String mBookRootDirectoryPath;
	/**
	 * Decoded page bitmaps keyed by view index; entries are added only in setBitmapForIndex, right
	 * after the cache has been emptied.
	 */
	private ConcurrentHashMap<Integer, Bitmap> mPageBitmapDictionary = new ConcurrentHashMap<Integer, Bitmap>();
	/**
	 * Pages in file order from the metadata; lookups scan it for a matching pageOrder, so the
	 * first entry with a given order wins.
	 */
	private ArrayList<KMPageInfo> mPageInfoList = new ArrayList<KMPageInfo>();
	private Context mContext;

	public KMCurlViewController(Context context, KMCurlView curlView,
			String bookIDToBeRead, int bookContentType) {

		mContext = context;

		mCurlView = curlView;

		KMBookStoreManager lBookStoreManager = KMBookStoreManager
				.sharedManager();

		mBookRootDirectoryPath = lBookStoreManager
				.getDownloadedBookContentDirectoryPath(bookIDToBeRead,
						bookContentType, mContext.getApplicationContext());

		// Metadata must be parsed before the provider is installed, because getBitmapCount reports
		// the size of this list as the page count.
		parseBookMetaData();

		mCurlView.setBitmapProvider(new KMBitmapProvider());
		mCurlView.setSizeChangedObserver(new KMSizeChangedObserver());
		mCurlView.setCurrentIndex(0);
		mCurlView.setBackgroundColor(Color.BLACK);

	}

	public void pause() {
		mCurlView.onPause();
	}

	public void resume() {
		mCurlView.onResume();
	}

	public void parseBookMetaData() {
		Document document = null;
		try {
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder documentBuilder = documentBuilderFactory
					.newDocumentBuilder();
			// The path is built by plain concatenation, so the content directory path must already
			// end with a separator; page image paths rely on the same rule.
			File file = new File(mBookRootDirectoryPath + "BookMetaData.dksg");
			document = documentBuilder.parse(file);
			document.getDocumentElement().normalize();
		} catch (ParserConfigurationException e) {
			System.out.println("XML parse error: " + e.getMessage());
		} catch (SAXException e) {
			System.out.println("Wrong XML file structure: " + e.getMessage());
		} catch (IOException e) {
			System.out.println("I/O exeption: " + e.getMessage());
		}

		// Nothing to read if the metadata file could not be parsed
		if (document == null) {
			return;
		}

		NodeList pagesNodes = document.getElementsByTagName("page");

		if (pagesNodes != null && pagesNodes.getLength() > 0) {
			for (int i = 0; i < pagesNodes.getLength(); i++) {
				Node node = pagesNodes.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					NodeList pageChilds = node.getChildNodes();
					// Stays -1 when a page has no pageOrder child, so lookups for pageOrder 1 and
					// up never match that page.
					int pageOrder = -1;
					String pageImage = null;
					ArrayList<KMPageViewPortInfo> viewPorts = new ArrayList<KMPageViewPortInfo>();
					for (int j = 0; j < pageChilds.getLength(); j++) {
						Node childNode = pageChilds.item(j);
						String nodeName = childNode.getNodeName();
						if (nodeName.equalsIgnoreCase("pageOrder")) {
							// A non-numeric value throws NumberFormatException, which nothing in
							// this method catches.
							pageOrder = Integer.parseInt(childNode
									.getTextContent());
						} else if (nodeName.equalsIgnoreCase("pageImage")) {
							pageImage = childNode.getTextContent();
						}
					}

					// Viewports are not read yet, the list stays empty
					KMPageInfo pageInfo = new KMPageInfo(pageOrder, pageImage,
							viewPorts);
					this.mPageInfoList.add(pageInfo);
				}
			}
		}
	}

	public void onDestroy() {
		minimizePageBitmapCache();
	}

	public void setCurrentPage(int pageOrder) {
		minimizePageBitmapCache();
		// Page orders start at 1 while view indexes start at 0, so pageOrder 3 becomes index 2.
		mCurlView.setCurrentIndex(pageOrder - 1);
	}

	String pageImagePathForIndex(int pageIndex) {
		String pageImageName = pageImageForIndex(pageIndex);
		if (pageImageName != null) {
			pageImageName = mBookRootDirectoryPath + pageImageName;
		}
		return pageImageName;
	}

	/**
	 * The argument is compared with each entry's pageOrder, not used as a list position; returns
	 * null when no entry matches.
	 */
	String pageImageForIndex(int pageIndex) {
		if (mPageInfoList != null) {
			String foundImageName = null;
			for (int i = 0; i < mPageInfoList.size(); i++) {
				KMPageInfo pageInfo = mPageInfoList.get(i);
				if (pageInfo.getPageOrder() == pageIndex) {
					foundImageName = pageInfo.getPageImageFileName();
					break;
				}
			}

			return foundImageName;
		}

		return null;
	}

	public Object getCurrentIndex() {
		return mCurlView.getCurrentIndex();
	}

	/**
	 * Index n shows pageOrder n+1, e.g. index 4 loads pageOrder 5. Does nothing when the index is
	 * already cached.
	 */
	public void setBitmapForIndex(int index, int width, int height) {
		if (!mPageBitmapDictionary.containsKey(index)) {
			int pageIndex = index + 1;

			String fileName = pageImageForIndex(pageIndex);
			if (fileName != null) {
				String filePath = mBookRootDirectoryPath + fileName;
				// Emptying the cache here recycles whatever page was decoded before, so only one
				// bitmap is held at a time.
				minimizePageBitmapCache();

				File imageFile = new File(filePath);
				
				Bitmap scaledBitmap = decodeFileForNewSize(imageFile, width, height);
					
				// A page that can't be decoded stays out of the map, which takes no null, and is
				// shown empty.
				if (scaledBitmap != null) {
					mPageBitmapDictionary.put(index, scaledBitmap);
				}
			}
		}
	}

	/**
	 * Decodes in two passes. The first reads only the image bounds, and the second decodes with a
	 * power-of-two sample size chosen from the larger target side against the larger image side.
	 * Returns null if the file can't be opened or decoded.
	 */
	private Bitmap decodeFileForNewSize(File bitmapFile, int scaleWidth, int scaleHeight) {
		Bitmap lBitmap = null;

		try {

			// Decode image size
			BitmapFactory.Options lOptions = new BitmapFactory.Options();
			lOptions.inJustDecodeBounds = true;
			lOptions.inPurgeable = true;
			lOptions.inScaled = true;

			FileInputStream lFileInputStream = new FileInputStream(bitmapFile);

			BitmapFactory.decodeStream(lFileInputStream, null, lOptions);

			lFileInputStream.close();

			// Find the correct scale value. It should be the power of 2.
			int lOriginalHeight = lOptions.outHeight;
			int lOriginalWidth = lOptions.outWidth;
			int lScale = 1;
			if (lOriginalHeight > scaleHeight || lOriginalWidth > scaleWidth) {
				double lMaximumScaleSide = Math.max(scaleWidth, scaleHeight);
				double lMaximumOriginalSide = Math.max(lOriginalHeight,
						lOriginalWidth);
				// Rounds log2(original/target) to a whole exponent. For a 2000x1500 image and an
				// 800x600 target, 800/2000 = 0.4 and log2(2.5) ≈ 1.32, which rounds to 1, so the
				// sample size is 2 and the result is 1000x750.
				lScale = (int) Math.pow(
						2,
						(int) Math.round(Math.log(lMaximumScaleSide
								/ lMaximumOriginalSide)
								/ Math.log(0.5)));
			}

			// Use options to decode a new bitmap
			BitmapFactory.Options lSampleOptions = new BitmapFactory.Options();
			lSampleOptions.inPurgeable = true;
			lSampleOptions.inScaled = true;
			lSampleOptions.inSampleSize = lScale;

			FileInputStream lSampleFileInputStream = new FileInputStream(
					bitmapFile);

			lBitmap = BitmapFactory.decodeStream(lSampleFileInputStream, null,
					lSampleOptions);

			lSampleFileInputStream.close();

		} catch (IOException e) {
		}

		return lBitmap;
	}

	public void minimizePageBitmapCache() {
		// Keys are copied to an array first so entries can be removed while looping; the
		// containsKey check skips keys that are already gone.
		Integer[] lAllKeys = new Integer[mPageBitmapDictionary.size()];
		lAllKeys = mPageBitmapDictionary.keySet().toArray(lAllKeys);

		for (int lIndex = 0; lIndex < lAllKeys.length; lIndex++) {
			Integer key = lAllKeys[lIndex];
			if (mPageBitmapDictionary.containsKey(key)) {
				Bitmap scaledBitmap = mPageBitmapDictionary.get(key);
				mPageBitmapDictionary.remove(key);
				
				if(scaledBitmap != null)
				{
					scaledBitmap.recycle();
					System.gc();
				}
			}
		}
	}

	public Bitmap getBitmapForIndex(int index, int width, int height) {
		// For a page with no image or one that failed to decode, this makes one more decode
		// attempt and may still return null.
		if (mPageBitmapDictionary.get(index) == null) {
			setBitmapForIndex(index, width, height);
		}

		return mPageBitmapDictionary.get(index);
	}

	/**
	 * Bitmap provider.
	 */
	private class KMBitmapProvider implements KMCurlView.BitmapProvider {

		@Override
		public Bitmap getBitmap(int width, int height, int index) {

			// setBitmapForIndex returns early for a cached index, so the following get retries the
			// decode only when the first attempt produced nothing.
			setBitmapForIndex(index, width, height);
			return getBitmapForIndex(index, width, height);
		}

		// Total Pages
		@Override
		public int getBitmapCount() {
			return mPageInfoList.size();
		}
	}

	private class KMSizeChangedObserver implements
			KMCurlView.SizeChangedObserver {
		@Override
		public void onSizeChanged(int w, int h) {
			// A square view counts as portrait and shows one page.
			if (w > h) {
				// Landscape: two pages
				mCurlView.setViewMode(2);
				mCurlView.setMargins(0.0f, 0.0f, 0.0f, 0.0f);
			} else {
				// Portrait: one page
				mCurlView.setViewMode(1);
				mCurlView.setMargins(0.0f, 0.0f, 0.0f, 0.0f);
			}
		}
	}

}
