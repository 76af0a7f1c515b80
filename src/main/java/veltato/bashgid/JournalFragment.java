/*
 * Shows one journal as a list of its articles below a header row. When it was not handed a loaded
 * journal, it loads the journal by name through a DatabaseGetJournalTask. Only the name survives
 * state saving, so a recreated fragment reloads from the database. SetJournal takes the loaded
 * journal, hides the progress bar, sets the header text from its geoCategory and refreshes the
 * adapter. A header click opens the map screen for geoCategory 1, and other rows open their
 * article; each new load cancels the previous task, as does destroying the view.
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
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import veltato.bashgid.core.DatabaseGetJournalTask;
import veltato.bashgid.core.JournalManager;
import veltato.bashgid.core.JournalManager.JournalSemiFullData;
import veltato.networkutils.ImageManager;

public class JournalFragment extends Fragment {
    
    /**
     * Null only until a journal is passed in or RestoreJournal swaps in its placeholder.
     */
    JournalSemiFullData journal = null;
    ListAdapter listAdapter;
    /**
     * Key for loading and the only value kept in saved state; an empty name means there is nothing
     * to load.
     */
    String journalName = "";
    TextView headerTextView;
    DatabaseGetJournalTask databaseGetJournalTask = null;
    ProgressBar progressBar;
    
    public JournalFragment(){}
    
    public JournalFragment(JournalSemiFullData journal)
    {
        journalName = journal.name;
        this.journal = journal;
    }
    
    /**
     * Starts the load at construction, before any view or progress bar exists.
     */
    public JournalFragment(String journalName)
    {
        this.journalName = journalName;
        RestoreJournal();
    }
    
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The same "journalName" key is read back in onCreateView and used for the task's
        // parameters.
        outState.putString("journalName", journalName);
    }


    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_journal_page, container, false);
        
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);
        
        ListView listView = (ListView) rootView.findViewById(R.id.listView);        
        
        View header = inflater.inflate(R.layout.journal_page_header, null);
        
        headerTextView = (TextView) header.findViewById(R.id.headerTextView);        
        
        // The header is added before setAdapter, which older ListView versions require.
        listView.addHeaderView(header);       
        
        listAdapter = new ListAdapter(getActivity());
        listView.setAdapter(listAdapter);
        
        listView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                
                // The last journal name is recorded on every click, header row included.
                MainActivity.getInstance().SetLastJournalName(journalName);
                
                // Position 0 is the header view, articles start at 1
                if (position == 0)
                {
                    // For any other geoCategory the header click does nothing, which matches the
                    // header text SetJournal chooses.
                    if (journal.geoCategory == 1)
                        MainActivity.getInstance().OpenMapScreen(journalName, MainActivity.TAG_BACK_TO_JOURNALFRAGMENT);
                }
                else
                    MainActivity.getInstance().OpenArticleScreen(journal.articleArr.get(position - 1).name, MainActivity.TAG_BACK_TO_JOURNALFRAGMENT);
                
            }
        });
        
        // After recreation the journal object is gone, so the saved name is always reloaded, even
        // if a journal had been passed in before.
        if (savedInstanceState != null)
        {
            journalName = savedInstanceState.getString("journalName");
            RestoreJournal();
        }
        else
        {
            // Loads only when a name is known and no journal object was supplied, or only the
            // empty placeholder of an unfinished load is held. A journal already held is shown.
            if (journalName.length() > 0 && (journal == null || journal.name.length() == 0))
                RestoreJournal();
            else if (journal != null)
                SetJournal(journal);
        } 
        
        return rootView;
    }

    @Override
    public void onDestroyView() {
        CancelTaskIfRunning();
        super.onDestroyView();
    }

    
    void RestoreJournal()
    {
        // Cancels any earlier task, then swaps in an empty placeholder so the onCreateView check
        // and the adapter see a journal that is still loading.
        CancelTaskIfRunning();
        
        journal = JournalManager.CreateEmptyJournalSemiFull();    
        
        databaseGetJournalTask = new DatabaseGetJournalTask();
        Bundle params = new Bundle();
        params.putString("journalName", journalName);
        databaseGetJournalTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
    
    
    public void SetJournal(JournalSemiFullData journal)
    {
        // Clearing the handle, rather than cancelling, leaves nothing for onDestroyView to cancel
        // once the result is in.
        databaseGetJournalTask = null;
        progressBar.setVisibility(View.GONE);
        
        this.journal = journal;
        
        // geoCategory 1 marks a journal with a map, so the header invites a map open, which the
        // header click then performs.
        if (journal.geoCategory == 1)
            headerTextView.setText(R.string.journal_open_map);
        else
            headerTextView.setText(R.string.category_is_loaded);
        
        listAdapter.notifyDataSetChanged();
    }
    
    public void CancelTaskIfRunning()
    {
        if (databaseGetJournalTask != null)
        {
            // cancel(false) does not interrupt a running background step; AsyncTask skips
            // onPostExecute once the task is cancelled.
            databaseGetJournalTask.cancel(false);
            databaseGetJournalTask = null;
        }  
        
    }
    
    public void RefreshAdapter()
    {
        // The adapter is null before onCreateView has run.
        if (listAdapter != null)
            listAdapter.notifyDataSetChanged();
    }
    
    public class ListAdapter extends BaseAdapter {
        private Context mContext;

        public ListAdapter(Context c) {
            mContext = c;            
        }

        public int getCount() {
            // Reads the current journal on each call, so SetJournal's replacement shows after
            // notifyDataSetChanged. Positions here exclude the header and index articleArr
            // directly.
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
            View v = convertView;
            // A recycled row gets every field set again below.
            if (v == null) {  
                LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.journal_element, null);                
            }
            
            TextView titleTextView = (TextView) v.findViewById(R.id.titleTextView);
            titleTextView.setText(journal.articleArr.get(position).title);
            
            TextView dateTextView = (TextView) v.findViewById(R.id.dateTextView);
            dateTextView.setText(journal.articleArr.get(position).dateTime.toString());
            
            ImageView imageView = (ImageView) v.findViewById(R.id.imageView);            
           
            // A null URL sets a transparent drawable, so a recycled row does not keep the previous
            // article's picture.
            if (journal.articleArr.get(position).previewImageUrl != null)
            {
                ImageManager.getInstance().ApplySmallImageToImageView(imageView, journal.articleArr.get(position).previewImageUrl);
            }
            else
                imageView.setImageResource(R.drawable.transparent);
            
            return v;
        }      
        
    }    

}
