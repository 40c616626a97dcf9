/*
 * Holds one page's order, image file name and view port list behind read-only getters. The list
 * passed in is stored and returned as the same object, not copied.
 */
package com.privorix.km;

import java.util.ArrayList;

public class KMPageInfo
{

	private ArrayList<KMPageViewPortInfo> mPageViewPorts;
	private int mPageOrder;
	private String mPageImageFileName;

	public KMPageInfo(int aPageOrder, String aPageImageFileName, ArrayList<KMPageViewPortInfo> aPageViewPorts) {
		super();

		mPageOrder = aPageOrder;
		mPageImageFileName = aPageImageFileName;
		mPageViewPorts = aPageViewPorts;
	}

	public int getPageOrder()
	{
		return mPageOrder;
	}

	public String getPageImageFileName()
	{
		return mPageImageFileName;
	}

	public ArrayList<KMPageViewPortInfo> getviewPortsInfo()
	{
		return mPageViewPorts;
	}

}
