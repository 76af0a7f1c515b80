/*
 * Loads one article's full data by name in the background and posts it to the caller's mHandler
 * under the article-finished code. mHandler must be set before completion.
 */
package veltato.bashgid.core;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import veltato.bashgid.MainActivity;

public class DatabaseGetArticleTask extends AsyncTask<String, Integer, Long>
{
	public Handler mHandler;
	
	ArticleManager.ArticleFullData article;
	
	@Override
	protected Long doInBackground(String... params) 
	{
		String articleName = params[0];
		article = MainActivity.getInstance().articleDataSource.GetArticleFullData(articleName);
		
		return 0L;
	}

	/**
	 * doInBackground never publishes progress, so this sends the update code only if
	 * publishProgress is called.
	 */
	@Override
	protected void onProgressUpdate(Integer... progress) 
	{
		Message completeMessage = mHandler.obtainMessage(MainActivity.DATABASE_GET_ARTICLE_STATE_UPDATE, article);
		completeMessage.sendToTarget();
	}
	
	@Override
	protected void onPostExecute(Long result) 
	{
		Message completeMessage = mHandler.obtainMessage(MainActivity.DATABASE_GET_ARTICLE_STATE_FINISHED, article);
		completeMessage.sendToTarget();
	}

}
