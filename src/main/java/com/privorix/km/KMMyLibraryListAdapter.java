/*
 * Builds one row view for each book in the list it is given, which is the activity's own
 * mBookList, and forwards each row action (open, share, delete, rate) to the owning
 * KMMyLibraryActivity along with the row position. getView reuses convertView when the ListView
 * offers one, so it resets every text, image, listener and visibility on each call. This includes
 * download-progress listening, which is stopped first and restarted only for books with status 2.
 * Thumbnails come from KMImageManager's cache by book id. A default bitmap, decoded once in the
 * constructor, shows until a cached image exists.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelmerel.km.R;

import java.util.List;

public class KMMyLibraryListAdapter extends BaseAdapter 
{
	private static final String TAG = "KMMyLibraryListAdapter::";

	private List<KMBook> mBookList;
	private KMMyLibraryActivity mOwner;
	/**
	 * Decoded once per adapter and shared by all rows. The recycle step in getView always skips
	 * it.
	 */
	private Bitmap mDefaultThumbnailBitmap;
	
	public KMMyLibraryListAdapter(KMMyLibraryActivity owner, List<KMBook> bookList)
	{
		mBookList = bookList;
		mOwner=owner;
		mDefaultThumbnailBitmap = BitmapFactory.decodeResource(mOwner.getResources(), 
				R.drawable.default_thumbnail);
	}

	@Override
	public int getCount()
	{
		return mBookList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mBookList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		final KMBook lBook =mBookList.get(position);
		// Listeners capture the position, not the book, so a click reports whatever book sits at
		// that index in the owner's list when it happens.
		final int lPosition = position;
		
		if (convertView == null)
		{
			LayoutInflater inflater =  
				        (LayoutInflater) mOwner.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.my_library_list_view_cell, null);
		}

		// Custom relative layout
		KMMyLibraryListViewCellRelativeLayout lCell = (KMMyLibraryListViewCellRelativeLayout)convertView;
		// A reused cell may still be listening for an earlier book. It is pointed at this book's
		// id and stopped, and it restarts below only if this book is downloading.
		lCell.mForBookID=lBook.getId();
		lCell.stopListeningBookDownloadProgress();
		
		// Setting the thumbnail
		ImageView lThumbnailImageView = (ImageView)convertView.findViewById(R.id.thumbnailView);
		// Thumbnails are looked up by the lower-cased book id.
		Bitmap lBitmap = KMImageManager.sharedManager(mOwner).getThumbnailForBookID(lBook.getId().toLowerCase());
		// With no cached thumbnail the default image is shown, and a download starts if there is
		// a URL.
		if(lBitmap==null)
		{
			// The download is only requested here. The row keeps the default image until getView
			// runs again after the bitmap is cached.
			if(lBook.getThumbnailURLString()!=null)
			{
				KMImageManager.sharedManager(mOwner).downloadBitmapWithURLString(lBook.getThumbnailURLString());
			}
			lThumbnailImageView.setImageBitmap(mDefaultThumbnailBitmap);
		}
		else
		{
			// Before the cached bitmap is shown, the bitmap the reused view was showing is
			// recycled, unless it is the shared default.
			if(lThumbnailImageView.getDrawable() instanceof BitmapDrawable)
			{
				BitmapDrawable lBitmapDrawable = (BitmapDrawable)lThumbnailImageView.getDrawable();
				if(lBitmapDrawable.getBitmap()!=null && lBitmapDrawable.getBitmap()!=mDefaultThumbnailBitmap) 
				{
					lBitmapDrawable.getBitmap().recycle();
					Log.d(TAG, "Image recycled");
				}
			}
			lThumbnailImageView.setImageBitmap(lBitmap);
			System.gc();
		}
		
		lThumbnailImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mOwner.onCellTouchListener(v,lPosition);
			}
		});
		
		// Setting the title
		TextView titleTextView = (TextView)convertView.findViewById(R.id.titleTextView);
		titleTextView.setText(lBook.getTitle());
		
		// Setting the description
		TextView descriptionTextView = (TextView)convertView.findViewById(R.id.descriptionTextView);
		descriptionTextView.setText(lBook.getDescription());
		
		// Setting share this rating button listener
		Button shareThisRatingButton = (Button)convertView.findViewById(R.id.shareThisRatingButton);
		shareThisRatingButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mOwner.onShareThisRatingButtonClick(v, lPosition);
			}
		});
		
		// Setting delete button listener
		Button lDeleteButton = (Button)convertView.findViewById(R.id.deleteButton);
		lDeleteButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mOwner.onDeleteButtonAction(v,lPosition);
			}
		});
		
		// Setting the rating
		final Button lRating1Button = (Button)convertView.findViewById(R.id.rating1Button);
		final Button lRating2Button = (Button)convertView.findViewById(R.id.rating2Button);
		final Button lRating3Button = (Button)convertView.findViewById(R.id.rating3Button);
		final Button lRating4Button = (Button)convertView.findViewById(R.id.rating4Button);
		final Button lRating5Button = (Button)convertView.findViewById(R.id.rating5Button);
		
		// getRating must hold an integer string, because parseInt throws NumberFormatException
		// otherwise. For example "3" selects buttons 1 to 3 and clears 4 and 5.
		int ratingValue = Integer.parseInt(lBook.getRating());
		lRating1Button.setSelected(ratingValue>=1);
		lRating2Button.setSelected(ratingValue>=2);
		lRating3Button.setSelected(ratingValue>=3);
		lRating4Button.setSelected(ratingValue>=4);
		lRating5Button.setSelected(ratingValue>=5);
		
		// Button 1 toggles itself and clears the other four. The owner is told 1 whichever way the
		// toggle went.
		lRating1Button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// If the button is already selected then changing its state to normal.
				if(lRating1Button.isSelected())
				{
					lRating1Button.setSelected(false);
				}
				else
				{
					lRating1Button.setSelected(true);
				}
				
				lRating2Button.setSelected(false);
				lRating3Button.setSelected(false);
				lRating4Button.setSelected(false);
				lRating5Button.setSelected(false);
				
				mOwner.onRatingChanged(1,lPosition);
			}
		});

		lRating2Button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// If the button is already selected then changing its state back to normal.
				if(lRating2Button.isSelected())
				{
					lRating2Button.setSelected(false);
				}
				else
				{
					lRating2Button.setSelected(true);
				}
				
				// Buttons below the pressed one are forced on and those above it off. On a row
				// showing 1, pressing 3 turns it on, keeps 1 and 2 on, clears 4 and 5, and sends
				// 3.
				lRating1Button.setSelected(true);
				lRating3Button.setSelected(false);
				lRating4Button.setSelected(false);
				lRating5Button.setSelected(false);
				
				mOwner.onRatingChanged(2,lPosition);
			}
		});

		lRating3Button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// If the button is already selected then changing its state back to normal.
				if(lRating3Button.isSelected())
				{
					lRating3Button.setSelected(false);
				}
				else
				{
					lRating3Button.setSelected(true);
				}
				
				lRating1Button.setSelected(true);
				lRating2Button.setSelected(true);
				lRating4Button.setSelected(false);
				lRating5Button.setSelected(false);
				
				mOwner.onRatingChanged(3,lPosition);
			}
		});

		lRating4Button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// If the button is already selected then changing its state back to normal.
				if(lRating4Button.isSelected())
				{
					lRating4Button.setSelected(false);
				}
				else
				{
					lRating4Button.setSelected(true);
				}
				
				lRating1Button.setSelected(true);
				lRating2Button.setSelected(true);
				lRating3Button.setSelected(true);
				lRating5Button.setSelected(false);
				
				mOwner.onRatingChanged(4,lPosition);
			}
		});
		
		lRating5Button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// If the button is already selected then changing its state back to normal.
				if(lRating5Button.isSelected())
				{
					lRating5Button.setSelected(false);
				}
				else
				{
					lRating5Button.setSelected(true);
				}
				
				lRating1Button.setSelected(true);
				lRating2Button.setSelected(true);
				lRating3Button.setSelected(true);
				lRating4Button.setSelected(true);
				
				mOwner.onRatingChanged(5,lPosition);
			}
		});
		
		// Setting the book status
		boolean isBookDownloading = (lBook.getStatus()==2);
		shareThisRatingButton.setVisibility(isBookDownloading?View.INVISIBLE:View.VISIBLE);
		lDeleteButton.setVisibility(isBookDownloading?View.INVISIBLE:View.VISIBLE);
		ProgressBar progressBar = (ProgressBar)convertView.findViewById(R.id.progressBar);
		if (isBookDownloading) {
			progressBar.setVisibility(View.VISIBLE);
			lCell.startListeningBookDownloadProgress();
		} else {
			progressBar.setVisibility(View.INVISIBLE);
		}
		
		return convertView;
	}

	/**
	 * Maps sections and positions one to one and provides no section labels. The class does not
	 * declare SectionIndexer.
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
		return null;
	}
	
	@Override
	public int getItemViewType(int position) 
	{
		// A single view type means any recycled cell can be handed back to getView for any book.
		return 0;
	}

	@Override
	public int getViewTypeCount()
	{
		return 1;
	}
}
