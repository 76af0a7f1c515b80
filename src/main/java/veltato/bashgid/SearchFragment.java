/*
 * Article search screen, scoped to one journal or to all journals depending on whether a journal
 * title was given. A list header holds the title, the hint line and the query field. Each text
 * change, and each view creation, calls CallSearchArticle. That method either clears the results
 * for a too-short query or starts a DatabaseSearchArticleTask carrying journalName and query in a
 * Bundle. SetSearchResult receives the articles, replaces searchResultArr and writes the result
 * count into the hint. The inner ListAdapter reads searchResultArr directly. The journal name, the
 * journal title and the query survive recreation through the saved state.
 */
package veltato.bashgid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import veltato.bashgid.core.ArticleManager;
import veltato.bashgid.core.DatabaseSearchArticleTask;
import veltato.networkutils.ImageManager;

import java.util.ArrayList;
import java.util.Locale;

public class SearchFragment extends Fragment {
	
	ListAdapter listAdapter;
	ListView listView;
	/**
	 * This list is replaced whole by SetSearchResult rather than filled. The adapter reads this
	 * field on each call, so it needs no rebinding.
	 */
	ArrayList<ArticleManager.ArticleShortData> searchResultArr = new ArrayList<ArticleManager.ArticleShortData>();
	
	EditText searchEditText;
	TextView hintTextView;
	String journalName = "";
	/**
	 * An empty or null title selects the "search everywhere" header and hides the small hint.
	 */
	String journalTitle = "";
	String query = "";
	
	DatabaseSearchArticleTask databaseSearchArticleTask = null;
	
	public SearchFragment() {
	}
	
	public SearchFragment(String query) {
		this.query = query;
	}
	
	/**
	 * The query starts empty, so opening a journal search first shows the minimum-length hint
	 * instead of running a search.
	 */
	public SearchFragment(String journalName, String journalTitle) {
		this.journalName = journalName;
		this.journalTitle = journalTitle;
		this.query = "";
	}
	
	public SearchFragment(String query, String journalName, String journalTitle) {
		this.journalName = journalName;
		this.journalTitle = journalTitle;
		this.query = query;
	}
	
	@Override  
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString("journalName", journalName);
		savedInstanceState.putString("journalTitle", journalTitle);
		savedInstanceState.putString("query", query);
	}
	
	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.fragment_search_page, container, false);
		
		// The saved values are restored before anything reads them, so the header, the text field
		// and the first search all use the saved journal and query.
		if (savedInstanceState != null) {
			journalName = savedInstanceState.getString("journalName");
			journalTitle = savedInstanceState.getString("journalTitle");
			query = savedInstanceState.getString("query");
		}

		listView = (ListView) rootView.findViewById(R.id.listView);
		
		View header = inflater.inflate(R.layout.search_page_list_header, null);
		
		TextView titleTextView = (TextView) header.findViewById(R.id.titleTextView);
		TextView smallHintTextView = (TextView) header.findViewById(R.id.smallHintTextView);

		if ((journalTitle != null) && (journalTitle.length() != 0)) {
			String search_in = getResources().getString(R.string.search_in);
			// Every "%%" marker in the resource string is replaced with the journal title.
			search_in = search_in.replace("%%", journalTitle);
			titleTextView.setText(search_in);
			smallHintTextView.setVisibility(View.VISIBLE);
		} else {
			titleTextView.setText(R.string.search_everywhere);
			smallHintTextView.setVisibility(View.GONE);
		}
		
		hintTextView = (TextView) header.findViewById(R.id.hintTextView);
		searchEditText = (EditText) header.findViewById(R.id.editText);
		// Set before the TextWatcher is attached, so restoring the query does not start a search.
		// The explicit call at the end of onCreateView runs it exactly once.
		searchEditText.setText(query);
		
		int textLength = searchEditText.getText().length();
		// Places the cursor after the restored text.
		searchEditText.setSelection(textLength, textLength);
		
		// Every edit starts a new search. CallSearchArticle cancels the previous task, so only the
		// newest query reports a result.
		searchEditText.addTextChangedListener(new TextWatcher() {
			
			public void afterTextChanged(Editable s) {
				query = searchEditText.getText().toString();
				CallSearchArticle();
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
		});
				
		searchEditText.setOnKeyListener(new View.OnKeyListener() {
		    @Override
		    public boolean onKey(View v, int keyCode, KeyEvent event) {
		        // Consuming the Enter key-down keeps the field from acting on Enter. Other keys,
		        // and key-up events, pass through.
		        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
		            return true;
		        }
		        return false;
		    }
		});
		
		// The header becomes list position 0, shifting every result down by one.
		listView.addHeaderView(header);
		
		listAdapter = new ListAdapter (getActivity());
		
		listView.setAdapter(listAdapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The journal, title and query are stored in MainActivity on every click,
				// including a click on the header.
				MainActivity.getInstance().SetLastJournalName(journalName);
				MainActivity.getInstance().SetLastJournalTitle(journalTitle);
				MainActivity.getInstance().SetLastSearchQuery(query);
				
				// Position 0 is the header and opens nothing. Position n maps to result index n -
				// 1. For example, position 1 opens searchResultArr.get(0).
				if (position > 0)
					MainActivity.getInstance().OpenArticleScreen(searchResultArr.get(position - 1).name, MainActivity.TAG_BACK_TO_SEARCHFRAGMENT); 
			}
		});
		
		CallSearchArticle();
		
		return rootView;
	}
	
	@Override
	public void onDestroyView()
	{
		CancelTaskIfRunning();
		super.onDestroyView();
	}
	
	public void CallSearchArticle() {
		// A search runs when the query has at least 3 characters, or at least 1 when the default
		// locale equals Locale.CHINA. For example, "ab" is rejected in most locales but searched
		// under CHINA, and an empty query never searches.
		if ((query.length() < 3) && !(Locale.getDefault().equals(Locale.CHINA) && (query.length() >= 1))) {
			// Clearing the old results keeps stale matches from staying under a query that is too
			// short.
			searchResultArr.clear();
			listAdapter.notifyDataSetChanged();
			hintTextView.setText(R.string.search_at_least_3_symbols);
		} else {
			CancelTaskIfRunning();
			databaseSearchArticleTask = new DatabaseSearchArticleTask();
			databaseSearchArticleTask.mHandler = MainActivity.getInstance().mainHandler;
			// The task receives its inputs under the keys "journalName" and "query".
			Bundle bundle = new Bundle();
			bundle.putString("journalName", journalName);
			bundle.putString("query", query);
			databaseSearchArticleTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bundle);
			// This hint stays until SetSearchResult replaces it with the count.
			hintTextView.setText(R.string.search_is_performing);
		}
	}
	
	public void SetSearchResult(ArrayList<ArticleManager.ArticleShortData> articleArr) {
		// The finished task is forgotten, so CancelTaskIfRunning will not cancel it later.
		databaseSearchArticleTask = null;
		searchResultArr = articleArr;
		listAdapter.notifyDataSetChanged();
		
		String searchResultCount = getResources().getString(R.string.search_result_count);
		// The "%%" marker becomes the article count. For example, 5 results turn "%%" into "5".
		searchResultCount = searchResultCount.replace("%%", Integer.toString(articleArr.size()));
		hintTextView.setText(searchResultCount);
	}
	
	public void CancelTaskIfRunning() {
		if (databaseSearchArticleTask != null) {
			databaseSearchArticleTask.cancel(false);
			databaseSearchArticleTask = null;
		}
	}
	
	/**
	 * An inner class so it can read the fragment's current searchResultArr on every call. The
	 * click handler works from positions, not from getItem or getItemId.
	 */
	public class ListAdapter extends BaseAdapter {
		
	    private Context mContext;
	    
	    public ListAdapter(Context c) {
	        mContext = c;
	    }

	    public int getCount() {
	        return searchResultArr.size();
	    }
	    
	    public Object getItem(int position) {
	        return null;
	    }

	    public long getItemId(int position) {
	        return 0;
	    }
	    
	    @SuppressLint("InflateParams")
		public View getView(int position, View convertView, ViewGroup parent) {
	    	View view = null;
	        // Reuses the recycled row when the list offers one, and inflates a journal_element row
	        // otherwise.
	        if (convertView == null) {
	        	LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        	view = inflater.inflate(R.layout.journal_element, null);
	        } else {
	        	view = convertView;
	        }
	        
	        TextView titleTextView = (TextView) view.findViewById(R.id.titleTextView);
			titleTextView.setText(searchResultArr.get(position).title);
	        
	        TextView dateTextView = (TextView) view.findViewById(R.id.dateTextView);
			// Dates are formatted with MainActivity's shared iso8601Format.
			dateTextView.setText(MainActivity.iso8601Format.format(searchResultArr.get(position).dateTime));
	        
	        ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
	        // Without a preview URL, a transparent image is set so a recycled row does not keep
	        // the previous row's picture.
	        if (searchResultArr.get(position).previewImageUrl != null) {
	        	ImageManager.getInstance().ApplyImageToImageView(imageView, searchResultArr.get(position).previewImageUrl);
	        } else {
	        	imageView.setImageResource(R.drawable.transparent);
	        }

	        return view;
	    }
	}
	
	public void RefreshAdapter() {
		// The adapter exists only after onCreateView, so calls made earlier do nothing.
		if (listAdapter != null) {
			listAdapter.notifyDataSetChanged(); 
		}
	}
}
