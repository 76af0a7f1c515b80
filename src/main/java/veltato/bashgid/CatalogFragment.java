/*
 * Shows a list of journals, one row per journal. Each row holds a horizontal strip of the
 * journal's elements and two buttons that open the journal screen through the shared MainActivity
 * instance. When the fragment has no journals at view creation, it starts a
 * DatabaseGetJournalListTask on the thread pool. SetJournalList then takes a list, hides the
 * progress bar and refreshes the adapter. Database download progress can restart the load, and any
 * running task is cancelled when the view is destroyed or a new load begins.
 */
package veltato.bashgid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import veltato.bashgid.core.DatabaseGetJournalListTask;
import veltato.bashgid.core.JournalManager;
import veltato.bashgid.core.JournalManager.JournalSemiFullData;

import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;

public class CatalogFragment extends Fragment {
    
    /**
     * Read live by the adapter's getCount and getView, so replacing this reference and notifying
     * the adapter is enough to change what is shown.
     */
    ArrayList<JournalSemiFullData> journalList = new ArrayList<JournalManager.JournalSemiFullData>();
    ListAdapter listAdapter;
    ListView listView;
    ProgressBar progressBar;
    /**
     * Handle of the load in flight. It is null when no load is running or after SetJournalList has
     * taken a list.
     */
    DatabaseGetJournalListTask databaseGetJournalListTask = null;
    
    public CatalogFragment(){}
    
    /**
     * A non-empty list passed here skips the database load in onCreateView. A fragment rebuilt by
     * the system goes through the empty constructor instead, so it starts with an empty list and
     * loads again.
     */
    public CatalogFragment(ArrayList<JournalSemiFullData> journalList)
    {
        this.journalList = journalList;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_catalog_page, container, false);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        // Shown on every view creation, and hidden by SetJournalList or when no load starts.
        progressBar.setVisibility(View.VISIBLE);
        
        listView = (ListView) rootView.findViewById(R.id.listView);
        
        listAdapter = new ListAdapter(getActivity());
        listView.setAdapter(listAdapter);
        
        // An empty list starts a load, including one passed empty to the constructor; otherwise
        // the held list is shown at once.
        if (journalList.size() == 0)
            RestoreJournalList();
        else
            progressBar.setVisibility(View.GONE);

        return rootView;
    }
    
    @Override
    public void onDestroyView() {
        CancelTaskIfRunning();
        super.onDestroyView();
    }

    
    public void OnDatabaseDonwloadProgress(Integer databaseDownloadProgress)
    {      
        // Reloads when no load is in flight, at any progress value, or when progress is exactly
        // 100. At 100 even a running load is restarted, because RestoreJournalList cancels it
        // first. For example, 40 with a task running does nothing, 40 with none starts one, and
        // 100 always starts a fresh one.
        if (databaseGetJournalListTask == null || (databaseDownloadProgress == 100))
            RestoreJournalList();
    }
    
    
    public void RestoreJournalList()
    {       
        // Cancelling first keeps at most one task held in the field.
        CancelTaskIfRunning();
        
        databaseGetJournalListTask = new DatabaseGetJournalListTask();
        databaseGetJournalListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    public void SetJournalList(ArrayList<JournalSemiFullData> journalList)
    {
        // Clearing the handle lets the next progress tick start a reload through
        // OnDatabaseDonwloadProgress.
        databaseGetJournalListTask = null;
        progressBar.setVisibility(View.GONE);      
        
        this.journalList = journalList;
        listAdapter.notifyDataSetChanged();

    }
    
    
    public void CancelTaskIfRunning()
    {
        if (databaseGetJournalListTask != null)
        {
            // cancel(false) lets a running background step finish without interruption; AsyncTask
            // then skips onPostExecute for a cancelled task.
            databaseGetJournalListTask.cancel(false);
            databaseGetJournalListTask = null;
        }  
        
    }
    
    public void RefreshAdapter()
    {
        // The adapter exists only after onCreateView, so calls made earlier do nothing.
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
            // Rows are recycled, so every field below is set again and nothing from the previous
            // journal stays.
            if (v == null) {  
                LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.main_page_list_element, null);                
            }
            
            TextView titleTextView = (TextView) v.findViewById(R.id.dateTextView);
            TextView descriptionTextView = (TextView) v.findViewById(R.id.descriptionTextView);
            
            Button button = (Button) v.findViewById(R.id.button);
            ImageButton imageButtonAll = (ImageButton) v.findViewById(R.id.imageButton);
            
            HListView hListView = (HListView) v.findViewById(R.id.hListView); 

            // A new adapter is set on each bind, so a recycled row's strip shows this row's
            // journal.
            hListView.setAdapter(new MainPageHListViewAdapters.JournalElementAdapter(getActivity(), journalList.get(position)));
            
            
            titleTextView.setText(journalList.get(position).title);
            
            // An empty description hides the text view rather than leaving the previous row's text
            // visible.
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
            
            // The button and the image button open the same journal screen, with the back tag that
            // returns to this fragment.
            button.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                        
                        MainActivity.getInstance().OpenJournalScreen(journalList.get(position).name, MainActivity.TAG_BACK_TO_CATALOGFRAGMENT);
                }
            });
            
            
            imageButtonAll.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    
                    MainActivity.getInstance().OpenJournalScreen(journalList.get(position).name, MainActivity.TAG_BACK_TO_CATALOGFRAGMENT);
                }
            });
            
            return v;
        }
        
    }    


}
