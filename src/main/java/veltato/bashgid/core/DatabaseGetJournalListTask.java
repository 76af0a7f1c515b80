/*
 * Loads a journal list in the background and posts it to MainActivity's main handler under the
 * journal-list-finished code.
 */
package veltato.bashgid.core;

import android.os.AsyncTask;
import android.os.Message;

import veltato.bashgid.MainActivity;

import java.util.ArrayList;

public class DatabaseGetJournalListTask extends AsyncTask<String, Integer, Long> 
{
	ArrayList<JournalManager.JournalSemiFullData> journalList;

	@Override
	protected Long doInBackground(String... params) 
	{
		// With no arguments, the task calls GetAllJournalListExceptHidden instead. Both branches
		// pass the same argument, 12.
		if(params.length > 0) //any argument selects the main journals only
		{
			journalList = MainActivity.getInstance().journalDataSource.GetJournalListMain(12);
		}
		else
		{
			journalList = MainActivity.getInstance().journalDataSource.GetAllJournalListExceptHidden(12);
		}
		return 0L;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) 
	{
		
	}
	
	@Override
	protected void onPostExecute(Long result) 
	{
		Message completeMessage = MainActivity.getInstance().mainHandler.obtainMessage(MainActivity.DATABASE_GET_JOURNAL_LIST_STATE_FINISHED, journalList);
		completeMessage.sendToTarget();
	}

}
