/*
 * Runs in the background over one Bundle of image URLs and optional hashes, adding each image to
 * the ImageManager library and reporting progress after each one. Progress and completion reach
 * mHandler as messages whose obj is the task itself.
 */
package veltato.networkutils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class ImageDownloadTask extends SimpleAsyncTask {
    public static final int IMAGE_DOWNLOADER_STATE_UPDATE = 0;
    public static final int IMAGE_DOWNLOADER_STATE_FINISHED = 1;
    
    /**
     * Must be set before the task runs, since both callbacks post through it.
     */
    public Handler mHandler;

    @Override
    protected Long doInBackground(Bundle... query) {
        // Anything other than exactly one Bundle does no work.
        if (query.length != 1)
            return 0l;
        
        String[] imageUrlArr = query[0].getStringArray("imageUrlArr");
        String[] imageHashArr = query[0].getStringArray("imageHashArr");
        
        for (int i = 0; i < imageUrlArr.length; i++) {
            // A hash is passed only where the hash array has an entry at the same index; the
            // remaining URLs use the overload without a hash.
            if (imageHashArr != null && i < imageHashArr.length)
                ImageManager.getInstance().AddImageToLibrary(imageUrlArr[i], imageHashArr[i]);
            else
                ImageManager.getInstance().AddImageToLibrary(imageUrlArr[i]);                
        
        // Checked after each image, so a cancel stops the loop before the next download.
        if (isCancelled())
            return 0l;
        
        // Example: with 4 URLs, finishing the second gives (1 + 1) / 4 = 0.5.
        float percent = (float) (i + 1) / imageUrlArr.length;

        PublishProgress(percent);
        }
        
        return 0l;
    }    
    
    @Override
    protected void onProgressUpdate(Integer... progress) {
        // The progress values are not put into the message; the receiver gets only the state code
        // and this task.
        Message msg = mHandler.obtainMessage(IMAGE_DOWNLOADER_STATE_UPDATE, this);
        msg.sendToTarget();
    }     
    
    @Override
    protected void onPostExecute(Long result) {
        Message msg = mHandler.obtainMessage(IMAGE_DOWNLOADER_STATE_FINISHED, this);
        msg.sendToTarget();
    }    
}
