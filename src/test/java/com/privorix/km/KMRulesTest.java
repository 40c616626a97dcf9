/*
 * Checks the app's lower-level rules without going through the activities. It covers the SAX
 * book-list handler, where content directories are looked up, the order and deduplication of the
 * preview and full download queues, and the private unzip routine. It also covers the version
 * checks in updateBook, dispatch in the notification manager, and the database's single status row
 * per book. Downloads are held and released as in the other tests, and finishedDownloads records
 * the finish notifications so queue order can be compared as a string.
 */
package com.privorix.km;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class KMRulesTest extends KMAppTestCase {

	/**
	 * The Robolectric application, shared by the database, the managers and the file paths, so
	 * every test works in one app sandbox.
	 */
	private final Context mContext = RuntimeEnvironment.getApplication();

	/**
	 * Only the id, title and description are set; the database test reads Version 1.0 back for a
	 * book built here.
	 */
	private static KMBook book(String aID, String aTitle) {
		KMBook lBook = new KMBook();
		lBook.setId(aID);
		lBook.setTitle(aTitle);
		lBook.setDescription("d");
		return lBook;
	}

	@Test
	public void listParserMatchesFieldsInAnyCaseAndAddsABookOnlyAtItsEndTag() throws Exception {
		SAXParserFactory lFactory = SAXParserFactory.newInstance();
		lFactory.setNamespaceAware(true);
		XMLReader lReader = lFactory.newSAXParser().getXMLReader();
		KMBookListParsingHandler lHandler = new KMBookListParsingHandler();
		lReader.setContentHandler(lHandler);
		try {
			// The input is cut off inside the second book, so the parse must throw; the handler's
			// list then shows whether that unfinished book was added.
			lReader.parse(new InputSource(new StringReader("<books><book id=\"Com.A\"><TITLE>One</TITLE>"
					+ "<Price>0</Price><thumbnailpath>t=com.a</thumbnailpath></book><book id=\"b\"><title>Two</title>")));
			fail();
		} catch (SAXException e) {
			// the document ends inside the second book
		}
		ArrayList<KMBook> lBooks = lHandler.getItemsList();
		// Only the book closed by its end tag is kept. Its id Com.A comes back as com.a, and the
		// mixed-case TITLE and Price elements still fill the title and price.
		assertEquals(1, lBooks.size());
		assertEquals("com.a", lBooks.get(0).getId());
		assertEquals("One", lBooks.get(0).getTitle());
		assertEquals("0", lBooks.get(0).getPrice());
		assertEquals("t=com.a", lBooks.get(0).getThumbnailURLString());
	}

	@Test
	public void contentPathPrefersExternalFallsBackToInternalAndNeedsTheMetadataFile() throws Exception {
		new KMDatabaseHelper(mContext).updateBookStatusDownloaded(book("x.y", "X"));
		KMBookStoreManager lManager = KMBookStoreManager.sharedManager();
		// With the status Downloaded but no directory on disk, the path is null.
		assertNull(lManager.getDownloadedBookContentDirectoryPath("x.y", 1, mContext));

		// The id x.y becomes the folder x_y under books/, in both the external and the internal
		// files directories.
		File lExternal = new File(mContext.getExternalFilesDir(null), "books/x_y/content");
		File lInternal = new File(mContext.getFilesDir(), "books/x_y/content");
		lExternal.mkdirs();
		lInternal.mkdirs();
		new File(lInternal, KMDefines.KMBookMetaDataFileName).createNewFile();
		// Only the internal copy has the metadata file, so the internal path is returned with a
		// trailing slash. Content type 1 is then available while type 0 is not.
		assertEquals(lInternal.getPath() + "/", lManager.getDownloadedBookContentDirectoryPath("x.y", 1, mContext));
		assertTrue(lManager.isBookDataAvailable("x.y", 1, mContext));
		assertFalse(lManager.isBookDataAvailable("x.y", 0, mContext));

		new File(lExternal, KMDefines.KMBookMetaDataFileName).createNewFile();
		// Once the external directory holds the metadata file too, it is chosen over the internal
		// one.
		assertEquals(lExternal.getPath() + "/", lManager.getDownloadedBookContentDirectoryPath("x.y", 1, mContext));
	}

	private KMBook storeBook(String aID) {
		KMBook lBook = book(aID, aID);
		// Preview and content URLs are made from the test server's book XML URL by swapping
		// metadata for preview or content and appending the id, so each book gets its own URL.
		lBook.setPreviewURLString(mServer.getBookXMLURLString().replace("metadata", "preview") + aID);
		lBook.setContentURLString(mServer.getBookXMLURLString().replace("metadata", "content") + aID);
		return lBook;
	}

	private static ArrayList<String> finishedDownloads() {
		final ArrayList<String> lFinished = new ArrayList<String>();
		// The handler stays registered and appends to the returned list, so the list fills in the
		// order the finish notifications arrive.
		KMMessageNotificationManager.sharedManager().addMessageHandler(KMDefines.KMNotificationBookDownloadFinished,
				(aMessageID, aMessageInfo) -> lFinished.add(((KMDownload) aMessageInfo).getBookID()));
		return lFinished;
	}

	@Test
	public void previewsRunOneAtATimeFromTheTailAndARequeuedPreviewMovesToTheTail() throws Exception {
		KMBookDownloadManager lManager = KMBookDownloadManager.sharedManager();
		ArrayList<String> lFinished = finishedDownloads();
		Runnable lRelease = holdBackgroundWork();
		// Four requests, with PAID asked for twice, end in three finishes in the order FREE, PAID,
		// librolibre; the repeated PAID gives no second download.
		lManager.downloadBookPreview(storeBook(FREE), mContext);
		lManager.downloadBookPreview(storeBook(PAID), mContext);
		lManager.downloadBookPreview(storeBook("com.kingstone.librolibre"), mContext);
		lManager.downloadBookPreview(storeBook(PAID), mContext);
		lRelease.run();
		waitFor(() -> lFinished.size() == 3);
		assertEquals("[" + FREE + ", " + PAID + ", com.kingstone.librolibre]", lFinished.toString());
	}

	@Test
	public void fullDownloadsIgnoreDuplicatesAndRunInOrder() throws Exception {
		KMBookDownloadManager lManager = KMBookDownloadManager.sharedManager();
		ArrayList<String> lFinished = finishedDownloads();
		Runnable lRelease = holdBackgroundWork();
		lManager.downloadBook(storeBook(FREE), mContext);
		// This id differs from FREE only in case and is dropped as a duplicate, so two downloads
		// are queued, not three.
		lManager.downloadBook(storeBook(FREE.toUpperCase()), mContext);
		lManager.downloadBook(storeBook(PAID), mContext);
		assertEquals(2, lManager.getDownloadList().size());
		lRelease.run();
		waitFor(() -> lFinished.size() == 2);
		assertEquals("[" + FREE + ", " + PAID + "]", lFinished.toString());
		// Finished downloads leave the list, which ends empty.
		assertEquals(0, lManager.getDownloadList().size());
	}

	@Test
	public void unzipTakesAFileBeforeItsFolderEntryAndAbortsOnAnEntryOutsideTheDestination() throws Exception {
		File lDirectory = mContext.getCacheDir();
		File lZip = new File(lDirectory, "book.zip");
		try (ZipOutputStream lOut = new ZipOutputStream(new FileOutputStream(lZip))) {
			// The file entry comes before its own folder entry, yet the single written byte is
			// found below, so extraction does not rely on the folder entry coming first.
			lOut.putNextEntry(new ZipEntry("content/page1.ksg"));
			lOut.write(7);
			lOut.closeEntry();
			lOut.putNextEntry(new ZipEntry("content/"));
			lOut.closeEntry();
		}
		// unzipFile is private, so reflection reaches it; the destination is passed with a
		// trailing slash.
		Method lUnzip = KMConnection.class.getDeclaredMethod("unzipFile", String.class, String.class);
		lUnzip.setAccessible(true);
		lUnzip.invoke(new KMConnection(null), lZip.getPath(), new File(lDirectory, "book").getPath() + "/");
		assertEquals(1, new File(lDirectory, "book/content/page1.ksg").length());

		try (ZipOutputStream lOut = new ZipOutputStream(new FileOutputStream(lZip))) {
			// An entry that climbs out with ../ makes the method throw a ZipException, which
			// reflection wraps in InvocationTargetException, and no evil.txt appears beside the
			// destination.
			lOut.putNextEntry(new ZipEntry("../evil.txt"));
			lOut.write(1);
			lOut.closeEntry();
		}
		try {
			lUnzip.invoke(new KMConnection(null), lZip.getPath(), new File(lDirectory, "book").getPath() + "/");
			fail();
		} catch (InvocationTargetException e) {
			assertTrue(e.getCause() instanceof ZipException);
		}
		assertFalse(new File(lDirectory, "evil.txt").exists());
	}

	@Test
	public void updateBookDoesNothingForEqualVersionsOrMissingContent() {
		KMBook lBook = storeBook(FREE);
		lBook.setVersion("1.2");
		// The first call has equal versions, the second a lower local version with no downloaded
		// content; neither call marks the book as updating or shows a dialog.
		lBook.setLocalVersion("1.2");
		KMBookDownloadManager.sharedManager().updateBook(lBook, mContext);
		lBook.setLocalVersion("1.1");
		KMBookDownloadManager.sharedManager().updateBook(lBook, mContext);
		assertFalse(lBook.isUpdatingXML());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void notificationsReachEachHandlerOnceInOrder() {
		final ArrayList<String> lCalls = new ArrayList<String>();
		final KMMessageNotificationManager lManager = KMMessageNotificationManager.sharedManager();
		final KMMessageHandler lLate = (aMessageID, aMessageInfo) -> lCalls.add("late " + aMessageInfo);
		KMMessageHandler lFirst = (aMessageID, aMessageInfo) -> {
			lCalls.add("first " + aMessageInfo);
			// A handler added while m is being dispatched still runs in that same dispatch, which
			// gives first 1 and then late 1.
			lManager.addMessageHandler("m", lLate);
		};
		lManager.addMessageHandler("m", lFirst);
		// The second add of the same handler for m is ignored, so first runs once per message.
		lManager.addMessageHandler("m", lFirst);
		lManager.addMessageHandler("other", lFirst);
		lManager.sendMessageNotification("m", 1);
		assertEquals("[first 1, late 1]", lCalls.toString());

		// lLate is removed, yet lFirst adds it again during message 2, so late 2 still appears.
		// Once all handlers for m are removed, message 3 reaches nobody, and an id with no
		// handlers is ignored without error.
		lManager.removeMessageHandler("m", lLate);
		lManager.sendMessageNotification("m", 2);
		lManager.removeMessageHandlersForMessageID("m");
		lManager.sendMessageNotification("m", 3);
		lManager.sendMessageNotification("nobody", 4);
		assertEquals("[first 1, late 1, first 2, late 2]", lCalls.toString());
	}

	@Test
	public void databaseKeepsOneRowABookThroughItsStatuses() {
		KMDatabaseHelper lDatabase = new KMDatabaseHelper(mContext);
		// The quotes in the id and the title check that both are stored and read back intact.
		KMBook lBook = book("it's", "Bob's book");
		// A null book and a book never seen both read Unknown.
		assertEquals("Unknown", lDatabase.getBookStatus(null));
		assertEquals("Unknown", lDatabase.getBookStatus(lBook));

		lDatabase.addEntryForBook(lBook);
		assertEquals("Purchased", lDatabase.getBookStatus(lBook));
		lDatabase.updateBookStatusDownloaded(lBook);
		// Adding the entry again after Downloaded keeps Downloaded, so each book stays one row and
		// its status is not reset.
		lDatabase.addEntryForBook(lBook);
		assertEquals("Downloaded", lDatabase.getBookStatus(lBook));
		lDatabase.updateBookStatusDeleted(lBook);
		assertEquals("UserDeleted", lDatabase.getBookStatus(lBook));

		lDatabase.updateBookStatusDownloaded(book("new", "New"));
		// Rows come back in insertion order: the first keeps its title with a Rating of 0, and the
		// second is Downloaded at Version 1.0.
		ArrayList<HashMap<String, String>> lRows = lDatabase.getAllPurchasedBookInfo();
		assertEquals(2, lRows.size());
		assertEquals("Bob's book", lRows.get(0).get("Title"));
		assertEquals("0", lRows.get(0).get("Rating"));
		assertEquals("Downloaded", lRows.get(1).get("Status"));
		assertEquals("1.0", lRows.get(1).get("Version"));
	}
}
