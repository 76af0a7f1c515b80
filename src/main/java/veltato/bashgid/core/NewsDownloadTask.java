/*
 * Background task that loads every feed in NewsManager.urlArr in turn, passing itself so the
 * loader can publish progress and check for cancellation. Progress updates and completion are
 * posted as messages to the main activity's handler.
 */
package veltato.bashgid.core;

import android.os.Bundle;
import android.os.Message;

import veltato.bashgid.MainActivity;
import veltato.networkutils.SimpleAsyncTask;

public class NewsDownloadTask extends SimpleAsyncTask{
	
	@Override
	protected Long doInBackground(Bundle... params) {

		for (int i = 0; i < NewsManager.urlArr.length; i++)
			NewsManager.LoadNewsFromRss(NewsManager.urlArr[i], this);
		// onPostExecute ignores this result and always reports 100.
		return 0L;


	} 
	
	 /**
	  * Only the first progress value is forwarded, as NEWS_DOWNLOADER_STATE_UPDATE.
	  */
	 @Override
     protected void onProgressUpdate(Integer... progress) {
		 Message completeMessage =
		    	    MainActivity.getInstance().
		    	    mainHandler.obtainMessage(MainActivity.NEWS_DOWNLOADER_STATE_UPDATE, progress[0]);            
		 completeMessage.sendToTarget();
	 }

     @Override
     protected void onPostExecute(Long result) {
    	   Message completeMessage =
      	    MainActivity.getInstance().
      	    mainHandler.obtainMessage(MainActivity.NEWS_DOWNLOADER_STATE_FINISHED, 100);            
          completeMessage.sendToTarget();
    	 
    }
	
}
