/*
 * Lists the photos of one album as thumbnails and opens a photo screen at the tapped position. The
 * album is either handed in whole or loaded by name through a DatabaseGetAlbumTask, and SetAlbum
 * stores the album it is given and refreshes the list. The adapter reads the album field on every
 * call, so replacing that field and notifying is enough to refresh the list.
 */
package veltato.bashgid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import veltato.bashgid.core.AlbumManager;
import veltato.bashgid.core.DatabaseGetAlbumTask;
import veltato.networkutils.ImageManager;

public class PhotoAlbumFragment extends Fragment {

	ListAdapter listAdapter;
	ProgressBar progressBar;

	/**
	 * Starts as an empty album rather than null, so the adapter can report zero rows before any
	 * load.
	 */
	AlbumManager.AlbumFullData album = AlbumManager.CreateEmptyAlbum();
	String albumName = ""; 

	DatabaseGetAlbumTask databaseGetAlbumTask = null;
	
	public PhotoAlbumFragment()
	{		
	}
	
	public PhotoAlbumFragment(AlbumManager.AlbumFullData album)
	{		
		this.album = album;
		this.albumName = album.name;
	}	
	
	/**
	 * Starts the load during construction, before any view exists; SetAlbum uses progressBar and
	 * listAdapter, which are only set in onCreateView.
	 */
	public PhotoAlbumFragment(String albumName)
	{
		this.albumName = albumName;
		RestoreAlbum();		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);	    
	    // Only the name is saved; after recreation the photos are loaded again from it.
	    outState.putString("albumName", albumName);	    
	}	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View rootView = inflater.inflate(R.layout.fragment_photo_album_page, container, false);

		progressBar = (ProgressBar)rootView.findViewById(R.id.progressBar);
		progressBar.setVisibility(View.VISIBLE);
		
		listAdapter = new ListAdapter(getActivity());
				
		ListView listView = (ListView)rootView.findViewById(R.id.listView);
		listView.setAdapter(listAdapter);
				
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{								
				// The album name is stored on the activity before the photo screen opens with this
				// album and the tapped position.
				MainActivity.getInstance().SetLastAlbumName(albumName);
				MainActivity.getInstance().OpenPhotoScreen(album, position, MainActivity.TAG_BACK_TO_ALBUMFRAGMENT);
			}			  
		});					
		
		if (savedInstanceState != null)
		{
			albumName = savedInstanceState.getString("albumName");
		}
		
		// Loads only when there is a name and no photos yet, so an album passed in with photos is
		// not fetched again.
		if ((albumName.length() > 0) && (album.photoRecordArr.size() == 0))
		{
			RestoreAlbum();
		}
				
		return rootView;
	}
	
	@Override
	public void onDestroyView() 
	{
		CancelTaskIfRunning();
		
		super.onDestroyView();
	}
	
	/**
	 * Reloads when no album load is pending or when progress reaches 100. For example, 40 with a
	 * task pending does nothing, while 100 starts a new task even if one is pending, and the field
	 * then refers to the newest.
	 */
	public void OnDatabaseDonwloadProgress(Integer percent)
	{
		if ((databaseGetAlbumTask == null)
				|| (percent == 100))
		{
			RestoreAlbum();
		}			
	}
	
	void RestoreAlbum()
	{
		databaseGetAlbumTask = new DatabaseGetAlbumTask();
		databaseGetAlbumTask.mHandler = MainActivity.getInstance().mainHandler;	
		databaseGetAlbumTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, albumName);	
	}
	
	public void SetAlbum(AlbumManager.AlbumFullData album)
	{
		databaseGetAlbumTask = null;
		progressBar.setVisibility(View.GONE);
		this.album = album;
		// The adapter reads the album field on every call, so replacing it and notifying is enough
		// to show the new photos.
		listAdapter.notifyDataSetChanged();
	}
	
	public void CancelTaskIfRunning()
	{
		if (databaseGetAlbumTask != null)
		{
			databaseGetAlbumTask.cancel(false);
			databaseGetAlbumTask = null;
		}		
	}
	
	public void RefreshAdapter()
	{
		if (listAdapter != null)
			listAdapter.notifyDataSetChanged();
	}
	
	public class ListAdapter extends BaseAdapter
	{				
	    private Context mContext;

	    public ListAdapter(Context c) 
	    {
	        mContext = c;
	    }
	    
	    @Override
	    public int getCount() 
	    {
	        return album.photoRecordArr.size();
	    }

	    @Override
	    public Object getItem(int position) {
	        return null;
	    }

	    @Override
	    public long getItemId(int position) {
	        return 0;
	    }	    
	    
	    @Override
	    @SuppressLint("InflateParams")
	    public View getView(int position, View convertView, ViewGroup parent) 
	    {
	    	View res = convertView;
	    	ImageView imageView;
	    	
			// Android passes a row for reuse in convertView; only when there is none is a new row
			// inflated.
			if (res == null) 
			{						
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				res = inflater.inflate(R.layout.photo_album_element, null);					
			}	    	
						    	        
	        imageView = (ImageView) res.findViewById(R.id.imageView);
	        
	        // A null photo record gets the placeholder string instead of a URL.
	        if (album.photoRecordArr.get(position) != null)	        
	        	ImageManager.getInstance().ApplySmallImageToImageView(imageView, album.photoRecordArr.get(position).imageUrl);
	        else
	        	ImageManager.getInstance().ApplySmallImageToImageView(imageView, "R.drawable.no_picture");
	        
	        return res;
	    }
	}
}
