/*
 * Searches articles for a text query: it finds matching translation names in the device language,
 * collects the articles for each name, optionally only within one journal, and removes duplicates
 * by name. The result goes to the caller's mHandler.
 */
package veltato.bashgid.core;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import veltato.bashgid.MainActivity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

public class DatabaseSearchArticleTask extends AsyncTask<Bundle, Integer, Long> 
{
	/**
	 * The same list instance is sent as the message object by both callbacks.
	 */
	ArrayList<ArticleManager.ArticleShortData> articleArr = new ArrayList<ArticleManager.ArticleShortData>();
	ArrayList<String> translationNamesArr = new ArrayList<String>();
	/**
	 * Must be set before the task completes, because both callbacks use it directly.
	 */
	public Handler mHandler;

	@Override
	protected Long doInBackground(Bundle... params) 
	{
		// query must be present, since it is upper-cased right away; journalName may be absent.
		String query = params[0].getString("query");
		String journalName = params[0].getString("journalName");

		query = query.toUpperCase(Locale.getDefault());

		// Any Russian-language locale picks the Russian search. Chinese needs exactly the China
		// locale (zh_CN), so every other locale, including other Chinese variants, falls back to
		// English.
		if (Locale.getDefault().getLanguage().equals("ru")) 
		{
			translationNamesArr = MainActivity.getInstance().translationDataSource.SearchRussian(query);
		} 
		else if (Locale.getDefault().equals(Locale.CHINA)) 
		{
			translationNamesArr = MainActivity.getInstance().translationDataSource.SearchChinese(query);
		} 
		else 
		{
			translationNamesArr = MainActivity.getInstance().translationDataSource.SearchEnglish(query);
		}

		// Each filter search results separately, then union all of them

		if (journalName != null && journalName.length() > 0) //search only among articles in journal
		{
			// Each translation name is searched separately, so one article can be added once for
			// every name it matches.
			for (String n : translationNamesArr) {
				articleArr.addAll(MainActivity.getInstance().articleDataSource.SearchArticleByTitleOrTextInJournal(n, journalName));
			}
		} else { //search in all articles
			for (String n : translationNamesArr) {
				articleArr.addAll(MainActivity.getInstance().articleDataSource.SearchArticleByTitleOrText(n));
			}
		}

		// Remove duplicates by article name
		Set<ArticleManager.ArticleShortData> s = new TreeSet<ArticleManager.ArticleShortData>(new Comparator<ArticleManager.ArticleShortData>() {
			// Compares by name alone, so two results with the same name count as equal even if
			// their other fields differ.
			@Override
			public int compare(ArticleManager.ArticleShortData lhs, ArticleManager.ArticleShortData rhs) 
			{
				return lhs.name.compareTo(rhs.name);
			}
		});
		
		// The TreeSet keeps the first article added for each name, and the list comes out sorted
		// by name. Example: results a, c, a become a, c.
		s.addAll(articleArr);
		articleArr.clear();
		articleArr.addAll(s);

		return 0L;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) 
	{
		// Runs only if publishProgress is called, which doInBackground here never does.
		Message completeMessage = mHandler.obtainMessage(MainActivity.DATABASE_SEARCH_ARTICLE_STATE_UPDATE, articleArr);
		completeMessage.sendToTarget();
	}
	
	@Override
	protected void onPostExecute(Long result) 
	{
		Message completeMessage = mHandler.obtainMessage(MainActivity.DATABASE_SEARCH_ARTICLE_STATE_FINISHED, articleArr);
		completeMessage.sendToTarget();
	}
}
