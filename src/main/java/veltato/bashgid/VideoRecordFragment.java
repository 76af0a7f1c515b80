/*
 * Shows one video record (title, description and preview image) on a page, and when only the video
 * URL is known it loads the record from the video database on a background AsyncTask. The task
 * posts the record to MainActivity's mainHandler as a DATABASE_GET_VIDEO_STATE_FINISHED message,
 * and SetVideo installs it, hides the progress bar and redraws. The URL is saved in the instance
 * state, so a recreated fragment looks the record up again. CancelTaskIfRunning drops any pending
 * lookup before a new one starts or the view goes away.
 */
package veltato.bashgid;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import veltato.bashgid.core.VideoManager;
import veltato.networkutils.ImageManager;

// Instances of this class are fragments representing a single
// object in our collection.
public class VideoRecordFragment extends Fragment {
    ProgressBar progressBar;
    TextView nameTextView;
    TextView descriptionTextView;
    ImageView imageView;

    /**
     * Key for the database lookup and the link opened by a preview click. An empty value means
     * there is nothing to restore.
     */
    String videoUrl = "";
    /**
     * Starts as an empty record. Its empty videoUrl marks the data as not loaded, which drives
     * both the progress bar and the lookup below.
     */
    VideoManager.VideoRecordData recordData = VideoManager.CreateEmptyVideo();

    DatabaseGetVideoTask databaseGetVideoTask = null;

    /**
     * Being static, the task holds no reference to the fragment, and its result reaches the UI
     * only through mHandler.
     */
    public static class DatabaseGetVideoTask extends AsyncTask<String , Integer, Long> {

        public Handler mHandler;
        VideoManager.VideoRecordData recordData = null;

        @Override
        protected Long doInBackground(String  ... strings) {

            String videoUrl = strings[0];

            // Runs on a pool thread. The record is kept in a field for onPostExecute, and the
            // returned 0L carries no meaning.
            recordData = MainActivity.getInstance().videoDataSource.GetVideoByVideoUrl(videoUrl);

            return 0L;
        }

        protected void onProgressUpdate(Integer ... progress){
            Message m = mHandler.obtainMessage(MainActivity.DATABASE_GET_VIDEO_STATE_UPDATE, recordData);
            m.sendToTarget();

        }

        protected void onPostExecute(Long result){
            // DATABASE_GET_VIDEO_STATE_FINISHED carries the looked-up record. AsyncTask skips onPostExecute after cancel, so
            // a cancelled lookup posts nothing.
            Message m = mHandler.obtainMessage(MainActivity.DATABASE_GET_VIDEO_STATE_FINISHED, recordData);
            m.sendToTarget();
        }
    }


    public VideoRecordFragment() {

    }

    public VideoRecordFragment(VideoManager.VideoRecordData _recordData) {
        videoUrl = _recordData.videoUrl;
        recordData = _recordData;
    }

    /**
     * Leaves recordData empty, so onCreateView starts a lookup for this URL.
     */
    public VideoRecordFragment(String _videoUrl) {
        videoUrl = _videoUrl;
    }

    @Override
    public void onSaveInstanceState (Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString("videoUrl", videoUrl);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(
                R.layout.fragment_video_record_page, container, false);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

        // The spinner stays visible until SetVideo hides it.
        if (recordData.videoUrl.length() == 0) {
            progressBar.setVisibility(View.VISIBLE);
        }
        else {
            progressBar.setVisibility(View.GONE);
        }

        nameTextView = (TextView) rootView.findViewById(R.id.nameTextView);
        descriptionTextView = (TextView) rootView.findViewById(R.id.descriptionTextView);
        imageView = (ImageView) rootView.findViewById(R.id.imageView);

        // Show the current record's title, description and preview image.
        RefreshView();

        // This restore happens after RefreshView, so a recreated page first draws the empty
        // record. For example, a recreated page starts with default fields and gets its videoUrl
        // back here, and because recordData.videoUrl is still empty the lookup below runs.
        if (savedInstanceState != null) {
            videoUrl = savedInstanceState.getString("videoUrl");
        }

        if ((videoUrl.length() > 0) && (recordData.videoUrl.length() == 0)) {
            RestoreVideo();
        }

        return rootView;
    }


    @Override
    public void onDestroyView() {
        CancelTaskIfRunning();
        super.onDestroyView();
    }



    /**
     * Cancels first so at most one lookup per fragment is pending, then binds the new task to
     * MainActivity's mainHandler.
     */
    void RestoreVideo() {

        CancelTaskIfRunning();

        databaseGetVideoTask = new DatabaseGetVideoTask();
        databaseGetVideoTask.mHandler = MainActivity.getInstance().mainHandler;
        // The thread pool executor lets several pages load at once instead of queueing on
        // AsyncTask's serial default executor.
        databaseGetVideoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, videoUrl);
    }


    void SetVideo(VideoManager.VideoRecordData _record) {
        // The task has already finished, so only its reference is dropped and no cancel is needed.
        databaseGetVideoTask = null;
        progressBar.setVisibility(View.GONE);

        recordData = _record;
        RefreshView();
    }

    public void CancelTaskIfRunning() {
        if (databaseGetVideoTask != null) {
            // The false argument lets a read already running finish on its thread. Nulling the
            // field lets RestoreVideo start a fresh task.
            databaseGetVideoTask.cancel(false);
            databaseGetVideoTask = null;
        }
    }


    void RefreshView() {
        nameTextView.setText(recordData.title);
        descriptionTextView.setText(recordData.description);

        ImageManager.getInstance().ApplyImageToImageView(imageView, recordData.previewImageUrl);

        // The listener is replaced on every refresh. It reads recordData and videoUrl at click
        // time, so it always sees the latest record.
        imageView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // Only a YouTube video opens the fragment's videoUrl in an external viewer, and
                // other types ignore the click.
                if (recordData.type == VideoManager.VIDEO_TYPE_YOUTUBE)
                {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl));
                    MainActivity.getInstance().startActivity(browserIntent);

                }

            }

        });

    }

}
