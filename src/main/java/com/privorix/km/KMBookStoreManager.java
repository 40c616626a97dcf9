package com.privorix.km;

import android.content.Context;
import android.util.Log;

import com.privorix.km.iab.BillingManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * This class helps in dealing with the web-service and provides all its outputs as
 * array-list of KMBook objects.
 *
 * This class is a singleton class and remains active throughout the application. Hence,
 * if it gets a request to retrieve a particular publisher's book-list and it's already
 * retrieved, then it provides its previously-loaded book-list without contacting the
 * server again.
 *
 */
public class KMBookStoreManager
{
    private static final String TAG = "KMBookStoreManager::";

    /**
     * The instance of this singleton class.
     */
    private static KMBookStoreManager sSharedBookStoreManager = null;

    /**
     * The currently selected language.
     */
    private volatile String mCurrentlySelectedLanguge = null;

    /**
     * To keep a track as to whether this class is active downloading the list of books for
     * English language.
     */
    private volatile boolean mIsDownloadingForEnglish = false;

    /**
     * To keep a track as to whether this class is active downloading the list of books for
     * Spanish language.
     */
    private volatile boolean mIsDownloadingForSpanish = false;

    /**
     * A list of books in English retrieved from the server
     */
    private volatile ArrayList<KMBook> mEnglishBookList = null;

    /**
     * A list of books in Spanish retrieved from the server
     */
    private volatile ArrayList<KMBook> mSpanishBookList = null;

    /**
     * The object for which we need to give notification for all the events including
     * the updation of book-list of any language.
     */
    volatile KMBookStoreActivity mListener = null;

    /**
     * A private constructor to make this class a singleton.
     */
    private KMBookStoreManager() {

    }

    /**
     * This method helps this class to remain singleton.
     */
    public static KMBookStoreManager sharedManager() {
        // Created on first call; the same instance is returned afterwards.
        if (sSharedBookStoreManager == null) {
            sSharedBookStoreManager = new KMBookStoreManager();
        }

        return sSharedBookStoreManager;
    }

    /**
     * To get the book list for English language. If the list is not available yet, it starts
     * downloading it and returns null.
     *
     * @return : list of books in English
     */
    public ArrayList<KMBook> getEnglishBookList()
    {
        if (mEnglishBookList != null)
        {
            return mEnglishBookList;
        }
        else
        {
            // Must be set before the load starts, because the worker thread is named after it and
            // its result is routed by that name.
            mCurrentlySelectedLanguge = KMDefines.KMLanguageEnglish;
            // Only one download per language at a time; booklistUpdated clears the flag on success
            // or failure, so a later call retries after a failed load.
            if (!this.mIsDownloadingForEnglish)
            {
                this.mIsDownloadingForEnglish = true;
                loadBookStoreForPublisherAndLanguage(KMDefines.KMDefaultPublisher, mCurrentlySelectedLanguge);
            }
        }

        return null;
    }

    /**
     * To get the book list for Spanish language. If the list is not available yet, it starts
     * downloading it and returns null.
     *
     * @return : list of books in Spanish
     */
    public ArrayList<KMBook> getSpanishBookList()
    {
        if (mSpanishBookList != null)
        {
            return mSpanishBookList;
        }
        else
        {
            // Same routing rule as for English: the thread name carries the language.
            mCurrentlySelectedLanguge = KMDefines.KMLanguageSpanish;
            if (!this.mIsDownloadingForSpanish)
            {
                this.mIsDownloadingForSpanish = true;
                loadBookStoreForPublisherAndLanguage(KMDefines.KMDefaultPublisher, mCurrentlySelectedLanguge);
            }
        }

        return null;
    }

    /**
     * Tells if the book-list is available for English.
     *
     * @return : return 'true' if English book-list is available
     */
    public boolean isEnglishBookListAvailable()
    {
        if (mEnglishBookList != null)
        {
            return true;
        }

        return false;
    }

    /**
     * Tells if the book-list is available for Spanish.
     *
     * @return : return 'true' if Spanish book-list is available
     */
    public boolean isSpanishBookListAvailable()
    {
        if (mSpanishBookList != null)
        {
            return true;
        }

        return false;
    }

    /**
     * Rebuilt from the purchase database on every call. Each entry must have a non-null "Status".
     * Books from the store lists are the shared objects, so the rating and status set here stay on
     * them.
     */
    public ArrayList<KMBook> getAllBookWithDownloadedStatus(Context context)
    {
        ArrayList<KMBook> downloadedBookList = new ArrayList<KMBook>();

        KMDatabaseHelper dbHelper = new KMDatabaseHelper(context.getApplicationContext(), "PurchasedBooks.sqlite");
        ArrayList<HashMap<String, String>> entryDictionaryList = dbHelper.getAllPurchasedBookInfo();
        int entryDictionaryListSize = entryDictionaryList.size();
        for (int i = 0; i < entryDictionaryListSize; i++)
        {
            HashMap<String, String> entryDictionary = entryDictionaryList.get(i);
            if (entryDictionary.get("Status").equalsIgnoreCase("Downloaded"))
            {
                String bookID = entryDictionary.get("ID");
                if (bookID != null)
                {
                    // Check whether this book exists in the current book list. If yes, then we will get the book with
                    // more data.
                    KMBook book = KMBookStoreManager.sharedManager().getBookForBookId(bookID);
                    // Only books missing from both store lists are built from the database fields
                    // alone.
                    if (book == null)
                    {
                        book = new KMBook();
                        book.setId(bookID);
                        book.setVersion(entryDictionary.get("Version"));
                        book.setTitle(entryDictionary.get("Title"));
                        book.setDescription(entryDictionary.get("Description"));
                    }
                    book.setRating(entryDictionary.get("Rating"));
                    Log.d(TAG,"getAllBookWithDownloadedStatus");
                    book.setStatus(3);
                        // The version is compared against the database version, so a book built
                        // from the database never needs an update. A store book must carry a
                        // non-null version.
                        if (!book.getVersion().equalsIgnoreCase(entryDictionary.get("Version"))) {
                            book.setLocalVersion(entryDictionary.get("Version"));
                            book.setUpdationNeeded(true);
                        }
                    downloadedBookList.add(book);
                }
            }
        }
        return downloadedBookList;
    }

    /**
     * To get a particular book from the currently available books whose ID matches given book ID.
     *
     * @param bookID : the book ID whose book details are being sought
     * @return : returns the book whose ID matches with the current ID. If not, returns null
     */
    public KMBook getBookForBookId(String bookID)
    {
        // To check whether book-list is not available.
        if ((mEnglishBookList == null) && (mSpanishBookList == null))
        {
            return null;
        }
        else
        {
            int i;

            // To retrieve book from English book-list
            if (mEnglishBookList != null)
            {
                for (i = 0; i < mEnglishBookList.size(); i++)
                {
                    KMBook book = mEnglishBookList.get(i);
                    if (book.getId().equalsIgnoreCase(bookID))
                    {
                        return book;
                    }
                }
            }

            // To retrieve book from Spanish book-list
            if (mSpanishBookList != null)
            {
                for (i = 0; i < this.mSpanishBookList.size(); i++)
                {
                    KMBook book = mSpanishBookList.get(i);
                    if (book.getId().equalsIgnoreCase(bookID))
                    {
                        return book;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Looks only at database entries with status "Downloaded", rebuilding that list on each call.
     */
    public KMBook getDownloadedBookForBookId(String bookID,Context context)
    {
        ArrayList<KMBook> lDownloadedBookList = getAllBookWithDownloadedStatus(context);

        if(lDownloadedBookList != null)
        {
            for(int i=0;i<lDownloadedBookList.size();i++)
            {
                KMBook book = lDownloadedBookList.get(i);
                if(book.getId().equalsIgnoreCase(bookID))
                {
                    return book;
                }
            }
        }
        return null;
    }

    /*
    To check the availability of book data
     */
    public boolean isBookDataAvailable(String lBookID, int lBookContentType, Context lContext) {
        // Only a null ID is rejected here; an empty ID goes on to the path lookup.
        if ((lBookID == null) || (lBookID.length() < 0))
        {
            return false;
        }
        String lBookRootDirectoryPath = getDownloadedBookContentDirectoryPath(lBookID, lBookContentType, lContext);
        if ((lBookRootDirectoryPath == null) || (lBookRootDirectoryPath.length() < 0))
        {
            return false;
        }
        // True only when a content directory holding the metadata file was found.
        return true;
    }

    private String getBookMetaDataFileName()
    {
        return "BookMetaData.dksg";
    }

    public String getRootDirectoryPathForContentType(Context lContext, int bookContentType)
    {
        String  lRootDirectoryPath = getRootDirectoryPath(lContext);
        if(lRootDirectoryPath == null)
        {
            return null;
        }
        // Gives root plus "/books/" for content type 1, and root plus "/preview/" otherwise.
        lRootDirectoryPath = lRootDirectoryPath + getFolderNameAsPerContentType(bookContentType);
        return lRootDirectoryPath;
    }


    //  To get the application's root directory. The root directory will be used to store all
    //  the downloaded books.
    private String getRootDirectoryPath(Context lContext)
    {
        // External app storage is preferred, with internal storage as the fallback; null only when
        // both are unavailable.
        String  lRootDirectoryPath = getExternalRootDirectoryPath(lContext);
        if (lRootDirectoryPath == null)
        {
            String lInternalRootDirectory = getInternalRootDirectoryPath(lContext);
            if (lInternalRootDirectory != null)
            {
                lRootDirectoryPath = lInternalRootDirectory;
            }
            else
            {
                return null;
            }
        }
        return lRootDirectoryPath;
    }

    public String getDownloadedBookContentDirectoryPath(String lBookID, int bookContentType, Context lContext)
    {
        if ((lBookID == null) || (lBookID.length() < 0))
        {
            return null;
        }
        KMBook lDownloadedBook = null;

        // To check whether we need content from the fully downloaded books
        if (bookContentType == KMDefines.EKMBookContentTypeFullContent)  
        {
            lDownloadedBook = getDownloadedBookForBookId(lBookID, lContext);
        }
        else 
        {
            lDownloadedBook = getBookForBookId(lBookID);
        }

        if (lDownloadedBook == null) 
        {
            return null;
        }
        // The folder counts only if it holds the metadata file. For ID "a.b", type 1: "<external
        // files dir>/books/a_b/content/BookMetaData.dksg".
        String lBookRootDirectoryPath = getDownloadedBookExternalRootDirectoryPath(lDownloadedBook, bookContentType, lContext);
        if (lBookRootDirectoryPath != null)
        {
            lBookRootDirectoryPath = lBookRootDirectoryPath + getBookMetaDataFileName();
            File lFile = new File(lBookRootDirectoryPath);
            if (lFile.exists())
            {
                return getDownloadedBookExternalRootDirectoryPath(lDownloadedBook, bookContentType, lContext);
            }
        }

         // Internal storage is checked only when the external copy lacks the metadata file.
         lBookRootDirectoryPath = getDownloadedBookInternalRootDirectoryPath(lDownloadedBook, bookContentType, lContext);
        if (lBookRootDirectoryPath != null)
        {
            lBookRootDirectoryPath = lBookRootDirectoryPath + getBookMetaDataFileName();
            File lFile = new File(lBookRootDirectoryPath);
            if (lFile.exists())
            {
                return getDownloadedBookInternalRootDirectoryPath(lDownloadedBook, bookContentType, lContext);
            }
        }

        return null;
    }


    //  To get the application's root directory on external storage. The root directory will be used to store all
    //  the downloaded books.
    private String getExternalRootDirectoryPath(Context lContext) {
        String  lDownloadedBooksRootDirectory = null;
        // getExternalFilesDir returns null when external storage is not available.
        File    lPrivateExternalStorageDirectory = lContext.getExternalFilesDir(null);
        if (lPrivateExternalStorageDirectory != null) {
            lDownloadedBooksRootDirectory = lPrivateExternalStorageDirectory.toString();
        }
        return  lDownloadedBooksRootDirectory;
    }

    public static String getBookFolderName(String lBookID) {
        // Dots become underscores, so "com.km.x" maps to folder "com_km_x". A null ID throws.
        return lBookID.replace(".","_");
    }

    private String getFolderNameAsPerContentType(int bookContentType) {
        // Any content type other than 1 maps to the preview folder.
        String  lBaseDirectory = "/preview/";
        if (bookContentType == KMDefines.EKMBookContentTypeFullContent) {
            lBaseDirectory = "/books/";
        }
        return lBaseDirectory;
    }

    private String getContentFolderName() {
        return "/content/";
    }

    private String getDownloadedBookExternalRootDirectoryPath(KMBook lDownloadedBook,
                                                              int bookContentType,
                                                              Context lContext) {

        if (lDownloadedBook == null) {
            return null;
        }
        String  lDownloadedBooksRootDirectory = getExternalRootDirectoryPath(lContext);
        if (lDownloadedBooksRootDirectory == null) {
            return null;
        }
        lDownloadedBooksRootDirectory = lDownloadedBooksRootDirectory + getFolderNameAsPerContentType(bookContentType);

        String lBookName = getBookFolderName(lDownloadedBook.getId());
        lDownloadedBooksRootDirectory = lDownloadedBooksRootDirectory + lBookName;
        lDownloadedBooksRootDirectory = lDownloadedBooksRootDirectory + getContentFolderName();
        return lDownloadedBooksRootDirectory;
    }


    //  To get the application's root directory on internal storage. The root directory will be used to store all
    //  the downloaded books.
    private String getInternalRootDirectoryPath(Context lContext) {
        String  lDownloadedBooksRootDirectory = null;
        File    lPrivateInternalStorageDirectory = lContext.getFilesDir();
        if (lPrivateInternalStorageDirectory != null) {
            lDownloadedBooksRootDirectory = lPrivateInternalStorageDirectory.toString();
        }
        return  lDownloadedBooksRootDirectory;
    }

    private String getDownloadedBookInternalRootDirectoryPath(KMBook lDownloadedBook,
                                                              int bookContentType,
                                                              Context lContext)
    {
        if (lDownloadedBook == null)
        {
            return null;
        }
        String  lDownloadedBooksRootDirectory = getInternalRootDirectoryPath(lContext);
        if (lDownloadedBooksRootDirectory == null)
        {
            return null;
        }
        lDownloadedBooksRootDirectory = lDownloadedBooksRootDirectory + getFolderNameAsPerContentType(bookContentType);
        String lBookName = getBookFolderName(lDownloadedBook.getId());
        lDownloadedBooksRootDirectory = lDownloadedBooksRootDirectory + lBookName;
        lDownloadedBooksRootDirectory = lDownloadedBooksRootDirectory + getContentFolderName();
        return lDownloadedBooksRootDirectory;
    }

    /**
     * This method calls the listener with the new book-list downloaded from server.
     *
     * @param list : Latest book-list downloaded from server
     */
    private synchronized void booklistUpdated(ArrayList<KMBook> list)
    {
        // The worker thread's name tells which language this result is for; any name other than
        // English is stored as Spanish.
        String threadName = Thread.currentThread().getName();
        if (threadName == null)
        {
            Log.e("KMBookStoreManager::booklistUpdated", "No Thread Name found");
            return;
        }
        else
        {
            // 1 for English, 2 for Spanish
            int lLanguage = KMDefines.EKMLanguageEnglish;

            // To assign the latest book-list to English book-list
            if (threadName.equalsIgnoreCase(KMDefines.KMLanguageEnglish))
            {
                // A null list leaves the language unavailable, and clearing the flag lets the next
                // getter call start a new download.
                mEnglishBookList = list;
                mIsDownloadingForEnglish = false;
            }

            // To assign the latest book-list to Spanish book-list
            else
            {
                lLanguage = KMDefines.EKMLanguageSpanish;
                mSpanishBookList = list;
                mIsDownloadingForSpanish = false;
            }

            // The listener is read once, since a store screen clears it when it is destroyed.
            final KMBookStoreActivity lListener = mListener;
            // Runs on every update once both lists exist, while a store screen is listening. The
            // method is synchronized, so two lists that arrive together ask for one restore.
            if (isEnglishBookListAvailable() && isSpanishBookListAvailable() && lListener != null)
            {
                BillingManager.sharedManager(lListener.getApplicationContext()).restoreOldPurchase();
            }
            // Only the language requested last is passed on, and always on the UI thread.
            if (threadName.equalsIgnoreCase(mCurrentlySelectedLanguge)) {
                final ArrayList<KMBook> lList = list;
                final int               lLanguageUpdated = lLanguage;
                if (lListener != null) {

                    lListener.runOnUiThread(new Runnable() {
                        public void run() {
                            lListener.onBookListUpdation(lList, lLanguageUpdated, true);
                        }
                    });
                }
            }
        }
    }

    /**
     * This method downloads the latest book list from the web-service. In case of any failure,
     * a call is sent to the listener stating that the book-list downloading has occurred and
     * then, the list is null.
     *
     * @param publisher : Publisher's ID whose book-list needs to be retrieved
     * @param language : preferred language for which the publisher's book-list is being fetched
     */
    private void loadBookStoreForPublisherAndLanguage(String publisher, String language)
    {
        final String urlString = KMUtilities.bookListURLStringForPublisherAndLanguage(publisher, language);
        // A new worker thread is created for each load; the network call never runs on the
        // caller's thread.
        Thread booklistUpdatingThread = new Thread()
        {
            public void run()
             {
                super.run();
                callWebService(urlString);
            }
        };

        // Named before start so booklistUpdated can read the language from the running thread.
        booklistUpdatingThread.setName(mCurrentlySelectedLanguge);
        booklistUpdatingThread.start();
    }

    /**
     * This method fetches the data from web-service and converts it into a ArrayList of KMBook class objects
     *
     * @param urlString : url to get the books list
     */
    private void callWebService(String urlString)
    {
        HttpURLConnection lConnection = null;
        // Used for both the connect timeout and the read timeout.
        int lConnectionTimeout = 20000;//20 seconds
        int lConnectionResponseCode = 0;
        try
        {
            URL lURL = new URL(urlString);
            lConnection = (HttpURLConnection) lURL.openConnection();
            lConnection.setRequestMethod("GET");
            lConnection.setRequestProperty("Content-length", "0");
            lConnection.setUseCaches(false);
            lConnection.setAllowUserInteraction(false);
            lConnection.setConnectTimeout(lConnectionTimeout);
            lConnection.setReadTimeout(lConnectionTimeout);
            // Authenticator.setDefault is process-wide, so these credentials answer authentication
            // challenges for every connection in the app that goes to the store service itself.
            Authenticator.setDefault(new Authenticator()
            {
                protected PasswordAuthentication getPasswordAuthentication()
                {
                    if (!KMUtilities.isSameServer(lURL, getRequestingProtocol(), getRequestingHost(), getRequestingPort()))
                    {
                        return null;
                    }
                    return new PasswordAuthentication(KMDefines.KMUserID, KMDefines.KMPassword.toCharArray());
                }
            });
            lConnection.connect();

            // Stays 0 if anything before this line throws, and 0 counts as failure below.
            lConnectionResponseCode = lConnection.getResponseCode();
            System.out.println(lConnectionResponseCode);
            System.out.println(lConnection.getResponseMessage());

            InputStream lIputStream = lConnection.getInputStream();

            parseXML(lIputStream);
        }
        catch (MalformedURLException e)
        {
            Log.e("KMBookStoreManager::callWebService","MalformedURLException" + e.toString());
            e.printStackTrace();
        }
        catch (IOException e)
        {
            Log.e("KMBookStoreManager::callWebService","IOException" + e.toString());
            e.printStackTrace();
        }

        finally
        {
            if (lConnection != null)
            {
                // The connection is released before the listener is notified.
                lConnection.disconnect();
            }

            // To check for failure of web-service. In this case, book-list will be nil.
            if (lConnectionResponseCode != 200)
            {
                booklistUpdated(null);
            }
        }
    }

    private void parseXML(InputStream xmlData)
    {
        ArrayList<KMBook> bookList = null;

        try
        {

            bookList = new ArrayList<KMBook>();
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            // The handler matches elements by local name, which only a namespace-aware parser fills.
            parserFactory.setNamespaceAware(true);
            SAXParser parser = parserFactory.newSAXParser();
            XMLReader xmlReader = parser.getXMLReader();
            // Don't resolve external entities in the server response.
            try
            {
                // If the parser rejects these features, the error is logged and parsing still goes
                // ahead.
                xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch (Exception featureException)
            {
                Log.e("KMBookStoreManager::parseXML","Exception" + featureException.toString());
            }
            KMBookListParsingHandler bookListParsingHandler = new KMBookListParsingHandler();
            xmlReader.setContentHandler(bookListParsingHandler);
            // The body is always decoded as UTF-8, whatever the response headers say.
            Reader reader = new InputStreamReader(xmlData, "UTF-8");
            InputSource inputSource = new InputSource(reader);
            inputSource.setEncoding("UTF-8");
            xmlReader.parse(inputSource);
            ArrayList<KMBook> itemsList = bookListParsingHandler.getItemsList();

            for (int i = 0; i < itemsList.size(); i++)
            {
                KMBook book = itemsList.get(i);
                bookList.add(book);
            }

            // Delays the result by two seconds; this blocks only the worker thread.
            Thread.sleep(2000);
        }
        catch (Exception e)
        {
            Log.e("KMBookStoreManager::parseXML","Exception" + e.toString());
            e.printStackTrace();
            // A response that can't be parsed is a failed load, so the language is loaded again.
            bookList = null;
        }
        // Reached on every path, whether parsing succeeded or failed.
        booklistUpdated(bookList);
    }
}
