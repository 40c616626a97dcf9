package com.privorix.km;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Wraps a SQLite file copied from the assets into filesDir/databases/. Every query opens the
 * database and closes it again.
 */
public class KMDatabaseHelper {
	private SQLiteDatabase mDataBase = null;
	private final Context mContext;
	private String mDatabaseFileName;
	private static final String TAG = "KMDatabaseHelper::";

	/**
	 * Constructor Takes and keeps a reference of the passed context in order to
	 * access the application assets and resources.
	 * */
	public KMDatabaseHelper(Context context) {
		mContext = context;
		mDatabaseFileName = "PurchasedBooks.sqlite";
	}

	/**
	 * Constructor Takes and keeps a reference of the passed context in order to
	 * access the application assets and resources.
	 * */
	public KMDatabaseHelper(Context context, String dbFileName) {
		mContext = context;
		mDatabaseFileName = dbFileName;
	}

	/**
	 * Closes a database left open. The timing depends on garbage collection.
	 */
	@Override
	protected void finalize() throws Throwable {
		closeDataBase();
		super.finalize();
	}

	/**
	 * Copies the bundled database from the assets if it doesn't exist yet.
	 * */
	public void createDataBase() throws IOException {
		// Copy failures are logged and not rethrown. A partly copied file is removed, so it never
		// counts as the database and the next call copies it again.
		boolean dbExist = checkDataBase();
		if (dbExist == false) {
			try {
				copyDataBase();
				System.out.println("database copied");

			} catch (Exception e) {
				Log.e("KMDatabaseHelper::createDataBase", "Exception");
				e.printStackTrace();
				new File(getDatabaseFilePath() + mDatabaseFileName).delete();
			}
		}
	}

	/**
	 * Returns the directory with a trailing slash, or null when getFilesDir gives null. mkdir
	 * creates one level, and its result is not checked.
	 */
	private String getDatabaseFilePath() {
		String databaseDirectoryPath = null;
		File internalFilesDirectory = mContext.getFilesDir();
		if (internalFilesDirectory != null)
			databaseDirectoryPath = internalFilesDirectory.toString();

		if (databaseDirectoryPath != null) {
			databaseDirectoryPath += "/databases/";
			File file = new File(databaseDirectoryPath);
			if (file.exists() == false) {
				file.mkdir();
			}
		}

		return databaseDirectoryPath;
	}

	/**
	 * Check if the database already exists to avoid re-copying the file each
	 * time you open the application.
	 * 
	 * @return true if it exists, false if it doesn't
	 */
	private boolean checkDataBase() {
		// Only existence is checked. The file's content is not inspected.
		boolean checkDB = false;
		
		try {
			String databaseFilePath = getDatabaseFilePath();
			if (databaseFilePath == null) {
				Toast.makeText(mContext, "Low space!", Toast.LENGTH_LONG).show();
				return checkDB;
			}
			String dbFilePath = databaseFilePath + mDatabaseFileName;
			File dbFile = new File(dbFilePath);
			checkDB = dbFile.exists();
		} catch (SQLiteException e) {
			Log.e("KMDatabaseHelper::checkDataBase", "SQLiteException");
			e.printStackTrace();
		}
		return checkDB;
	}

	/**
	 * Copies your database from your local assets-folder to the just created
	 * empty database in the system folder, from where it can be accessed and
	 * handled. This is done by transfering bytestream.
	 * */
	private void copyDataBase() throws IOException {
		InputStream inputStream = mContext.getResources().getAssets()
.open(mDatabaseFileName, AssetManager.ACCESS_BUFFER);
		String databaseFilePath = getDatabaseFilePath();
		if (databaseFilePath == null) {
			Toast.makeText(mContext, "Low space!", Toast.LENGTH_LONG).show();
			return;
		}

		String dbFilePath = databaseFilePath + mDatabaseFileName;
		// An existing file at this path is overwritten.
		OutputStream outputStream = new FileOutputStream(dbFilePath);

		// transfer bytes from the inputStream to the outputStream
		byte[] buffer = new byte[128];
		int length;
		while ((length = inputStream.read(buffer)) > 0) {
			outputStream.write(buffer, 0, length);
		}

		// Close the streams
		outputStream.flush();
		outputStream.close();
		inputStream.close();

	}

	/**
	 * Open the database, so we can query it
	 * */
	public void openDataBase() throws SQLException {
		// Open the database
		if (mDataBase == null) {
			// Opening is lazy. While mDataBase is set, repeated calls do nothing.
			try {
				createDataBase();
			} catch (IOException e) {
				Log.e("KMDatabaseHelper::openDataBase", "IOException");
				e.printStackTrace();
			}
			String databaseFilePath = getDatabaseFilePath();
			if (databaseFilePath == null) {
				Toast.makeText(mContext, "Low space!", Toast.LENGTH_LONG).show();
				return;
			}
			databaseFilePath += mDatabaseFileName;
			// Without CREATE_IF_NECESSARY this throws when the file is missing, instead of
			// creating an empty database.
			mDataBase = SQLiteDatabase.openDatabase(databaseFilePath, null,
					SQLiteDatabase.OPEN_READWRITE);
			Log.d("KMDatabaseHelper::", "Database file has been opened");
		}
	}

	public void closeDataBase() {
		if (mDataBase != null) {
			mDataBase.close();
			Log.d("KMDatabaseHelper::", "Database file has been closed");
			mDataBase = null;
		}
	}

	/**
	 * Builds one map per row, from column name to string value. Rows whose map is empty are
	 * dropped. The database is closed afterwards.
	 */
	public ArrayList<HashMap<String, String>> executeHashQuery(String queryString) {
		ArrayList<HashMap<String, String>> entries = new ArrayList<HashMap<String, String>>();

		if (mDataBase == null) {
			openDataBase();
		}

		if (mDataBase != null) {
			Cursor lCursor = mDataBase.rawQuery(queryString, null);

			if (lCursor != null) {

				boolean dataAvailable = lCursor.moveToFirst();

				while (dataAvailable) {
					HashMap<String, String> singleEntries = new HashMap<String,String>();
					int columnCount = lCursor.getColumnCount();
					for (int i = 0; i < columnCount; i++) {
						String columnName = lCursor.getColumnName(i);
						String value = lCursor.getString(i);
						singleEntries.put(columnName, value);
					}
					
					if (!singleEntries.isEmpty()) {
						entries.add(singleEntries);
					}
	
					dataAvailable = lCursor.moveToNext();
				}

				lCursor.close();
			}
		}
		
		// The database is closed after every call, including a connection the caller opened
		// earlier.
		closeDataBase();

		return entries;
	}

	/**
	 * Returns the first column of each row and skips empty strings. Write statements also go
	 * through here: rawQuery runs a statement only when its cursor is first moved, so moveToFirst
	 * is what executes them.
	 */
	public ArrayList<String> executeQuery(String queryString) {
		ArrayList<String> entries = new ArrayList<String>();

		if (mDataBase == null) {
			openDataBase();
		}

		if (mDataBase != null) {
			Cursor lCursor = mDataBase.rawQuery(queryString, null);

			if (lCursor != null) {

				boolean dataAvailable = lCursor.moveToFirst();

				while (dataAvailable) {

					// Only the first column of each row is collected
					int columnCount = lCursor.getColumnCount();
					if (columnCount > 0) {
						String value = lCursor.getString(0);
						if (value.length() != 0) {
							entries.add(value);
						}
					}

					dataAvailable = lCursor.moveToNext();
				}

				lCursor.close();
			}
		}
		
		closeDataBase();

		return entries;
	}

	/**
	 * Returns every PurchasedBooks row as a column-to-value map.
	 */
	ArrayList<HashMap<String, String>> getAllPurchasedBookInfo() {
		String queryString = "SELECT * From PurchasedBooks";
		ArrayList<HashMap<String, String>> entryDictionaryList = executeHashQuery(queryString);

		return entryDictionaryList;
	}

	// Doubles single quotes so a value can be placed inside a quoted SQL literal
	private static String escape(Object value) {
		return String.valueOf(value).replace("'", "''");
	}

	// KMBook module public methods
	public String getBookStatus(KMBook book) {
		// Returns "Unknown" for a null book or when no row matches.
		if (book != null) {
			String queryString = "SELECT Status FROM PurchasedBooks WHERE ID = '"
					+ escape(book.getId()) + "'";
			ArrayList<String> bookStatusList = executeQuery(queryString);

			if (bookStatusList.size() > 0) {
				return bookStatusList.get(0);
			}
		}

		return "Unknown";
	}

	public boolean isEntryForBookAvailable(KMBook book) {
		if (book != null) {
			// Only the first column is collected, so a row counts as present when that column is
			// non-empty.
			String queryString = "SELECT * FROM PurchasedBooks WHERE ID = '"
					+ escape(book.getId()) + "'";
			ArrayList<String> bookStatusList = executeQuery(queryString);
			if (bookStatusList.size() > 0) {
				return true;
			}
		}

		return false;
	}

	public void addEntryForBook(KMBook book) {
		// New rows start with Rating 0 and Status Purchased. An existing ID is left unchanged.
		if (book != null && !isEntryForBookAvailable(book)) {
			String queryString = "INSERT INTO PurchasedBooks (ID,Version,Title,Description,Rating,Status) VALUES ('"
					+ escape(book.getId())
					+ "','"
					+ escape(book.getVersion())
					+ "','"
					+ book.getTitle().replace("'", "''")
					+ "','"
					+ book.getDescription().replace("'", "''")
					+ "','"
					+ "0','Purchased')";
			executeQuery(queryString);
		}
	}

	public void updateBookRating(KMBook book) {
		if (book != null) {
			String queryString = "UPDATE PurchasedBooks SET Rating = '"
					+ escape(book.getRating()) + "' WHERE ID = '" + escape(book.getId()) + "'";

			executeQuery(queryString);
		}
	}

	public void updateBookStatusDeleted(KMBook book) {
		if (book != null) {
			String lQueryString = "UPDATE PurchasedBooks SET Status = 'UserDeleted' WHERE ID = '"
					+ escape(book.getId()) + "'";
			executeQuery(lQueryString);
		}
	}

	public void updateBookStatusPurchased(KMBook book) {
		if (book != null) {
			String lQueryString = "UPDATE PurchasedBooks SET Status = 'Purchased' WHERE ID = '"
					+ escape(book.getId()) + "'";
			executeQuery(lQueryString);
		}
	}

	public void updateBookStatusDownloaded(KMBook book) {
		if (book != null) {
			// The row is created first so the status update has something to change. The version
			// is written afterwards.
			if (!isEntryForBookAvailable(book)) {
				addEntryForBook(book);
			}
			String lQueryString = "UPDATE PurchasedBooks SET Status = 'Downloaded' WHERE ID = '"
					+ escape(book.getId()) + "'";
			executeQuery(lQueryString);

			updateBookVersion(book);
		}
	}

	public void removeEntryForBook(KMBook book) {
		if (book != null) {
			String lQueryString = "DELETE FROM PurchasedBooks WHERE ID = '"
					+ escape(book.getId()) + "'";
			executeQuery(lQueryString);
		}
	}

	public void updateBookVersion(KMBook book) {
		if (book != null) {
			String lQueryString = "UPDATE PurchasedBooks SET Version = '"
					+ escape(book.getVersion()) + "' WHERE ID = '" + escape(book.getId()) + "'";
			executeQuery(lQueryString);
		}
	}

}
