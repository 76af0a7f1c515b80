/*
 * Loads the list of geo journals in the background and sends it to the caller's mHandler under the
 * finished code; any arguments are ignored. mHandler must be set before completion.
 */
package veltato.bashgid.core;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import veltato.bashgid.MainActivity;

import java.util.ArrayList;

public class DatabaseGetGeoJournalListTask extends AsyncTask<String, Integer, Long> 
{
	ArrayList<JournalManager.JournalRecordData> geoJournalList;
	public Handler mHandler;
	
	@Override
	protected Long doInBackground(String... params) 
	{
		geoJournalList = MainActivity.getInstance().journalDataSource.GetGeoJournalList();
		return 0L;
	}

	/**
	 * Runs only if publishProgress is called, which doInBackground here never does.
	 */
	@Override
	protected void onProgressUpdate(Integer... progress) 
	{
		Message completeMessage = mHandler.obtainMessage(MainActivity.DATABASE_GET_GEO_JOURNAL_LIST_STATE_UPDATE, geoJournalList);
		completeMessage.sendToTarget();
	}
	
	@Override
	protected void onPostExecute(Long result) 
	{
		Message completeMessage = mHandler.obtainMessage(MainActivity.DATABASE_GET_GEO_JOURNAL_LIST_STATE_FINISHED, geoJournalList);
		completeMessage.sendToTarget();
	}
}
