/*
 * Queues and runs book content downloads, keeping full-content and preview downloads in two
 * separate lists, each with its own busy flag, so at most one download of each kind runs at a
 * time. Requests go through downloadBookFromURLStringWithType and addDownload, which append to a
 * list and call downloadFromQueue; that starts a KMConnection for the next entry. An entry stays
 * in its list while it runs and is removed only when handleMessage receives a finished or failed
 * notification, which also clears the flag and starts the next entry of the same kind. updateBook
 * either refreshes a book's metadata file on a background thread or asks the user before
 * downloading the full content again.
 */
package com.privorix.km;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.ArrayList;

public class KMBookDownloadManager implements KMMessageHandler {

	private static final String					TAG								= "KMBookDownloadManager::";

	/**
	 * Created lazily by sharedManager; the constructor is public too, but only the instance built
	 * there is registered for notifications.
	 */
	private static KMBookDownloadManager		sBookDownloadManager				= null;

	private ArrayList<KMDownload>			mFullContentDownloadQueue		= null;
	private boolean										mIsFullContentDownloading		= false;

	private ArrayList<KMDownload>			mPreviewDownloadQueue			= null;
	private boolean										mIsPreviewDownloading			= false;

	public KMBookDownloadManager() {
		mFullContentDownloadQueue = new ArrayList<KMDownload>();
		mPreviewDownloadQueue = new ArrayList<KMDownload>();
	}

	public static KMBookDownloadManager sharedManager() {
		// On the first call this creates the instance and registers it for both download outcome
		// notifications, so handleMessage runs for it; later calls return the same instance
		// without registering again.
		if (sBookDownloadManager == null) {

			sBookDownloadManager = new KMBookDownloadManager();

			KMMessageNotificationManager messageNotificationManager = KMMessageNotificationManager
					.sharedManager();
			messageNotificationManager.addMessageHandler(
					"BookDownloadFinishedNotification", sBookDownloadManager);
			messageNotificationManager.addMessageHandler(
					"BookDownloadFailedNotification", sBookDownloadManager);

		}
		return sBookDownloadManager;
	}

	/**
	 * Returns the live full-content list itself, so changes made by the caller affect the queue.
	 */
	public ArrayList<KMDownload> getDownloadList() {
		return mFullContentDownloadQueue;
	}

	public void downloadBook(KMBook book, Context context) {
		String urlString = book.getContentURLString();

		// Waiting and running full-content entries are both in the list, so a book already queued
		// or in progress is not added again; ids are compared ignoring case.
		for (int i = 0; i < mFullContentDownloadQueue.size(); i++) {
			KMDownload lDownload = mFullContentDownloadQueue.get(i);
			// check if the given book is already downloading or not
			if (lDownload.getBookID().equalsIgnoreCase(book.getId())
					&& lDownload.getType() == KMDefines.EKMBookContentTypeFullContent) {
				return;
			}
		}
		downloadBookFromURLStringWithType(book, urlString,
				KMDefines.EKMBookContentTypeFullContent,
				context);
	}

	public void updateBook(KMBook book, Context context) {
		String urlString = book.getContentURLString();

		for (int i = 0; i < mFullContentDownloadQueue.size(); i++) {
			KMDownload lDownload = mFullContentDownloadQueue.get(i);
			// check if the given book is already downloading or not
			if (lDownload.getBookID().equalsIgnoreCase(book.getId())
					&& lDownload.getType() == KMDefines.EKMBookContentTypeFullContent) {
				return;
			}
		}

		// Versions are split at dots and only the first two parts are compared. For example,
		// latest "2.3" against local "2.1" has the same first part and a different second, so only
		// the metadata file is refreshed; "3.0" against "2.1" shows the update dialog; equal first
		// two parts do nothing.
		String[] lLatestVersionParts = book.getVersion().split("\\.");
		String[] lLocalVersionParts = book.getLocalVersion().split("\\.");
		if (lLatestVersionParts[0].equalsIgnoreCase(lLocalVersionParts[0])) {
			if (!lLatestVersionParts[1]
					.equalsIgnoreCase(lLocalVersionParts[1])) {
				// update book XML
				final String lBookID = book.getId();
				KMBookStoreManager lBookStoreManager = KMBookStoreManager
						.sharedManager();
				String lBooksDirectoryPath = lBookStoreManager
						.getDownloadedBookContentDirectoryPath(
								lBookID,
								KMDefines.EKMBookContentTypeFullContent,
								context);
				// The updating flag keeps a second request for the same book from starting another
				// refresh thread; downloadBookXMLForBookIdAndPath clears it when it ends, whether
				// or not it succeeded.
				if (lBooksDirectoryPath != null && !book.isUpdatingXML()) {
					book.setUpdatingXML(true);
					// The file name is appended directly, with no separator added between it and
					// the directory path.
					final String lBookXMLFilePath = lBooksDirectoryPath
							+ "BookMetaData.dksg";
					// The fetch runs on its own thread because it does blocking network and file
					// I/O.
					Thread bookXMLUpdatingThread = new Thread() {
						@Override
						public void run() {
							super.run();
							downloadBookXMLForBookIdAndPath(lBookID,
									lBookXMLFilePath);
						}
					};
					bookXMLUpdatingThread.setName("BookXMLUpdatingThread");
					bookXMLUpdatingThread.start();
				}
			}
		} else {
			AlertDialog.Builder lBuilder = new AlertDialog.Builder(context);
			lBuilder.setMessage("Update available for book :- "
					+ book.getTitle());
			final KMBook lfBook = book;
			final String lfURLString = urlString;
			final Context lfContext = context;
			lBuilder.setPositiveButton("Update",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Before downloading again, the book's status is updated in the
							// purchased-books database, then the full content is queued through
							// the same path that downloadBook uses.
							KMDatabaseHelper lDatabaseHelper = new KMDatabaseHelper(
									lfContext.getApplicationContext(),
									"PurchasedBooks.sqlite");
							lDatabaseHelper.updateBookStatusPurchased(lfBook);
							downloadBookFromURLStringWithType(
									lfBook,
									lfURLString,
									KMDefines.EKMBookContentTypeFullContent,
									lfContext);

							dialog.dismiss();
						}
					});
			lBuilder.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			AlertDialog lAlert = lBuilder.create();
			lAlert.show();
		}

	}

	/**
	 * Fetches the metadata for one book from the book XML base URL followed by the id, and writes
	 * it to the given path; it runs on the thread started in updateBook.
	 */
	private void downloadBookXMLForBookIdAndPath(String bookId,
			String bookXMLFilePath) {
		String lURLString = KMDefines.KMBookXMLURLString + bookId;

		HttpURLConnection lConnection = null;
		// The same 20-second limit (20 * 1000 ms) applies to connecting and to each read.
		int lConnectionTimeout = 20 * 1000;

		boolean lIsDownloadSuccessful = false;

		try {
			URL lURL = new URL(lURLString);

			lConnection = (HttpURLConnection) lURL.openConnection();

			lConnection.setRequestMethod("GET");
			lConnection.setRequestProperty("Content-length", "0");

			lConnection.setUseCaches(false);
			lConnection.setAllowUserInteraction(false);
			lConnection.setConnectTimeout(lConnectionTimeout);
			lConnection.setReadTimeout(lConnectionTimeout);

			// Authenticator.setDefault is process-wide. These credentials apply to every later
			// connection to the store service that asks for authentication, not only this one.
			Authenticator.setDefault(new Authenticator() {

				@Override
				protected PasswordAuthentication getPasswordAuthentication() {

					if (!KMUtilities.isSameServer(lURL, getRequestingProtocol(),
							getRequestingHost(), getRequestingPort())) {
						return null;
					}
					return new PasswordAuthentication(KMDefines.KMUserID,
							KMDefines.KMPassword.toCharArray());

				}
			});

			lConnection.connect();

			System.out.println(lConnection.getResponseCode());
			System.out.println(lConnection.getResponseMessage());

			InputStream lIputStream = lConnection.getInputStream();
			FileOutputStream lFileOutputStream = new FileOutputStream(
					bookXMLFilePath);
			byte lBuffer[] = new byte[1024];
			int lBytesRead = 0;
			// Copies the body in chunks of up to 1024 bytes until read stops returning bytes at
			// the end of the stream.
			while ((lBytesRead = lIputStream.read(lBuffer, 0, 1024)) > 0) {
				lFileOutputStream.write(lBuffer, 0, lBytesRead);
				lFileOutputStream.flush();
			}
			lFileOutputStream.close();
			lIputStream.close();

			// Set only after the whole body is written and both streams are closed, so any
			// exception above leaves it false.
			lIsDownloadSuccessful = true;

		} catch (MalformedURLException exception) {
			Log.e("KMBookDownloadManager::",
					"downloadBokXMLFromURLString::MalformedURLException"
							+ exception.toString());
			exception.printStackTrace();
		} catch (IOException exception) {
			Log.e("KMBookDownloadManager::",
					"downloadBokXMLFromURLString::IOException"
							+ exception.toString());
			exception.printStackTrace();
		} finally {
			if (lConnection != null)
				lConnection.disconnect();
			// Runs on success and failure alike: the connection is closed, the finished
			// notification is sent only on success, and the book's status is set to 3 and its
			// updating flag cleared in either case, so a later updateBook can start a new refresh.
			KMBookStoreManager lBookStoreManager = KMBookStoreManager
					.sharedManager();
			KMBook lBook = lBookStoreManager.getBookForBookId(bookId);
			if (lIsDownloadSuccessful) {
				KMMessageNotificationManager messageNotificationManager = KMMessageNotificationManager
						.sharedManager();
				messageNotificationManager.sendMessageNotification(
						"BookXMLUpdationFinishedNotification", bookId);

			}
			Log.d("KMBookDownloadManager::", "downloadBokXMLFromURLString");
			lBook.setStatus(3);
			lBook.setUpdatingXML(false);
		}

	}

	/**
	 * A preview already in the list is not queued a second time; if that entry is already running,
	 * moving it to the tail does not restart it.
	 */
	public void downloadBookPreview(KMBook book, Context context) {
		KMDownload lDownload = null;
		boolean lIsFound = false;
		for (int i = 0; i < mPreviewDownloadQueue.size(); i++) {
			lDownload = mPreviewDownloadQueue.get(i);
			// check if the given book is already downloading or not
			if (lDownload.getBookID().equalsIgnoreCase(book.getId())
					&& lDownload.getType() == KMDefines.EKMBookContentTypePreviewOnly) {
				lIsFound = true;
				break;
			}
		}
		if (lIsFound) {
			// move to last so it will download first
			mPreviewDownloadQueue.remove(lDownload);
			mPreviewDownloadQueue.add(lDownload);
		} else {
			String urlString = book.getPreviewURLString();

			downloadBookFromURLStringWithType(book, urlString,
					KMDefines.EKMBookContentTypePreviewOnly, context);
		}
	}

	private void downloadBookFromURLStringWithType(KMBook book,
			String urlString, int bookDownloadType, Context context) {
		// MalformedURLException is an IOException, so a bad URL string is caught here and leaves
		// url null, in which case nothing is queued.
		URL url = null;
		try {
			url = new URL(urlString);
		} catch (IOException exception) {
			Log.e("KMBookDownloadManager::downloadBookFromURLStringWithType",
					"IOException for : " + urlString);
			exception.printStackTrace();
		}
		if (url != null) {
			KMBookStoreManager lBookStoreManager = KMBookStoreManager
					.sharedManager();
			String saveToDirectoryPath = lBookStoreManager
					.getRootDirectoryPathForContentType(context, bookDownloadType);

			// A null directory for the content type also drops the request without queuing
			// anything.
			if (saveToDirectoryPath != null) {
				KMDownload download = new KMDownload(book, bookDownloadType,
						saveToDirectoryPath);
				download.mStatus = KMDefines.EKMBookDownloadStatusStarted;

				addDownload(download);
			}
		}

	}

	/**
	 * Appends the download to the list for its type and then tries to start that list; a type
	 * matching neither list is not stored, and downloadFromQueue does nothing for it.
	 */
	private void addDownload(KMDownload download) {

		if (download.getType() == KMDefines.EKMBookContentTypeFullContent) {
			if (mFullContentDownloadQueue != null)
				mFullContentDownloadQueue.add(download);
		} else if (download.getType() == KMDefines.EKMBookContentTypePreviewOnly) {
			if (mPreviewDownloadQueue != null)
				mPreviewDownloadQueue.add(download);

		}
		downloadFromQueue(download.getType());
	}

	/**
	 * ArrayList.remove(Object) matches by equals; this does not start another download, which
	 * handleMessage does afterwards.
	 */
	private void removeDownload(KMDownload download) {

		if (download.getType() == KMDefines.EKMBookContentTypeFullContent) {
			if (mFullContentDownloadQueue != null)
				mFullContentDownloadQueue.remove(download);
		} else if (download.getType() == KMDefines.EKMBookContentTypePreviewOnly) {
			if (mPreviewDownloadQueue != null)
				mPreviewDownloadQueue.remove(download);
		}

	}

	// Full content downloads start from the head of the queue, previews from the tail.
	private void downloadFromQueue(int bookDownloadType) {

		KMDownload lDownload;

		if (bookDownloadType == KMDefines.EKMBookContentTypeFullContent) {
			// The head entry stays in the list while it runs, so entries start in the order they
			// were added and the busy flag holds back the rest until handleMessage clears it.
			if (mIsFullContentDownloading
					|| mFullContentDownloadQueue.size() == 0) {
				return;
			}
			mIsFullContentDownloading = true;
			lDownload = mFullContentDownloadQueue.get(0);
			KMConnection connection = new KMConnection(lDownload);
			connection.executeAsAsynchronousTask();

		}
		if (bookDownloadType == KMDefines.EKMBookContentTypePreviewOnly) {
			if (mIsPreviewDownloading)
				return;
			// Previews are taken from the tail, so the most recently added or moved request runs
			// next.
			int lPreviewDownloadQueueSize = mPreviewDownloadQueue.size();
			if (lPreviewDownloadQueueSize != 0) {
				mIsPreviewDownloading = true;
				lDownload = mPreviewDownloadQueue
						.get(lPreviewDownloadQueueSize - 1);
				KMConnection connection = new KMConnection(lDownload);
				connection.executeAsAsynchronousTask();
			}
		}
	}

	/**
	 * messageInfo is cast to KMDownload before the id is checked, since sharedManager registers
	 * only the two download notifications. Both outcomes are handled the same way: the entry is
	 * removed, the busy flag for its type is cleared and the next entry of that type is started.
	 */
	public void handleMessage(String messageID, Object messageInfo) {
		KMDownload lDownload = (KMDownload) messageInfo;
		if (messageID.equalsIgnoreCase("BookDownloadFinishedNotification")
				|| messageID
						.equalsIgnoreCase("BookDownloadFailedNotification")) {
			this.removeDownload(lDownload);

			if (lDownload.getType() == KMDefines.EKMBookContentTypeFullContent)
				mIsFullContentDownloading = false;
			else if (lDownload.getType() == KMDefines.EKMBookContentTypePreviewOnly)
				mIsPreviewDownloading = false;
			this.downloadFromQueue(lDownload.getType());
		}
	}
}
