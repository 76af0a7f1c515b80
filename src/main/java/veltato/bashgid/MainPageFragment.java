/*
 * Builds the main page: a header with three news buttons, a search box, download progress bars and
 * refresh buttons, above a list of featured journals. On each view creation it loads the news
 * journal and the featured list from the local database with two separate AsyncTasks. It then asks
 * the shared MainActivity to start the news and database downloads. Progress values given to
 * OnNewsDownloadProgress and OnDatabaseDonwloadProgress move the bars and trigger fresh local
 * loads. SetJournal fills the news buttons and SetJournalList replaces the list; each clears its
 * task handle, and both tasks are cancelled when the view is destroyed.
 */
package veltato.bashgid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import veltato.bashgid.core.DatabaseGetJournalListTask;
import veltato.bashgid.core.DatabaseGetJournalTask;
import veltato.bashgid.core.JournalManager;
import veltato.bashgid.core.JournalManager.JournalSemiFullData;

import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;

public class MainPageFragment extends Fragment {
    
    /**
     * Featured journals shown by the adapter; getCount and getView read this field live.
     */
    ArrayList<JournalSemiFullData> journalList = new ArrayList<JournalManager.JournalSemiFullData>();
    ListAdapter listAdapter;
    ListView listView;
    EditText searchEditText;
    View header;
    ProgressBar newsDownloadProgressBar;
    ProgressBar databaseDownloadProgressBar;
    /**
     * Starts as an empty placeholder and is replaced by SetJournal, which fills the header buttons
     * from it.
     */
    JournalSemiFullData newsJournal = JournalManager.CreateEmptyJournalSemiFull();
    /**
     * Handle of the news load. It is null when none is running or after SetJournal has taken a
     * journal.
     */
    DatabaseGetJournalTask databaseGetJournalTask = null;
    /**
     * Handle of the featured list load, kept apart from the news load so each can be cancelled on
     * its own.
     */
    DatabaseGetJournalListTask databaseGetJournalListTask = null;
    
    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main_page, container, false);
        
        listView = (ListView) rootView.findViewById(R.id.listView);        
        
        listAdapter = new ListAdapter(getActivity());
        
        header = inflater.inflate(R.layout.main_page_header, null);
        
        // The header is added before setAdapter, as older ListView versions require.
        listView.addHeaderView(header);
        
        listView.setAdapter(listAdapter);
        
        // Both bars start visible and take the activity's current progress, so a rebuilt view does
        // not restart from zero; the progress callbacks hide them at 100 or more.
        newsDownloadProgressBar = (ProgressBar) header.findViewById(R.id.newsDownloadProgressBar);
        newsDownloadProgressBar.setVisibility(View.VISIBLE);        
        newsDownloadProgressBar.setProgress(MainActivity.getInstance().GetNewsDownloadProgress());
        
        
        databaseDownloadProgressBar = (ProgressBar) header.findViewById(R.id.databaseDownloadProgressBar);
        databaseDownloadProgressBar.setVisibility(View.VISIBLE);        
        databaseDownloadProgressBar.setProgress(MainActivity.getInstance().GetDatabaseDownloadProgress());
        
        Button moreNewsButton = (Button) header.findViewById(R.id.moreNewsButton);
        
        moreNewsButton.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View view) {
                MainActivity.getInstance().OpenNewsScreen();
            }
        });
        
        searchEditText = (EditText) header.findViewById(R.id.searchEditText);
        Button searchButton = (Button) header.findViewById(R.id.searchButton);
        
        
        // The button and the Enter key run the same search with whatever text the field holds,
        // empty text included.
        searchButton.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View view) {
                String searchString = searchEditText.getText().toString();
                MainActivity.getInstance().OpenSearchScreen(searchString);
            }
        });
        
        searchEditText.setOnKeyListener( new OnKeyListener() {
            public boolean onKey( View v, int keyCode, KeyEvent event ) {
                // Checking ACTION_DOWN searches once per key press, since Enter also sends an
                // ACTION_UP event.
                if ( event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER )
                {
                    String searchString = searchEditText.getText().toString();
                    MainActivity.getInstance().OpenSearchScreen(searchString);
                    // Consuming Enter keeps the field from handling it itself; every other key
                    // returns false and reaches the field as usual.
                    return true;
                }

                return false;
            }
        } );    

        ImageButton refreshCatalogButton = (ImageButton) header.findViewById(R.id.refreshCatalogButton);
        
        refreshCatalogButton.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View view) {
                // The running database download is cancelled before a new one is started; the news
                // refresh button does the same for news.
                MainActivity.getInstance().CancelDownloadDatabaseTask();
                MainActivity.getInstance().DownloadDatabase();
            }
        });
        
        ImageButton refreshNewsButton = (ImageButton) header.findViewById(R.id.refreshNewsButton);
        
        refreshNewsButton.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View view) {
                MainActivity.getInstance().CancelDownloadNewsTask();
                MainActivity.getInstance().StartDownloadNewsTask();
            }
        });
        
        
        // Local data is requested first, then the downloads are started, and their progress
        // triggers later reloads.
        RestoreJournalListFromDatabase();
        RestoreNewsFromDatabase();
        
        MainActivity.getInstance().StartDownloadNewsTask();
        MainActivity.getInstance().DownloadDatabase();
        
        return rootView;
    }
    

    
    /**
     * Binds a news button to the article name held when SetJournal ran. A button keeps leading to
     * that article until SetJournal runs again.
     */
    public class NewsButtonOnClickListener implements OnClickListener
    {
        String articleName;
        
        public NewsButtonOnClickListener(String articleName)
        {
            this.articleName = articleName;
        }

        @Override
        public void onClick(View v) {
            
            // A pending news load is cancelled before leaving the page, so AsyncTask does not
            // deliver its result after navigation.
            if (databaseGetJournalTask != null)
            {
                databaseGetJournalTask.cancel(false);
                databaseGetJournalTask = null;
            }
                
            MainActivity.getInstance().OpenArticleScreen(articleName, MainActivity.TAG_BACK_TO_MAINFRAGMENT);
        }          
    }



    @Override
    public void onDestroyView() {
        // Both loads are cancelled with the view, because their results update header buttons and
        // a list that belong to it.
        CancelRestoreNewsTaskIfRunning();
        CancelRestoreJournalListTasksIfRunning();
        
        super.onDestroyView();
    }
    
    
    
    public void CancelRestoreNewsTaskIfRunning()
    {
        if (databaseGetJournalTask != null)
        {
            databaseGetJournalTask.cancel(false);
            // cancel(false) lets a running background step finish; AsyncTask then skips
            // onPostExecute.
            databaseGetJournalTask = null;
        }
    }
    
    public void CancelRestoreJournalListTasksIfRunning()
    {
        if (databaseGetJournalListTask != null)
        {
            databaseGetJournalListTask.cancel(false);
            databaseGetJournalListTask = null;
        }
    }
    


    public void RestoreNewsFromDatabase()
    {
    	
        // At most one news load is held; an earlier one is cancelled before the new one starts.
        CancelRestoreNewsTaskIfRunning();
        
    	databaseGetJournalTask = new DatabaseGetJournalTask();
    	
    	Bundle params = new Bundle();
    	// Asks for the journal named "news" with a count of 3, matching the three header buttons
    	// that SetJournal fills.
    	params.putString("journalName", "news");
    	params.putInt("count", 3);
    	
        databaseGetJournalTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
       
    public void OnNewsDownloadProgress(Integer newsDownloadProgress)
    {
        // The bar is hidden at 100 or more and visible below that.
        newsDownloadProgressBar.setProgress(newsDownloadProgress);

        if ((newsDownloadProgress >= 100))
            newsDownloadProgressBar.setVisibility(View.GONE);
        else
            newsDownloadProgressBar.setVisibility(View.VISIBLE);
        
        // Reloads news when no load is in flight, at any progress, or when progress is exactly
        // 100, which restarts a running load. For example, 60 with a task running only moves the
        // bar. 100 hides the bar and starts a fresh load. 120 hides the bar but reloads only if no
        // task is running.
        if (databaseGetJournalTask == null || (newsDownloadProgress == 100))
            RestoreNewsFromDatabase();
    }
    
    
    public void OnDatabaseDonwloadProgress(Integer databaseDownloadProgress)
    {
        databaseDownloadProgressBar.setProgress(databaseDownloadProgress);
        
        if ((databaseDownloadProgress >= 100))
            databaseDownloadProgressBar.setVisibility(View.GONE);
        else
            databaseDownloadProgressBar.setVisibility(View.VISIBLE);
        
        
        // Same rule as for news: reload when idle, or at exactly 100, so the list is reread once
        // the database download finishes.
        if (databaseGetJournalListTask == null || (databaseDownloadProgress == 100))
            RestoreJournalListFromDatabase();
    }
    
    
    void RestoreJournalListFromDatabase()
    {       
        CancelRestoreJournalListTasksIfRunning();
        
        databaseGetJournalListTask = new DatabaseGetJournalListTask();
        // The task receives the string "featured" as its argument.
        databaseGetJournalListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "featured");
    }
    
    public void SetJournal(JournalSemiFullData journal)
    {
        // Clears the handle only, as NewsListFragment does: the result may come from a task that a
        // reload has already replaced, and cancelling would stop the newer one.
        databaseGetJournalTask = null;
            
        newsJournal = journal;
        
        Button news1Button = ((Button)(header.findViewById(R.id.news1Button)));
        Button news2Button  = ((Button)(header.findViewById(R.id.news2Button)));
        Button news3Button = ((Button)(header.findViewById(R.id.news3Button)));
        
        // Buttons are filled in order from articleArr. For example, with two articles the first
        // two buttons show titles and open them. The third shows the not-available text and loses
        // its listener, so it no longer opens an older article.
        if (newsJournal.articleArr.size() > 0)
        {
            news1Button.setText(newsJournal.articleArr.get(0).title);
            news1Button.setOnClickListener(new NewsButtonOnClickListener(newsJournal.articleArr.get(0).name));
        }
        else
        {
            news1Button.setText(R.string.news_record_not_available);
            news1Button.setOnClickListener(null);
        }
        
        if (newsJournal.articleArr.size() > 1)
        {
            news2Button.setText(newsJournal.articleArr.get(1).title);
            news2Button.setOnClickListener(new NewsButtonOnClickListener(newsJournal.articleArr.get(1).name));
        }
        else
        {
            news2Button.setText(R.string.news_record_not_available);
            news2Button.setOnClickListener(null);
        }
        
        if (newsJournal.articleArr.size() > 2)
        {
            news3Button.setText(newsJournal.articleArr.get(2).title);
            news3Button.setOnClickListener(new NewsButtonOnClickListener(newsJournal.articleArr.get(2).name));
        }
        else
        {
            news3Button.setText(R.string.news_record_not_available);
            news3Button.setOnClickListener(null);
        }
        listAdapter.notifyDataSetChanged();    
        
    }
    
    public void SetJournalList(ArrayList<JournalSemiFullData> journalList)
    {
        // Clearing the handle lets the next database progress tick start a reload.
        databaseGetJournalListTask = null;
        this.journalList = journalList;
        listAdapter.notifyDataSetChanged();
    }
    
    public void RefreshAdapter()
    {
        // The adapter is null until onCreateView has run.
        if (listAdapter != null)
            listAdapter.notifyDataSetChanged();
    }
    
    public class ListAdapter extends BaseAdapter {
        private Context mContext;

        public ListAdapter(Context c) {
            mContext = c;            
        }

        public int getCount() {
            return journalList.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        @SuppressLint("InflateParams")
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Rows are recycled, so every field below is set again.
            if (v == null) {  
                LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.main_page_list_element, null);                
            }
            
            TextView titleTextView = (TextView) v.findViewById(R.id.dateTextView);
            TextView descriptionTextView = (TextView) v.findViewById(R.id.descriptionTextView);
            
            Button button = (Button) v.findViewById(R.id.button);
            ImageButton imageButtonAll = (ImageButton) v.findViewById(R.id.imageButton);
            
            HListView hListView = (HListView) v.findViewById(R.id.hListView);
            
            
            // A fresh adapter on each bind keeps a recycled row's strip from showing another
            // journal.
            hListView.setAdapter(new MainPageHListViewAdapters.JournalElementAdapter(getActivity(), journalList.get(position)));
            
            
            titleTextView.setText(journalList.get(position).title);
            
            if (journalList.get(position).description.length() > 0)
            {
                descriptionTextView.setText(journalList.get(position).description);
                descriptionTextView.setVisibility(View.VISIBLE);
            }
            else
            {
                descriptionTextView.setVisibility(View.GONE);
            }
            
            button.setText(R.string.see_all);
            
            button.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    
                    // Both row buttons cancel a pending news load and then open the journal with
                    // the back tag for this page.
                    if (databaseGetJournalTask != null)
                        databaseGetJournalTask.cancel(false);
                        
                        MainActivity.getInstance().OpenJournalScreen(journalList.get(position).name, MainActivity.TAG_BACK_TO_MAINFRAGMENT);
                    
                }
            });
            
            
            imageButtonAll.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    
                    if (databaseGetJournalTask != null)
                        databaseGetJournalTask.cancel(false);
                    
                    MainActivity.getInstance().OpenJournalScreen(journalList.get(position).name, MainActivity.TAG_BACK_TO_MAINFRAGMENT);
                }
            });
            
            return v;
        }
        
    }    

    
}
