/*
 * Loads one album's full data by name in the background and posts it to the caller's mHandler
 * under the album-finished code. mHandler must be set before the task finishes, because
 * onPostExecute uses it directly. Only the first argument is read.
 */
package veltato.bashgid.core;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import veltato.bashgid.MainActivity;

public class DatabaseGetAlbumTask extends AsyncTask<String, Integer, Long> 
{
	AlbumManager.AlbumFullData album = null;
	public Handler mHandler;
	
	@Override
	protected Long doInBackground(String... params) 
	{
		String albumName = params[0];
		
		album = MainActivity.getInstance().albumDataSource.GetAlbumFullData(albumName);
		
		return 0L;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) 
	{
		
	}
	
	@Override
	protected void onPostExecute(Long result) 
	{
		Message completeMessage = mHandler.obtainMessage(MainActivity.DATABASE_GET_ALBUM_STATE_FINISHED, album);
		completeMessage.sendToTarget();
	}

}
