/*
 * Phone variant of the library screen, using mBookList and mListView only after super.onCreate has
 * run. On creation it scrolls the list to a book named in the intent. Its store button opens the
 * phone book store. Tapping a row opens the reader chosen by a stored preference, or warns that
 * the book's data is missing.
 */
package com.privorix.km;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

public class KMPhoneMyLibraryActivity extends KMMyLibraryActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent lIntent = getIntent();
		Bundle lIntentBundle = lIntent.getExtras();
		if (lIntentBundle != null) {
			String lBookIDToBeRead = lIntentBundle
					.getString(KMDefines.KMKeyBookIDToBeDownloaded);
			if (lBookIDToBeRead != null && lBookIDToBeRead.length() > 0) {
				KMBook lBook = KMBookStoreManager.sharedManager()
						.getBookForBookId(lBookIDToBeRead);
				if (lBook != null) {
					// indexOf gives -1 when the book is not in the list, and the selection is then
					// skipped.
					int lIndex = mBookList.indexOf(lBook);
					if (lIndex >= 0) {
						mListView.setSelection(lIndex);
					}
				}
			}
		}
	}

	@Override
	public void storeButtonAction(View button) {
		startActivity(new Intent(KMPhoneMyLibraryActivity.this,
				KMPhoneBookStoreActivity.class));
	}

	@Override
	public void onCellTouchListener(View cell, int rowPosition) {
		KMBook book = mBookList.get(rowPosition);
		// Rows whose status is 2 ignore taps.
		if (book.getStatus() != 2) {
			KMBookStoreManager lBookStoreManager = KMBookStoreManager
					.sharedManager();
			if (lBookStoreManager.isBookDataAvailable(book.getId(),
					KMDefines.EKMBookContentTypeFullContent, getApplicationContext())) {
				Intent intent;
				SharedPreferences lSharedPreferences = this
						.getSharedPreferences(
								"BookReadingMode",
								Context.MODE_PRIVATE);
				// The default mode, panel-to-panel, opens KMPhoneCurlActivity; any other stored
				// mode opens KMCurlActivity.
				int lMode = lSharedPreferences.getInt(
						"BookReadingMode",
						KMDefines.EKMBookReadingModePanelToPanel);
				if (lMode == KMDefines.EKMBookReadingModePanelToPanel) {
					intent = new Intent(KMPhoneMyLibraryActivity.this,
							KMPhoneCurlActivity.class);
				} else {
					 intent = new Intent(KMPhoneMyLibraryActivity.this,
					 KMCurlActivity.class);
				}

				// These are the extra keys that KMPhoneCurlActivity.onCreate reads for direct
				// reading.
				intent.putExtra("BookIDToBeRead", book.getId());

				intent.putExtra("BookContentType", KMDefines.EKMBookContentTypeFullContent);
				startActivity(intent);
			} else {
				AlertDialog.Builder lBuilder = new AlertDialog.Builder(this);
				lBuilder
						.setMessage("Book data is missing. Please make sure you are using the same memory-card or start a new download from store.");
				lBuilder.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
				AlertDialog lAlert = lBuilder.create();
				lAlert.show();
			}
		}
	}

}
