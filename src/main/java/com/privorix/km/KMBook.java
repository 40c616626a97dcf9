package com.privorix.km;

import android.util.Log;

/**
 * Catalogue entry for one book. Version and status come from the store listing, and the local
 * version and the two update flags are kept on the device.
 */
public class KMBook {

	/**
	 * No default is set. updateBook splits this value, so it must be set before updateBook is
	 * called.
	 */
	private String	mLocalVersion;
	private boolean	mIsUpdationNeeded	= false;
	/**
	 * Set while a metadata refresh thread runs for this book. updateBook checks it so that a
	 * second thread is not started for the same book.
	 */
	private boolean	mIsUpdatingXML		= false;

	public KMBook() {
	}

	public KMBook(String id, String version, String title,
			String description, String price, String rating,
			String thumbnailURLString, String previewURLString,
			String contentURLString, String publicationName,
			String publicationYear, String publicationLanguage) {
		mId = id;
		mVersion = version;
		mTitle = title;
		mDescription = description;
		mPrice = price;
		mRating = rating;
		mThumbnailURLString = thumbnailURLString;
		mPreviewURLString = previewURLString;
		mContentURLString = contentURLString;
		mPublicationName = publicationName;
		mPublicationYear = publicationYear;
		mPublicationLanguage = publicationLanguage;
	}

	/**
	 * @return the mLocalVersion
	 */
	public String getLocalVersion() {
		return mLocalVersion;
	}

	/**
	 * @param mLocalVersion
	 *            the mLocalVersion to set
	 */
	public void setLocalVersion(String mLocalVersion) {
		this.mLocalVersion = mLocalVersion;
	}

	/**
	 * @return the mIsUpdationNeeded
	 */
	public boolean isUpdationNeeded() {
		return mIsUpdationNeeded;
	}

	/**
	 * @param mIsUpdationNeeded
	 *            the mIsUpdationNeeded to set
	 */
	public void setUpdationNeeded(boolean mIsUpdationNeeded) {
		this.mIsUpdationNeeded = mIsUpdationNeeded;
	}

	/**
	 * @return the mIsUpdatingXML
	 */
	public boolean isUpdatingXML() {
		return mIsUpdatingXML;
	}

	/**
	 * @param mIsUpdatingXML
	 *            the mIsUpdatingXML to set
	 */
	public void setUpdatingXML(boolean mIsUpdatingXML) {
		this.mIsUpdatingXML = mIsUpdatingXML;
	}

	private String		mId;
	private String		mVersion;
	private String		mTitle;
	private String		mDescription;
	private String		mPrice;
	private String		mRating;
	private String		mThumbnailURLString;
	private String		mPreviewURLString;
	private String		mContentURLString;
	private String		mPublicationName;
	private String		mPublicationYear;
	private String		mPublicationLanguage;
	private int			mStatus;

	/**
	 * @return the mId
	 */
	public String getId() {
		return mId;
	}

	/**
	 * @return the mVersion
	 */
	public String getVersion() {
		// Fills the field lazily, so this getter never returns null. A missing version reads as
		// "1.0", and updateBook can split it without a null check.
		if (mVersion == null) {
			mVersion = "1.0";
		}
		return mVersion;
	}

	/**
	 * @return the mTitle
	 */
	public String getTitle() {
		return mTitle;
	}

	/**
	 * @return the mDescription
	 */
	public String getDescription() {
		return mDescription;
	}

	/**
	 * @return the mPrice
	 */
	public String getPrice() {
		return mPrice;
	}

	/**
	 * @return the mRating
	 */
	public String getRating() {
		return mRating;
	}

	/**
	 * @return the mThumbnailURLString
	 */
	public String getThumbnailURLString() {
		return mThumbnailURLString;
	}

	/**
	 * @return the mPreviewURLString
	 */
	public String getPreviewURLString() {
		return mPreviewURLString;
	}

	/**
	 * @return the mContentURLString
	 */
	public String getContentURLString() {
		return mContentURLString;
	}

	/**
	 * @return the mPublicationName
	 */
	public String getPublicationName() {
		return mPublicationName;
	}

	/**
	 * @return the mPublicationYear
	 */
	public String getPublicationYear() {
		return mPublicationYear;
	}

	/**
	 * @return the mPublicationLanguage
	 */
	public String getPublicationLanguage() {
		return mPublicationLanguage;
	}

	/**
	 * @return the mStatus
	 */
	public int getStatus() {
		return mStatus;
	}

	/**
	 * @param mId
	 *            the mId to set
	 */
	public void setId(String mId) {
		this.mId = mId;
	}

	/**
	 * @param mVersion
	 *            the mVersion to set
	 */
	public void setVersion(String mVersion) {
		// Null becomes "1.0", as in getVersion. An empty string is kept as it is and does not get
		// the default.
		if (mVersion != null)
			this.mVersion = mVersion;
		else
			this.mVersion = "1.0";
	}

	/**
	 * @param mTitle
	 *            the mTitle to set
	 */
	public void setTitle(String mTitle) {
		this.mTitle = mTitle;
	}

	/**
	 * @param mDescription
	 *            the mDescription to set
	 */
	public void setDescription(String mDescription) {
		this.mDescription = mDescription;
	}

	/**
	 * @param mPrice
	 *            the mPrice to set
	 */
	public void setPrice(String mPrice) {
		this.mPrice = mPrice;
	}

	/**
	 * @param mRating
	 *            the mRating to set
	 */
	public void setRating(String mRating) {
		this.mRating = mRating;
	}

	/**
	 * @param mThumbnailURLString
	 *            the mThumbnailURLString to set
	 */
	public void setThumbnailURLString(String mThumbnailURLString) {
		this.mThumbnailURLString = mThumbnailURLString;
	}

	/**
	 * @param mPreviewURLString
	 *            the mPreviewURLString to set
	 */
	public void setPreviewURLString(String mPreviewURLString) {
		this.mPreviewURLString = mPreviewURLString;
	}

	/**
	 * @param mContentURLString
	 *            the mContentURLString to set
	 */
	public void setContentURLString(String mContentURLString) {
		this.mContentURLString = mContentURLString;
	}

	/**
	 * @param mPublicationName
	 *            the mPublicationName to set
	 */
	public void setPublicationName(String mPublicationName) {
		this.mPublicationName = mPublicationName;
	}

	/**
	 * @param mPublicationYear
	 *            the mPublicationYear to set
	 */
	public void setPublicationYear(String mPublicationYear) {
		this.mPublicationYear = mPublicationYear;
	}

	/**
	 * @param mPublicationLanguage
	 *            the mPublicationLanguage to set
	 */
	public void setPublicationLanguage(String mPublicationLanguage) {
		this.mPublicationLanguage = mPublicationLanguage;
	}

	/**
	 * @param status
	 *            the status to set
	 */
	public void setStatus(int status) {
		// Logged before the assignment so that both the old and the new value appear in the
		// message.
		Log.d("READER", mId + " status changes from " + mStatus + " to "
				+ status);
		this.mStatus = status;
	}

	public boolean canBePurchased() {
		// Only statuses 0 and 4 allow purchase. Every other value returns false, including 3,
		// which the download manager sets after a metadata refresh.
		return (mStatus == 0 || mStatus == 4);
	}

}
