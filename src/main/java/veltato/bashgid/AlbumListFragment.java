/*
 * Shows the albums in a grid and loads the list from the album data source in the background. When
 * the fragment has no albums, RestoreAlbumList empties the grid and starts a
 * DatabaseGetAlbumListTask on the thread pool. The task hands its result to the activity's
 * mainHandler, and SetAlbumList installs that list and hides the progress bar. The
 * databaseGetAlbumListTask field marks a load in flight; cancelling, SetAlbumList and each new
 * load replace or clear it.
 */
package veltato.bashgid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import veltato.bashgid.core.AlbumManager.AlbumShortData;
import veltato.networkutils.ImageManager;

import java.util.ArrayList;

public class AlbumListFragment extends Fragment {

	/**
	 * The no-argument form starts with an empty list, so onCreateView triggers a database load.
	 */
	public AlbumListFragment( ) {
		albumArr = new ArrayList<AlbumShortData>();
	}
	
	/**
	 * A list passed here is shown as is; onCreateView loads only if it is empty.
	 */
	public AlbumListFragment( ArrayList<AlbumShortData> anAlbumArr ) {
		albumArr = anAlbumArr;
	}

	GridView gridView;
	ListAdapter listAdapter;
	ArrayList<AlbumShortData> albumArr;
	ProgressBar progressBar;

	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate( R.layout.fragment_grid_page, container, false);

		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		progressBar.setVisibility(View.VISIBLE);

		gridView = (GridView) rootView.findViewById(R.id.gridView);

		listAdapter = new ListAdapter(
				getActivity());
		gridView.setAdapter(listAdapter);
		
		// Clicks are resolved by position in albumArr, since the adapter's getItem returns null;
		// the album's name selects the photo screen to open.
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick( AdapterView<?> parent, View view, int position, long id) {
                
				MainActivity.getInstance().OpenPhotoAlbumScreen( albumArr.get( position).name );
				
			}

	    });

		// An empty list means nothing to show yet, so a background load starts and the progress
		// bar made visible above stays until SetAlbumList.
		if ( albumArr.size() == 0 ) {
			RestoreAlbumList();
		}
		else {
			progressBar.setVisibility(View.GONE);
		}

		return rootView;
	}

	@Override
	public void onDestroyView() {

		// Cancelling here keeps a query still in flight from reporting after the view is gone.
		CancelTaskIfRunning();
		
		super.onDestroyView();
	}

	/**
	 * getCount reads albumArr on each call, so replacing albumArr and calling notifyDataSetChanged
	 * is enough to change what the grid shows.
	 */
	public class ListAdapter extends BaseAdapter {
		private Context mContext;

		public ListAdapter(Context c) {
			mContext = c;
		}

		@Override
		public int getCount() {
			return albumArr.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@SuppressLint("InflateParams")
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;

			// A recycled cell keeps its inflated layout; only the image and name are rebound
			// below.
			if ( view == null ){
				LayoutInflater mInflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = mInflater.inflate(R.layout.grid_page_list_element, null);
			}

			ImageView imageView = (ImageView) view.findViewById( R.id.imageView);
			TextView nameTextView = (TextView) view.findViewById( R.id.nameTextView);

			// A null entry gets a placeholder image key and an empty name instead of failing.
			if ( albumArr.get(position) != null ){
				
				ImageManager.getInstance().ApplySmallImageToImageView( imageView, albumArr.get(position).firstImageUrl );
				nameTextView.setText( albumArr.get(position).title );
			}
			else {
				ImageManager.getInstance().ApplySmallImageToImageView( imageView, "R.drawable.no_picture" );
				nameTextView.setText("");
			}
			
			return view;
		}
	}
	
	/**
	 * Reloads when no load is in flight, or when percent is exactly 100 even if one is, in which
	 * case the running task is cancelled and replaced. Example: 40 with a task running does
	 * nothing; 100 restarts the load.
	 */
	public void OnDatabaseDonwloadProgress( Integer percent ) {
		
		if ( databaseGetAlbumListTask == null || percent == 100 ) {
			
			RestoreAlbumList();
		}
	}
	
	public static class DatabaseGetAlbumListTask extends AsyncTask<String, Integer, Long> {
		ArrayList<AlbumShortData> albumArr;
		public Handler mHandler;

		@Override
		protected Long doInBackground(String...query) {
			
			// Runs off the UI thread; the list waits in the task's own field until onPostExecute.
			albumArr = MainActivity.getInstance().albumDataSource.GetAllAlbumShortDataExceptHidden();
			
			return 0L;
		}

		protected void onProgressUpdate(Integer... progress) {
			
		}

		protected void onPostExecute(Long result) {
			// Runs on the UI thread and hands the list to mainHandler as
			// DATABASE_GET_ALBUM_LIST_STATE_FINISHED. It never runs for a task cancelled before
			// finishing.
			Message completeMessage = MainActivity.getInstance().mainHandler.obtainMessage( MainActivity.DATABASE_GET_ALBUM_LIST_STATE_FINISHED, albumArr);
             completeMessage.sendToTarget();
			
		}
	}
	
	DatabaseGetAlbumListTask databaseGetAlbumListTask = null;
	
	public void RestoreAlbumList() {
 
		CancelTaskIfRunning();
		
		// The old list is swapped for an empty one so the grid clears while the new query runs.
		albumArr = new ArrayList<AlbumShortData>();
		RefreshAdapter();
		
		databaseGetAlbumListTask = new DatabaseGetAlbumListTask();
		databaseGetAlbumListTask.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
		
	}
	
	/**
	 * Clearing the task field first lets the next progress report start a fresh load.
	 */
	public void SetAlbumList( ArrayList<AlbumShortData> aAlbumArr ) {
		databaseGetAlbumListTask = null;
		progressBar.setVisibility(View.GONE);
		
		albumArr = aAlbumArr;
		
		listAdapter.notifyDataSetChanged();
		
	}
	
	public void CancelTaskIfRunning() {
		if ( databaseGetAlbumListTask != null ) {
			// cancel(false) lets the query run to its end but stops onPostExecute, so no finish
			// message is sent for it.
			databaseGetAlbumListTask.cancel(false);
			databaseGetAlbumListTask = null;
		}
	}
	
public void RefreshAdapter() {
		
		// listAdapter is null until onCreateView, and RestoreAlbumList can run before it.
		if ( listAdapter != null ) {
		 listAdapter.notifyDataSetChanged();
		}
	}
}
