/*
 * Shows the "news" journal as a list with a header that holds a download progress bar and a
 * refresh button, and a footer that loads more articles. RestoreNewsFromDatabase asks a
 * DatabaseGetJournalTask for the first 20 stored articles, and LoadMoreNews asks for the next 10
 * after the last one shown. SetJournal receives the results, merges them into the shown list,
 * removes duplicates, sorts the list and refreshes the adapter. MainActivity reports download
 * progress through OnNewsDownloadProgress, which reloads from the database when no query is
 * pending or when the download reaches 100. Only one database task is tracked, and starting a new
 * one cancels the one before.
 */
package veltato.bashgid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import veltato.bashgid.core.ArticleManager;
import veltato.bashgid.core.DatabaseGetJournalTask;
import veltato.bashgid.core.JournalManager;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

public class NewsListFragment extends Fragment 
{
	ListAdapter listAdapter;
	
	ListView listView;
	
	ProgressBar newsDownloadProgressBar;
	
	TextView footerTextView;
	
	/**
	 * The shared list read by the adapter, the click listener and LoadMoreNews. It starts empty
	 * and only SetJournal changes it.
	 */
	JournalManager.JournalSemiFullData journal = JournalManager.CreateEmptyJournalSemiFull(); 
	
	/**
	 * The pending database query. It is null when none is pending, and it is cleared by SetJournal
	 * and CancelTaskIfRunning.
	 */
	DatabaseGetJournalTask databaseGetJournalTask = null;
	
	public NewsListFragment() 
	{
		
	}

	@SuppressLint("InflateParams") 
	@Override
	public View onCreateView( LayoutInflater inflater , ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_news_page, container, false);

		listView = (ListView)rootView.findViewById(R.id.listView);
		
		View header = inflater.inflate(R.layout.news_page_list_header, null);
		// The header shifts list positions by one, so article i sits at position i + 1.
		listView.addHeaderView(header);
		
		newsDownloadProgressBar = (ProgressBar) header.findViewById(R.id.newsDownloadProgressBar);
		newsDownloadProgressBar.setVisibility(View.VISIBLE);
		
		// The bar starts at the current download progress, because a download may already be
		// running when the view is created.
		newsDownloadProgressBar.setProgress(MainActivity.getInstance().GetNewsDownloadProgress());
		
		View footer = inflater.inflate(R.layout.news_page_list_footer, null);
		listView.addFooterView(footer);
		
		footerTextView = (TextView)footer.findViewById(R.id.footerTextView);
		// The footer stays hidden until SetJournal first delivers articles.
		footerTextView.setVisibility(View.GONE);
		
		listAdapter = new ListAdapter(getActivity());
		listView.setAdapter(listAdapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
            	// Position 0 is the header; the footer comes right after the articles
            	if (position == journal.articleArr.size() + 1)
            	{
            		// With 20 articles, the footer is position 21, and tapping it fetches the next
            		// page.
            		footerTextView.setText( R.string.news_are_loading );
            		
            		LoadMoreNews();
            	
            	}else if (position > 0) {
            		
            		// Subtracting 1 turns the list position back into the article index, and
            		// position 0, the header, is ignored.
            		MainActivity.getInstance().OpenArticleScreen( journal.articleArr.get(position - 1).name ,
            				MainActivity.TAG_BACK_TO_NEWSLISTFRAGMENT );
                    
            	}
            }
        });  
		
		ImageButton refreshNewsButton = (ImageButton) header.findViewById(R.id.refreshNewsButton);
		refreshNewsButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// Any running download is cancelled before a new one starts, so two downloads do
				// not overlap.
				MainActivity.getInstance().CancelDownloadNewsTask();
				MainActivity.getInstance().StartDownloadNewsTask();
			}
		});

		// Stored news is shown first while the network download runs.
		RestoreNewsFromDatabase();
		
		MainActivity.getInstance().StartDownloadNewsTask();
		
		
		return rootView;
	}

	@Override
	public void onDestroyView()
	{
		// The pending query is cancelled and dropped before the views go away. cancel(false) lets
		// a running background step finish instead of interrupting it.
		CancelTaskIfRunning();
		
		super.onDestroyView();
	}

	public void RefreshAdapter()
	{
		listAdapter.notifyDataSetChanged();
	}
	
	public void OnNewsDownloadProgress(Integer percent)
	{
		newsDownloadProgressBar.setProgress(percent);
    	// Any value of 100 or more hides the bar.
    	if (percent >= 100) {
    		newsDownloadProgressBar.setVisibility(View.GONE);
    	}else{
    		newsDownloadProgressBar.setVisibility(View.VISIBLE);
    	}
    	
    	// While a query is pending, progress updates below 100 do not restart it. Only an exact
    	// 100 forces a reload that replaces it.
    	if (databaseGetJournalTask == null || percent == 100)
    		RestoreNewsFromDatabase();
	}
	
	public void RestoreNewsFromDatabase()
	{
		CancelTaskIfRunning();
		
		databaseGetJournalTask = new DatabaseGetJournalTask();
		
		Bundle bundle = new Bundle();
		bundle.putString("journalName", "news");
		// Each reload asks for the first 20 articles again, and SetJournal merges them with those
		// already shown.
		bundle.putInt("count", 20);
	
		databaseGetJournalTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bundle);	
	}
	
	void LoadMoreNews()
	{
		CancelTaskIfRunning();
		
		databaseGetJournalTask = new DatabaseGetJournalTask();
		
		Bundle bundle = new Bundle();
		bundle.putString("journalName", "news");
		// With no article shown yet, the empty name reads from the first article.
		bundle.putString("startAfterArticleName", journal.articleArr.isEmpty() ? "" : journal.articleArr.get(journal.articleArr.size() - 1 ).name );
		bundle.putInt("count", 10);
		
		databaseGetJournalTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bundle);
	}	
	
	public void SetJournal(JournalManager.JournalSemiFullData journal)
	{
		// The results have arrived, so no query is treated as pending.
		databaseGetJournalTask = null;
		
		this.journal.articleArr.addAll(journal.articleArr);
		
		// The TreeSet keeps one entry per group that the comparator counts as equal. An article
		// fetched both by a restore and by a load-more is therefore shown once.
		Set<ArticleManager.ArticleShortData> articleSet = new TreeSet<ArticleManager.ArticleShortData>( new ArticleManager.ArticleShortDataSortComparator() );
		articleSet.addAll(this.journal.articleArr);
		
		this.journal.articleArr.clear();
		this.journal.articleArr.addAll(articleSet);
		
		// After duplicates are removed, the list is put in time order, so the last element is the
		// paging point for LoadMoreNews.
		Collections.sort(this.journal.articleArr, new ArticleManager.ArticleShortDataTimeSortComparator());
		
		footerTextView.setVisibility(View.VISIBLE);
		footerTextView.setText( R.string.news_load_more );

		listAdapter.notifyDataSetChanged();
	}
	
	public void CancelTaskIfRunning()
	{
		if (databaseGetJournalTask != null)
		{
			// cancel(false) does not interrupt a background step that is already running, and the
			// reference is dropped at once.
			databaseGetJournalTask.cancel(false);
			databaseGetJournalTask = null;
		}
	}
	
	/**
	 * An inner class that reads the fragment's journal directly, so it always follows the list
	 * that SetJournal has merged.
	 */
	public class ListAdapter extends BaseAdapter 
	{

	    private Context mContext;
	    
	    public ListAdapter(Context c) {
		    mContext = c;
	    }

	    public int getCount() {
		    return journal.articleArr.size();
	    }

	    public Object getItem(int position) {
		    return null;
	    }

	    public long getItemId(int position) {
		    return 0;
	    }

	    @SuppressLint("InflateParams") 
	    public View getView(int position, View convertView, ViewGroup parent) {
		
	    	View view = convertView;
	    	
			if (view == null) 
			{
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.news_page_list_element, null );
			}
	    	
			TextView textView = (TextView)view.findViewById(R.id.titleTextView);
			textView.setText(journal.articleArr.get(position).title);
			
			TextView dateTextView = (TextView)view.findViewById(R.id.dateTextView);
			// The date is shown with toString, not with the locale formatting that the horizontal
			// adapter uses.
			dateTextView.setText(journal.articleArr.get(position).dateTime.toString());
			
			return view;
	    }

	}
	
}
