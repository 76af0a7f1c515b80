package veltato.bashgid.core;

import android.os.Bundle;
import android.os.Message;

import veltato.bashgid.MainActivity;
import veltato.networkutils.SimpleAsyncTask;

public class NewsDownloadTask extends SimpleAsyncTask{
	
	/**
	 * Feeds are loaded one after another in urlArr order; the result is always 0.
	 */
	@Override
	protected Long doInBackground(Bundle... params) {

		for (int i = 0; i < NewsManager.urlArr.length; i++)
			NewsManager.LoadNewsFromRss(NewsManager.urlArr[i], this);
		return (long)0;


	} 
	
	 /**
	  * Only the first progress value is forwarded, as message 10.
	  */
	 @Override
     protected void onProgressUpdate(Integer... progress) {
		 // 10: progress bar update message
		 Message completeMessage =
		    	    MainActivity.getInstance().
		    	    mainHandler.obtainMessage(10, progress[0]);            
		 completeMessage.sendToTarget();
	 }

     /**
      * Sent after the loop over all feeds ends, with 100 as the value.
      */
     @Override
     protected void onPostExecute(Long result) {
    	 // 11: progress bar hide message
    	   Message completeMessage =
      	    MainActivity.getInstance().
      	    mainHandler.obtainMessage(11, 100);            
          completeMessage.sendToTarget();
    	 
    }
	
}
