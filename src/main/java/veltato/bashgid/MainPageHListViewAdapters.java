/*
 * Binds already-loaded data to the rows of horizontal lists: one adapter shows the articles of a
 * journal, and the other shows the photos of an album. Both keep the data object passed to their
 * constructor and index its list by position for the row count and for every row. A row reuses the
 * recycled view it is given and inflates its layout only when none is passed. Image loading goes
 * to the ImageManager singleton, and taps go to the MainActivity singleton.
 */
package veltato.bashgid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import veltato.bashgid.core.AlbumManager;
import veltato.bashgid.core.JournalManager;
import veltato.networkutils.ImageManager;

public class MainPageHListViewAdapters {
	
	/**
	 * One row per entry of journal.articleArr, so the list must be filled before rows are drawn
	 * and must not shrink while the list shows it.
	 */
	public static class JournalElementAdapter extends BaseAdapter 
	{

	    private Context mContext;
	    JournalManager.JournalSemiFullData journal;
	    
	    public JournalElementAdapter(Context c, JournalManager.JournalSemiFullData journal) {
		    mContext = c;
		    this.journal = journal;
	    }

	    public int getCount() {
		    return journal.articleArr.size();
	    }

	    /**
	     * getItem gives null and getItemId gives 0 for every position, so callers can reach rows
	     * only by position.
	     */
	    public Object getItem(int position) {
		    return null;
	    }

	    public long getItemId(int position) {
		    return 0;
	    }

	    @SuppressLint("InflateParams") 
	    public View getView(final int position, View convertView, ViewGroup parent) {
		
	    	View view = convertView;
	    	
			// With no recycled view, a new row is inflated with no parent; a recycled row already
			// has this layout, so only its contents are rewritten below.
			if (view == null) 
			{
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.simple_hview_list_element, null );
			}
	    	
			TextView textView = (TextView)view.findViewById(R.id.dateTextView);
			TextView subTextView = (TextView)view.findViewById(R.id.subTextView);
			
			ImageButton imageButton = (ImageButton)view.findViewById(R.id.imageButton);
			
			textView.setText(journal.articleArr.get(position).title);
			subTextView.setText( MainActivity.getInstance().DateFormattedForLocale(journal.articleArr.get(position).dateTime) );
			
			String imageUrl = journal.articleArr.get(position).previewImageUrl; 
			ImageManager.getInstance().ApplySmallImageToImageView(imageButton, imageUrl);
			
			// A new listener is set on every bind and replaces the one a recycled row carried.
			// Because position is final, a row rebound from position 3 to position 7 opens article
			// 7.
			imageButton.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					MainActivity.getInstance().OpenArticleScreen( journal.articleArr.get(position).name , MainActivity.TAG_BACK_TO_MAINFRAGMENT );
				}
			});
			
			return view;
	    }
	
	}
	
	/**
	 * Shows one small image per entry of albumFullData.photoRecordArr and attaches no click
	 * handling.
	 */
	public static class PhotoAlbumElementAdapter extends BaseAdapter 
	{
	    private Context mContext;
	    AlbumManager.AlbumFullData albumFullData;
	    
	    public PhotoAlbumElementAdapter(Context c, AlbumManager.AlbumFullData albumFullData) {
		    mContext = c;
		    this.albumFullData = albumFullData;
	    }

	    public int getCount() {
		    return albumFullData.photoRecordArr.size();
	    }

	    public Object getItem(int position) {
		    return null;
	    }

	    public long getItemId(int position) {
		    return 0;
	    }

	    @SuppressLint("InflateParams") 
	    public View getView(int position, View convertView, ViewGroup parent) {

	    	View view = convertView;
	    	
			if (view == null) 
			{
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.article_album_element_item, null );
			}
				
			ImageView imageView = (ImageView)view.findViewById(R.id.imageView);
			// A recycled row's ImageView gets the URL of its new position, so the image follows
			// the row's current index.
			ImageManager.getInstance().ApplySmallImageToImageView(imageView, albumFullData.photoRecordArr.get(position).imageUrl);
	    	
	    	return view;
	    }

	}
}
