/*
 * Shows an album's photos as swipeable pages through a PhotoFragmentAdapter that shares the
 * fragment's album object. When the fragment has only an album name, either from the name
 * constructor or after recreation, onCreateView starts a DatabaseGetAlbumTask on the thread pool
 * and hands it MainActivity's main handler. SetAlbum then installs the loaded album, hides the
 * progress bar and moves the pager to the remembered page. Only albumName and currentPhoto go into
 * the saved state. The album is reloaded from its name.
 */
package veltato.bashgid;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import veltato.bashgid.core.AlbumManager;
import veltato.bashgid.core.DatabaseGetAlbumTask;

public class PhotoFragment extends Fragment {
	
	PhotoFragmentAdapter listAdapter;
	ViewPager pager;
	/**
	 * Starts as an empty album rather than null, so the size checks in onCreateView and the
	 * adapter's getCount work before any data arrives.
	 */
	AlbumManager.AlbumFullData album = AlbumManager.CreateEmptyAlbum();
	ProgressBar progressBar;
	String albumName = "";
	/**
	 * -1 means no page chosen yet. SetAlbum turns it into 0.
	 */
	int currentPhoto = -1;

	DatabaseGetAlbumTask databaseGetAlbumTask = null;
	
	public PhotoFragment() {
	}
	
	public PhotoFragment(AlbumManager.AlbumFullData album, int currentPhoto) {
		this.album = album;
		this.albumName = album.name;
		this.currentPhoto = currentPhoto;
	}
	
	public PhotoFragment(String albumName, int currentPhoto) {
		this.albumName = albumName;
		this.currentPhoto = currentPhoto;
	}
	
	@Override  
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString("albumName", albumName);
		savedInstanceState.putInt("currentPhoto", currentPhoto);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_photo_page, container, false);
		
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		// The spinner is visible only while the album has no photos.
		if (album.photoRecordArr.size() == 0)
			progressBar.setVisibility(View.VISIBLE);
		else progressBar.setVisibility(View.GONE);
		
		listAdapter = new PhotoFragmentAdapter(getActivity(), album);
		
		pager = (ViewPager) rootView.findViewById(R.id.pager);  
		pager.setAdapter(listAdapter);
		// This uses the constructor's page. A page restored from the saved state below is applied
		// only later, by SetAlbum.
		pager.setCurrentItem(currentPhoto);
		
		if (savedInstanceState != null) {
			albumName = savedInstanceState.getString("albumName");
			currentPhoto = savedInstanceState.getInt("currentPhoto");
		}
		
		// A reload needs both an empty album and a known name. With the default constructor and no
		// saved state, nothing loads and the spinner stays visible.
		if (album.photoRecordArr.size() == 0 && (albumName.length() > 0)) {
			RestoreAlbum();
		}
		
		return rootView;
   }
	
	@Override
	public void onDestroyView()
	{
		// Dropping the task here keeps a later SetAlbum call from treating it as still pending.
		CancelTaskIfRunning();
		super.onDestroyView();
	}
	
	void RestoreAlbum() {
		databaseGetAlbumTask = new DatabaseGetAlbumTask();
		databaseGetAlbumTask.mHandler = MainActivity.getInstance().mainHandler;
		databaseGetAlbumTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { albumName });
	}
	
	public void SetAlbum(AlbumManager.AlbumFullData album) {
		// Clearing the reference stops a later CancelTaskIfRunning from cancelling a task that has
		// already finished.
		databaseGetAlbumTask = null;
		progressBar.setVisibility(View.GONE);
		this.album = album;
		// The adapter keeps its own reference to the album, so it must be repointed before
		// notifying, or the pager would keep showing the old empty album.
		listAdapter.album = album;
		listAdapter.notifyDataSetChanged();
		// Example: the name-only constructor with -1 shows the first page, 0.
		if (currentPhoto < 0)
			currentPhoto = 0;
		pager.setCurrentItem(currentPhoto);
	}
	
	public void RefreshAdapter() {
		if (listAdapter != null) {
			listAdapter.notifyDataSetChanged(); 
		}
	}
	
	public void CancelTaskIfRunning() {
		if (databaseGetAlbumTask != null) {
			databaseGetAlbumTask.cancel(false);
			databaseGetAlbumTask = null;
		}
	}
}
