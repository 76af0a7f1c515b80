/*
 * Loads one journal's data, paged by a start-after article name and a count, and posts it to
 * MainActivity's main handler under the journal-finished code.
 */
package veltato.bashgid.core;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;

import veltato.bashgid.MainActivity;

public class DatabaseGetJournalTask extends AsyncTask<Bundle, Integer, Long> 
{
	JournalManager.JournalSemiFullData journal = null;

	@Override
	protected Long doInBackground(Bundle... params) 
	{
		String journalName = params[0].getString("journalName");
		String startAfterArticleName = params[0].getString("startAfterArticleName");
		// count defaults to 0 when absent; either string key that is absent comes back as null and
		// is passed on as null.
		int count = params[0].getInt("count", 0);
		
		journal = MainActivity.getInstance().journalDataSource.GetJournalSemiFullData(journalName, startAfterArticleName, count);
		
		return 0L;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) 
	{
		
	}
	
	@Override
	protected void onPostExecute(Long result) 
	{
		Message completeMessage = MainActivity.getInstance().mainHandler.obtainMessage(MainActivity.DATABASE_GET_JOURNAL_STATE_FINISHED, journal);
		completeMessage.sendToTarget();
	}

}
