/*
 * Shows a channel's videos as a grid, and opens a video when its cell is clicked. The channel is
 * loaded by the inner DatabaseGetChannelTask. It reads the full channel on a pool thread and posts
 * it to MainActivity's main handler as a message. SetChannel then takes the result, hides the
 * progress bar and refreshes the grid, whose adapter reads channelFullData directly.
 * OnDatabaseDonwloadProgress restarts the load when no load is pending, or when a download reports
 * completion. Only the channel name is saved across recreation. The data is always reloaded from
 * it.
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

import veltato.bashgid.core.ChannelManager;
import veltato.networkutils.ImageManager;

public class VideoListFragment extends Fragment {
	
	ListAdapter listAdapter;
	GridView gridView;
	ProgressBar progressBar;
	String channelName = "";
	
	/**
	 * An empty channel instead of null, so getCount and the load check in onCreateView work before
	 * data arrives.
	 */
	ChannelManager.ChannelFullData channelFullData = ChannelManager.CreateEmptyChannel();
	
	DatabaseGetChannelTask databaseGetChannelTask = null;
	
	public VideoListFragment() {
	}
	
	public VideoListFragment(ChannelManager.ChannelFullData channel) {
		channelName = channel.name;
		channelFullData = channel;
	}
	
	public VideoListFragment(String channelName) {
		this.channelName = channelName;
		// The load starts at construction. If the channel is still empty when the view is created,
		// onCreateView calls RestoreChannel again, which cancels this first task.
		RestoreChannel();
	}
	
	//save and restore settings
	@Override  
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString("channelName", channelName);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_grid_page, container, false);
		
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		// Shown on every view creation. SetChannel hides it, or the check below when no load starts.
		progressBar.setVisibility(View.VISIBLE);
		
		gridView = (GridView) rootView.findViewById(R.id.gridView);
		listAdapter = new ListAdapter (getActivity());
		gridView.setAdapter(listAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MainActivity.getInstance().SetLastChannelName(channelName);
				
				// There is no header, so the grid position indexes videoRecordArr directly.
				MainActivity.getInstance().OpenVideoRecordScreen(channelFullData.videoRecordArr.get(position)); 
			}
		});
		
		if (savedInstanceState != null) {
			channelName = savedInstanceState.getString("channelName");
		}
		
		// Loads only when a name is known and no videos are present. A fragment built with full
		// channel data hides the spinner at once.
		if ((channelName.length() > 0) && (channelFullData.videoRecordArr.size() == 0)) {
			RestoreChannel();
		}
		else {
			progressBar.setVisibility(View.GONE);
		}
		
		return rootView;
	}
	
	@Override
	public void onDestroyView()
	{
		CancelTaskIfRunning();
		super.onDestroyView();
	}

    public void OnDatabaseDonwloadProgress(Integer percent) {
    	// Example: 40 percent while a task is running does nothing. 100 percent always restarts
    	// the load and cancels any running task. Any percent with no task pending starts one.
    	if ((databaseGetChannelTask == null) || (percent == 100)) {
    		RestoreChannel();
    	}
    }

    public class ListAdapter extends BaseAdapter {
		
	    private Context mContext;

	    public ListAdapter(Context c) {
	        mContext = c;
	    }

	    public int getCount() {
	        return channelFullData.videoRecordArr.size();
	    }

	    public Object getItem(int position) {
	        return null;
	    }

	    public long getItemId(int position) {
	        return 0;
	    }
	    
	    @SuppressLint("InflateParams")
		public View getView(int position, View convertView, ViewGroup parent) {
	    	View view = null;
	        if (convertView == null) {
	        	LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        	view = inflater.inflate(R.layout.grid_page_list_element, null);
	        } else {
	        	view = convertView;
	        }
	        
	        ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
	        TextView nameTextView = (TextView) view.findViewById(R.id.nameTextView);

	        // A null record gets the placeholder image name and an empty title.
	        if (channelFullData.videoRecordArr.get(position) != null) {
	        	ImageManager.getInstance().ApplySmallImageToImageView(imageView, channelFullData.videoRecordArr.get(position).previewImageUrl);
	        	nameTextView.setText(channelFullData.videoRecordArr.get(position).title);
	        } else {
	        	ImageManager.getInstance().ApplySmallImageToImageView(imageView, "R.drawable.no_picture");
	        	nameTextView.setText("");
	        }

	        return view;
	    }
	}
    
    public class DatabaseGetChannelTask extends AsyncTask<String, Integer, Long> {

		public Handler mHandler;
		/**
		 * Written by doInBackground on a pool thread and read on the UI thread. AsyncTask runs
		 * onPostExecute only after doInBackground returns.
		 */
		ChannelManager.ChannelFullData channel = null;
		
		@Override
		protected Long doInBackground(String... queryArr) {
			 String channelName = queryArr[0];
			 channel = MainActivity.getInstance().channelDataSource.GetChannelFullData(channelName); 
			 return 0L;
		 }

		@Override
		protected void onProgressUpdate(final Integer... progress) {     
			 // Sends whatever channel holds at that moment, tagged as a state update rather than
			 // as a finished load.
			 Message completeMessage = mHandler.obtainMessage(MainActivity.DATABASE_GET_CHANNEL_STATE_UPDATE, channel);
			 completeMessage.sendToTarget();
		 }
	        
		 @Override
		 protected void onPostExecute(final Long result)
		 {
			 // A task cancelled through AsyncTask.cancel does not get onPostExecute, so it never
			 // posts this finished message.
			 Message completeMessage = mHandler.obtainMessage(MainActivity.DATABASE_GET_CHANNEL_STATE_FINISHED, channel);
			 completeMessage.sendToTarget();
		 }
	}
    
    void RestoreChannel() {
    	// Cancelling first means at most one load is tracked per fragment, and only the newest one
    	// can deliver a result.
    	CancelTaskIfRunning();
    	databaseGetChannelTask = new DatabaseGetChannelTask();
		databaseGetChannelTask.mHandler = MainActivity.getInstance().mainHandler;
		databaseGetChannelTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { channelName });
    }
    
    void SetChannel(ChannelManager.ChannelFullData channelFullData) {
    	// Clearing the reference lets OnDatabaseDonwloadProgress see that no load is pending.
    	databaseGetChannelTask = null;
		progressBar.setVisibility(View.GONE);
    	this.channelFullData = channelFullData;
    	listAdapter.notifyDataSetChanged();
    }
	
	public void CancelTaskIfRunning() {
		if (databaseGetChannelTask != null) {
			// cancel(false) lets a running doInBackground finish but suppresses its onPostExecute.
			databaseGetChannelTask.cancel(false);
			databaseGetChannelTask = null;
		}
	}
	
	public void RefreshAdapter() {
		// The adapter is created in onCreateView, so a refresh before that does nothing.
		if (listAdapter != null) {
			listAdapter.notifyDataSetChanged(); 
		}
	}
}
