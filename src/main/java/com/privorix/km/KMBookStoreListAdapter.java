/*
 * Backs the bookstore list view. The constructor asks KMImageManager to download every book
 * thumbnail that has no file on disk yet. getView then fills one row per book with its thumbnail
 * (or a default bitmap while a download is pending), title, price and description. It points the
 * row's two buttons back at the owning activity with the row position, and picks the buy button's
 * artwork from the book's status in KMDatabaseHelper. Every row uses one layout, so any recycled
 * row can be rebound.
 */
package com.privorix.km;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelmerel.km.R;

import java.io.File;
import java.util.List;

// The adapter for bookstore list view.
public class KMBookStoreListAdapter extends BaseAdapter
{
    private KMBookStoreActivity mOwner;
    private List<KMBook> mBookList;

    // A default thumbnail bitmap shown when an online thumbnail is yet to be downloaded.
    private Bitmap mDefaultThumbnailBitmap;

    public KMBookStoreListAdapter(KMBookStoreActivity owner, List<KMBook> bookList)
    {
        mBookList = bookList;
        mOwner = owner;
        // Decoded once and shared by every row that lacks a thumbnail; the identity check in
        // getView keeps this bitmap from ever being recycled.
        mDefaultThumbnailBitmap = BitmapFactory.decodeResource(mOwner.getResources(), R.drawable.default_thumbnail);

        // Downloads start during construction, so mOwner has to be assigned before this call.
        downloadAllThumbnails();
    }

    // To download all thumbnails. This method will download all those thumbnails
    // which have not been previously downloaded.
    public void downloadAllThumbnails()
    {
        if (mBookList != null)
        {
            int bookCount = mBookList.size();
            for (int i = 0; i < bookCount; i++)
            {
                KMBook book = mBookList.get(i);
                if (book != null && book.getThumbnailURLString() != null)
                {
                    boolean downloadThisThumbnail = true;

                    // A download is requested when this path is null, when no file exists at it,
                    // or when the existence check throws.
                    String thumbnailFilePath = KMImageManager.sharedManager(this.mOwner).getThumbnailFilePathFromURLString(book.getThumbnailURLString());
                    if (thumbnailFilePath != null)
                    {
                        try
                        {
                            File lThumbnailFile = new File(thumbnailFilePath);
                            if (lThumbnailFile.exists())
                            {
                                // Thumbnail has been previously downloaded. Don't download it again.
                                downloadThisThumbnail = false;
                            }
                        }
                        catch (Exception ex)
                        {

                        }
                    }

                    if (downloadThisThumbnail)
                    {
                        KMImageManager.sharedManager(this.mOwner).downloadBitmapWithURLString(book.getThumbnailURLString());
                    }
                }
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Unlike downloadAllThumbnails, getView, getCount and getItem index mBookList directly, so
        // they require a non-null list.
        final KMBook book = mBookList.get(position);

        View rowView = convertView;

        if (rowView == null)
        {
            LayoutInflater inflater = (LayoutInflater) mOwner.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.bookstore_list_view_cell, null);
        }
        ImageView thumbnailImageView = (ImageView) rowView.findViewById(R.id.thumbnailView);
        if (book.getThumbnailURLString() != null)
        {
            Bitmap lBitmap = KMImageManager.sharedManager(this.mOwner).getThumbnailFromURLString(book.getThumbnailURLString());
            if (lBitmap == null)
            {
                // The request is repeated each time a row is bound while the bitmap is not yet
                // cached; the row shows the default until the list redraws it.
                KMImageManager.sharedManager(this.mOwner).downloadBitmapWithURLString(book.getThumbnailURLString());
                thumbnailImageView.setImageBitmap(mDefaultThumbnailBitmap);
            }
            else
            {

                // Before setting the new bitmap, we have to get the old one, if any, and recycle it.
                // Ensure that it's not our default bitmap.
                if(thumbnailImageView.getDrawable() instanceof BitmapDrawable)
                {
                    // A recycled row still holds the previous book's bitmap, which is released
                    // here before the new one replaces it.
                    BitmapDrawable lBitmapDrawable = (BitmapDrawable)thumbnailImageView.getDrawable();
                    // Compared by identity, so only the shared default object is spared; any other
                    // bitmap the view holds is recycled.
                    if(lBitmapDrawable.getBitmap() != null && (lBitmapDrawable.getBitmap() != mDefaultThumbnailBitmap)) {
                        lBitmapDrawable.getBitmap().recycle();
                        Log.d("READER", "One image has been recycled");
                    }
                }
                thumbnailImageView.setImageBitmap(lBitmap);
                System.gc();
            }
        }
        else
        {
            // A reused row must not keep the thumbnail of the book it showed before.
            thumbnailImageView.setImageBitmap(mDefaultThumbnailBitmap);
        }

        TextView titleTextView = (TextView) rowView.findViewById(R.id.titleTextView);
        titleTextView.setText(book.getTitle());

        TextView rateTextView = (TextView) rowView.findViewById(R.id.rateTextView);
        rateTextView.setText("$ " + book.getPrice());

        TextView descriptionTextView = (TextView) rowView.findViewById(R.id.descriptionTextView);
        descriptionTextView.setText(book.getDescription());

        Button buyAndReadButton = (Button)rowView.findViewById(R.id.buyAndReadButton);
        // Set first as a baseline; the status branches below always overwrite it.
        buyAndReadButton.setBackgroundDrawable(mOwner.getResources().getDrawable(R.drawable.buy_now_button));
        // Listeners are reattached on every bind, so a click on a recycled row reports the
        // position it currently shows, not the one it was inflated for.
        final int lPosition = position;
        buyAndReadButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View button)
            {
                mOwner.onBuyAndReadButtonClick((Button) button, lPosition);
            }
        });

        Button previewButton = (Button)rowView.findViewById(R.id.previewButton);
        previewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                mOwner.onBookPreviewButtonClick((Button)button, lPosition);
            }
        });

        KMDatabaseHelper lDatabaseHelper = new KMDatabaseHelper(this.mOwner.getApplicationContext());
        // The status string picks the artwork case-insensitively. Status "Unknown" with price "0"
        // relabels the rate as "Free" and uses free-download art, while a price of "1.99" keeps "$
        // 1.99" and buy-now art. "Downloaded" uses read-now art, and any other status uses
        // download art.
        String bookStatusInDB = lDatabaseHelper.getBookStatus(book);

        if(bookStatusInDB.equalsIgnoreCase("Unknown"))
        {
            if(book.getPrice().equalsIgnoreCase("0"))
            {
                rateTextView.setText("Free");
                buyAndReadButton.setBackgroundDrawable(mOwner.getResources().getDrawable(R.drawable.download_for_free_button));
            }
            else
            {
                buyAndReadButton.setBackgroundDrawable(mOwner.getResources().getDrawable(R.drawable.buy_now_button));
            }
        }
        else if(bookStatusInDB.equalsIgnoreCase("Downloaded"))
        {
            buyAndReadButton.setBackgroundDrawable(mOwner.getResources().getDrawable(R.drawable.read_now_button));
        }
        else
        {
            buyAndReadButton.setBackgroundDrawable(mOwner.getResources().getDrawable(R.drawable.download_button));
        }

        return rowView;
    }

    @Override
    public int getCount()
    {
        return mBookList.size();
    }

    @Override
    public Object getItem(int i)
    {
        return mBookList.get(i);
    }

    @Override
    public long getItemId(int i)
    {
        // Every item reports id 0.
        return 0;
    }

    /**
     * Each position is its own section, so section and position map one to one in both directions.
     */
    public int getPositionForSection(int section)
    {
        return section;
    }

    public int getSectionForPosition(int position)
    {
        return position;
    }

    public Object[] getSections()
    {
        // No section labels are provided.
        return null;
    }

    @Override
    public int getItemViewType(int position)
    {
        // All rows share a single view type, matching the count of one below.
        return 0;
    }

    @Override
    public int getViewTypeCount()
    {
        return 1;
    }
}
