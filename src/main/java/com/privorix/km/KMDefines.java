/*
 * Shared constants for the package: file and database names, integer codes for content type,
 * download status, reading mode and language, book status strings, dictionary key names, request
 * address prefixes, and the message IDs used with KMMessageNotificationManager. Fields declared
 * without final can be reassigned while the app runs; the final ones cannot.
 */
package com.privorix.km;

public class KMDefines {

	public static final String KMBookMetaDataFileName = "BookMetaData.dksg";
	/**
	 * Suffix string kept apart from the page file extension on the next line; how the two are
	 * joined into a file name is not done in this class.
	 */
	public static final String KMBookPageThumbnailFileNameSuffix = "_T";
	public static final String KMBookPageFileExtension	= "ksg";
	/*	Page Index	*/
	public static final int KKMPageThumbnailImageViewTagIdOffset 	= 1000;
	/**
	 * Width and height keep a 2:3 ratio (150 / 225 = 2 / 3), so changing one without the other
	 * changes the thumbnail shape.
	 */
	public static final int KKMPageThumbnailImageViewWidth 			= 150;
	public static final int KKMPageThumbnailImageViewHeight			= 225;
	public static final int KKMPageThumbnailImageViewSideMargin 	= 5;
	
	// Supported menu item tags;
	public static final int EKMMenuItemPageIndex	= 101;
	
	/**
	 * Integer language codes, separate from the language name strings further down; the two sets
	 * are not linked by any code here.
	 */
	public static final int EKMLanguageEnglish	=	1;
	public static final int EKMLanguageSpanish	=	2;
	
    /**
     * KMDownload.getURL picks the preview address only when its type equals this 0; any other
     * value, including 1 below, selects the full content address.
     */
    public static final int EKMBookContentTypePreviewOnly			=	0;
    public static final int EKMBookContentTypeFullContent			=	1;
	
	/*	Book Download status	*/
	public static final int EKMBookDownloadStatusNone			=	0;
	/**
	 * Download status codes run 0 to 4 and must stay distinct, since a status is a single int.
	 */
	public static final int EKMBookDownloadStatusStarted			=	1;
    public static final int EKMBookDownloadStatusDownloading		=	2;
    public static final int EKMBookDownloadStatusDownloaded			=	3;
    public static final int EKMBookDownloadStatusFailed			=	4;
    
    
	/*	Book Reading Mode	*/
	public static final int EKMBookReadingModePanelToPanel 			= 0;
	public static final int EKMBookReadingModePageCurl	 			= 1;
    
	/**
	 * Status values are plain strings, so they must match exactly wherever a stored status is
	 * compared.
	 */
	public static final String KMBookStatusUnknown			=	"Unknown";
	public static final String KMBookStatusPurchased 		= 	"Purchased";
	public static final String KMBookStatusUserRefunded 	= 	"UserRefunded";
	public static final String KMBookStatusUserDeleted 		= 	"UserDeleted";
	public static final String KMBookStatusDownloaded 		= 	"Downloaded";
	
	/**
	 * Ends in '?' so query parameters can be appended directly.
	 */
	public static String KMBookListURLString	 	= "http://books.example:8080/StoreAndroid/resources/books/list?";
	
	/**
	 * Ends in "bookid=" so a book ID is appended with no separator.
	 */
	public static String KMBookXMLURLString	 	= "http://books.example:8080/StoreAndroid/resources/books/metadata?bookid=";
	
	public static String KMUserID	 				= "USER_ID_PLACEHOLDER";
	public static String KMPassword	 				= "PASSWORD_PLACEHOLDER";
	
	public static String KMPublisherKingStone	 	= "KingStone";
	public static String KMPublisherGalaxy	 		= "Galaxy";
	
	/**
	 * The value is copied when the class initializes, so reassigning KMPublisherKingStone later
	 * does not change this default.
	 */
	public static String KMDefaultPublisher	 		= KMPublisherKingStone;
	
	public static String KMLanguageEnglish	 		= "English";
	public static String KMLanguageSpanish	 		= "Spanish";
	
	/**
	 * Copied the same way as the default publisher: later changes to KMLanguageEnglish do not
	 * reach it.
	 */
	public static String KMDefaultLanguage	 		= KMLanguageEnglish;
	
	
	
	/**
	 * Key names for book fields; a reader and a writer of the same data must use the same key.
	 */
	public static final String KMKeyBookTitle				= "Title";
	public static final String KMKeyBookID 				= "ID";
	public static final String KMKeyBookRating			= "Rating";
	public static final String KMKeyBookVersion 			= "Version";
	public static final String KMKeyBookStatus 			= "Status";
	public static final String KMKeyBookDescription	 	= "Description";
	public static final String KMKeyLanguage 				= "Language";
	public static final String KMKeyBookReadingMode	 	= "BookReadingMode";
	public static final String KMKeyBookContentType	 	= "BookContentType";
	
	/**
	 * Unlike KMKeyBookIDToBeRead below, this key is not final and can be reassigned.
	 */
	public static String KMKeyBookIDToBeDownloaded 	= "BookIDToBeDownloaded";
	public static final String KMKeyBookIDToBeRead 		= "BookIDToBeRead";
	
	
	
	public static String KMMenuItemTitlePageIndex	= "Page Index";
	
	
	/**
	 * Tablet thresholds in inches; the code that measures the screen and applies them is not in
	 * this class.
	 */
	public static final double KKMDiagonalInInchesWhichIsAcceptableAsTablet 						= 6;
	public static final double KKMShortestWidthInInchesWhichIsAcceptableAsTablet					= 3;

	
	

	public static final String KMDatabaseFileName 	= 	"PurchasedBooks.sqlite";						
	public static final String KMDatabaseTableName 	= 	"PurchasedBooks";
	
	
	/**
	 * Message IDs are matched by exact string in KMMessageNotificationManager, so each must be
	 * unique and a misspelling silently reaches no handler.
	 */
	public static final String KMNotificationBookPurchaseFinishedSuccesfully	= 	"BookPurchaseFinishedSuccesfullyNotification";
	public static final String KMNotificationBookDownloadFinished				= 	"BookDownloadFinishedNotification";
	public static final String KMNotificationBookXMLUpdationFinished			= 	"BookXMLUpdationFinishedNotification";			
	public static final String KMNotificationBookDownloadFailed					= 	"BookDownloadFailedNotification";
	public static final String KMNotificationBookDownloadingProgressUpdated		= 	"BookDownloadingProgressUpdatedNotification";
	
	/**
	 * KMImageManager sends this after every thumbnail download attempt, whether it succeeded or
	 * failed, with null info.
	 */
	public static final String KMNotificationThumbnailDownloadFinished			= 	"ThumbnailDownloadFinishedNotification";
	
	/**
	 * From here on each ID's value equals its own constant name.
	 */
	public static final String KMNotificationInAppBillingSupportStateChange		= 	"KMNotificationInAppBillingSupportStateChange";
	public static final String KMNotificationInAppSubscriptionSupportStateChange= 	"KMNotificationInAppSubscriptionSupportStateChange";
	public static final String KMNotificationRestoreTransactionsCompleted		= 	"KMNotificationRestoreTransactionsCompleted";
	public static final String KMNotificationStartBuyPageActivity				= 	"KMNotificationStartBuyPageActivity";
	public static final String KMNotificationInAppBillingCannotConnect			= 	"KMNotificationInAppBillingCannotConnect";
	
	
}
