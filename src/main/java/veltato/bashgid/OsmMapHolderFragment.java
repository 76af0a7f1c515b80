/*
 * Shows articles as markers on an osmdroid map: either all located articles of one journal
 * (filterType 0) or a single article (filterType 1). A spinner lists the journals that have
 * locations and lets the user switch between them. onCreateView builds the map and spinner, then
 * starts one of three background database tasks, depending on which data is still missing.
 * SetJournal, SetArticle and SetGeoJournals store what they are given, and RefreshView rebuilds
 * the marker overlay from the current journal or article. The shared fields filter and filterType
 * decide what is loaded and which spinner entry is selected, and tapping a marker opens a dialog
 * about that article.
 */
package veltato.bashgid;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import veltato.bashgid.core.ArticleManager;
import veltato.bashgid.core.DatabaseGetArticleTask;
import veltato.bashgid.core.DatabaseGetGeoJournalListTask;
import veltato.bashgid.core.DatabaseGetJournalTask;
import veltato.bashgid.core.JournalManager;
import veltato.bashgid.core.LocationHolder;
import veltato.networkutils.ImageManager;

import java.util.ArrayList;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.api.IMapController;
import org.osmdroid.api.IMapView;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * Only filter and filterType survive recreation through the saved state; journal and article are
 * not saved, so a recreated fragment finds them null and loads them again in onCreateView.
 */
public class OsmMapHolderFragment extends Fragment {
			
	TextView titleTextView;
	
	MapView mapView;
	CustomItemizedOverlay itemizedOverlay;
	
	Spinner spinner;
	ArrayAdapter<String> spinnerAdapter;
	
	/**
	 * Holds a journal name when filterType is 0 and an article name when it is 1; it is compared
	 * with JournalRecordData.name, not with the title shown in the spinner.
	 */
	String filter = "";
	/**
	 * Index i of this list and of availableGeoJournalNames describe the same journal; in article
	 * mode the names list has one extra entry at the end for the article.
	 */
	ArrayList<JournalManager.JournalRecordData> availableGeoJournals = new ArrayList<JournalManager.JournalRecordData>();
	ArrayList<String> availableGeoJournalNames = new ArrayList<String>();
	
	JournalManager.JournalSemiFullData journal = null;
	ArticleManager.ArticleFullData article = null;
	
	int filterType = 0; //0 - journal, 1 - article
	
	/**
	 * Each task reference is non-null only while its load is pending; both the Set methods and the
	 * Cancel methods reset it to null.
	 */
	DatabaseGetArticleTask databaseGetArticleTask = null;
	DatabaseGetJournalTask databaseGetJournalTask = null;
	DatabaseGetGeoJournalListTask databaseGetGeoJournalListTask = null;
	
	public OsmMapHolderFragment()
	{		
		
	}
	/**
	 * Starts in either mode with no data, so onCreateView loads the journal or article named by
	 * filter.
	 */
	public OsmMapHolderFragment(int filterType, String filter)
	{
		this.filter = filter;
		this.filterType = filterType;		
	}
	
	/**
	 * The article is supplied directly, so onCreateView skips loading it and only fetches the
	 * journal list.
	 */
	public OsmMapHolderFragment(ArticleManager.ArticleFullData article)
	{
		this.filter = article.name;
		this.filterType = 1;
		this.article = article;
		this.journal = null;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    
	    // Only the key needed to reload is saved, not the loaded journal or article.
	    outState.putString("filter", filter);
	    outState.putInt("filterType", filterType);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		View rootView = inflater.inflate(R.layout.fragment_osm_map_page, container, false);
		
		titleTextView = (TextView) rootView.findViewById(R.id.titleTextView);
				
        //init itemized map view
        mapView = (MapView) rootView.findViewById(R.id.mapview);	        
        mapView.setMaxZoomLevel(20);
        mapView.setMinZoomLevel(4);
        mapView.setBuiltInZoomControls(true);
        mapView.setMultiTouchControls(true);
        IMapController mapController = mapView.getController();
        
        // The map starts at fixed coordinates from LocationHolder; markers added later do not move
        // the view.
        GeoPoint center = new GeoPoint(LocationHolder.CONST_UFA_LATITUDE, LocationHolder.CONST_UFA_LONGITUDE);
        
        mapController.setZoom(LocationHolder.CONST_UFA_ZOOM);
        mapController.animateTo(center);
        //End itemized map view
		
		//Spinner
		spinnerAdapter = new ArrayAdapter<String>(getActivity(), 
				android.R.layout.simple_spinner_item, availableGeoJournalNames);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner = (Spinner)rootView.findViewById(R.id.spinner); 
		spinner.setAdapter(spinnerAdapter);
	    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	        @Override
	        public void onItemSelected(
	          AdapterView<?> parent, View view, int position, long id) {
	            // Positions past the journal list belong to the extra article entry added in
	            // article mode; with three journals plus an article, position 3 is ignored.
	            if (position < availableGeoJournals.size())
	            {
	            	// Reloading only on a real change stops a selection that points at the journal
	            	// already shown, such as the one made in SetGeoJournals, from starting another
	            	// load.
	            	if (filterType != 0
	            			|| (!filter.equals(availableGeoJournals.get(position).name)))
	            	{
		            	filterType = 0;
		            	filter = availableGeoJournals.get(position).name;
		            	titleTextView.setText(R.string.map_is_loading);	
		            	RestoreJournal();
	            	}
	            }
	        }
	        @Override
	        public void onNothingSelected(AdapterView<?> parent) {
	        }
	    });		
		
	    //End of spinner
	    RefreshView();
	    
		// Saved values override the constructor's, because a recreated fragment is built with the
		// empty constructor, which leaves journal mode and an empty filter.
		if (savedInstanceState != null)
		{
		    filter = savedInstanceState.getString("filter");
		    filterType = savedInstanceState.getInt("filterType");						
		}	    
	    		
		// Loads whatever the current mode still lacks; if that data is already present, only the
		// spinner's journal list is fetched. SetJournal and SetArticle each call
		// RestoreGeoJournals themselves.
		if ((filterType == 0) && (journal == null))
		{
			titleTextView.setText(R.string.map_is_loading);
			RestoreJournal();
		}
		else if ((filterType == 1)  && (article == null))
		{
			titleTextView.setText(R.string.map_is_loading);
			RestoreArticle();
		}
		else
		{
			titleTextView.setText(R.string.map_is_loaded);
			RestoreGeoJournals();			
		}
				
		return rootView;
	}
	
	
	@Override
	public void onDestroyView()
	{
		// All pending loads are cancelled before the views go away, since the Set methods write
		// into these views.
		CancelRestoreArticleTaskIfRunning();
		CancelRestoreJournalTaskIfRunning();		
		CancelRestoreGeoJournalListTasksIfRunning();		
		super.onDestroyView();
	}
	
	
	void RestoreJournal()
	{
		// Only one journal load is kept: any previous one is cancelled before the new one starts.
		CancelRestoreJournalTaskIfRunning();
		
		databaseGetJournalTask = new DatabaseGetJournalTask();
		
		Bundle params = new Bundle();
		// Unlike the other two tasks, this one gets no handler, and it receives the name in a
		// Bundle under the key journalName.
		params.putString("journalName", filter);	    		    	
		databaseGetJournalTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);	
		
		// The spinner is emptied while loading so it cannot offer a stale list; SetGeoJournals
		// fills it again.
		availableGeoJournals.clear();
		availableGeoJournalNames.clear();
		spinnerAdapter.notifyDataSetChanged();
	}
	
	void RestoreArticle()
	{
		CancelRestoreArticleTaskIfRunning();
		
		databaseGetArticleTask = new DatabaseGetArticleTask();
		databaseGetArticleTask.mHandler = MainActivity.getInstance().mainHandler;			
		databaseGetArticleTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filter);		
		
		availableGeoJournals.clear();
		availableGeoJournalNames.clear();
		spinnerAdapter.notifyDataSetChanged();
		
				
	}	
	
	void RestoreGeoJournals()
	{
		CancelRestoreGeoJournalListTasksIfRunning();
		
		databaseGetGeoJournalListTask = new DatabaseGetGeoJournalListTask();
		databaseGetGeoJournalListTask.mHandler = MainActivity.getInstance().mainHandler;			
		databaseGetGeoJournalListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);				
	}

	/**
	 * cancel(false) does not interrupt a background step that is already running, but AsyncTask
	 * then skips onPostExecute; nulling the field means the same task is not cancelled twice.
	 */
	public void CancelRestoreArticleTaskIfRunning()
	{
		if (databaseGetArticleTask != null)
		{
			databaseGetArticleTask.cancel(false);
			databaseGetArticleTask = null;
		}
	}
	
	public void CancelRestoreJournalTaskIfRunning()
	{
		if (databaseGetJournalTask != null)
		{
			databaseGetJournalTask.cancel(false);
			databaseGetJournalTask = null;
		}
	}
	
	public void CancelRestoreGeoJournalListTasksIfRunning()
	{
		if (databaseGetGeoJournalListTask != null)
		{
			databaseGetGeoJournalListTask.cancel(false);
			databaseGetGeoJournalListTask = null;
		}		
	}
	
	/**
	 * Needs onCreateView to have run first, since it writes to titleTextView and, through
	 * RefreshView, to mapView.
	 */
	public void SetJournal(JournalManager.JournalSemiFullData journal)
	{
		// The reference is dropped without cancelling, so a later
		// CancelRestoreJournalTaskIfRunning has nothing to cancel.
		databaseGetJournalTask = null;
		filterType = 0;		
		titleTextView.setText(R.string.map_is_loaded);
		
		this.journal = journal;
		RefreshView();
		// Fetching the journal list again after each result lets SetGeoJournals select the entry
		// that matches the new filter.
		RestoreGeoJournals();
	}
	
	public void SetArticle(ArticleManager.ArticleFullData article)
	{
		databaseGetArticleTask = null;		
		filterType = 1;
		titleTextView.setText(R.string.map_is_loaded);
		
		this.article = article;
		RefreshView();
		RestoreGeoJournals();		
	}
	
	/**
	 * Takes over the given list as availableGeoJournals, but copies only the titles into the
	 * existing names list that the adapter holds.
	 */
	public void SetGeoJournals(ArrayList<JournalManager.JournalRecordData> availableGeoJournals)
	{
		databaseGetGeoJournalListTask = null;
		
		this.availableGeoJournals = availableGeoJournals;
		
		availableGeoJournalNames.clear();
		// -1 means no match. For example, journals named A, B, C with filter B in journal mode
		// give selection 1, while an unknown filter leaves the spinner selection as it was.
		int selection = -1;
		
		for (JournalManager.JournalRecordData journal: availableGeoJournals)
		{
			if ((filterType == 0) && (filter.equals(journal.name)))
			{
				selection = availableGeoJournalNames.size();
			}
			
			availableGeoJournalNames.add(journal.title);
		}
		
		// In article mode the article title is appended after all journals and selected; with
		// three journals it lands at index 3, which the spinner listener ignores.
		if (filterType == 1)
		{
			selection = availableGeoJournalNames.size();
			availableGeoJournalNames.add(article.title);			
		}
		
			
		spinnerAdapter.notifyDataSetChanged();
		
		if (selection != -1)	//If defined - set selected spinner element
			spinner.setSelection(selection);		
	}
	
	public void RefreshView()
	{
		// A new overlay is built on every call and carries the current filter as its journal name,
		// so no markers from an earlier journal or article remain.
		ResourceProxy rp = new DefaultResourceProxyImpl(getActivity());				
		itemizedOverlay = new CustomItemizedOverlay(getResources().getDrawable(R.drawable.russia_icon), rp, filter, getActivity());	
		
		if (filterType == 0)
		{
			if (journal != null)
			{
				for (int i = 0; i < journal.articleArr.size(); i++)
				{
					ArticleManager.ArticleRecordData article = journal.articleArr.get(i);
					
					// Exactly 0,0 is taken as no location and gets no marker; an article at 54.7,
					// 0 still gets one, since a marker is skipped only when both values are zero.
					if ((article.geoLat != 0) || (article.geoLon != 0))					
					{
						GeoPoint markerPoint = new GeoPoint(article.geoLat, article.geoLon);
						// The preview image URL goes into the marker's snippet, where onTap reads
						// it back as the picture to show.
						itemizedOverlay.addOverlayItem(markerPoint, article.name, article.title, journal.articleArr.get(i).previewImageUrl, article.address, article.phone);
					}
				}
			}
		}
		else
		{
			if ((article != null) && 
				((article.geoLat != 0) || (article.geoLon != 0)))									
			{
				GeoPoint markerPoint = new GeoPoint(article.geoLat, article.geoLon);
				// If the article has no album photo, this literal string is passed to ImageManager
				// in place of a URL; otherwise the first photo of the first album is used.
				String imageUrl = "R.drawable.no_picture";
				
				if ((article.albumArr.size() > 0)
						&& (article.albumArr.get(0).photoRecordArr.size() > 0))
					imageUrl = article.albumArr.get(0).photoRecordArr.get(0).imageUrl;					
				
				itemizedOverlay.addOverlayItem(markerPoint, 
						article.name, 
						article.title, 
						imageUrl, 
						article.address, 
						article.phone);	
			}
		}
				
		// Clearing every overlay before adding the new one leaves a single marker overlay on the
		// map; invalidate makes it redraw.
		mapView.getOverlays().clear();
		mapView.getOverlays().add(itemizedOverlay);		
		mapView.invalidate();
	}
	
	/**
	 * Carries the address and phone next to the title and snippet, so onTap can show them.
	 */
	public static class DetailsOverlayItem extends OverlayItem 
	{
		public String address;
		public String phone;
		
		public DetailsOverlayItem(String aTitle, String aSnippet, IGeoPoint aGeoPoint, String address, String phone)
		{
			super(aTitle, aSnippet, aGeoPoint);
			this.address = address;
			this.phone = phone;
		}
	}
	
	/**
	 * Draws plain markers with an empty title and snippet; snapping is turned off and taps are
	 * left to the osmdroid base class.
	 */
	public static class NoInteractionOverlay extends ItemizedOverlay<OverlayItem>
	{		
		private ArrayList<OverlayItem> mOverlayItems = new ArrayList<OverlayItem>();
		
		public NoInteractionOverlay(Drawable pDefaultMarker, ResourceProxy pResourceProxy) 
		{
			super(pDefaultMarker, pResourceProxy);
		}
		
		@Override
		protected OverlayItem createItem(int pos) 
		{
			return mOverlayItems.get(pos);
		}

		@Override
		public int size() 
		{
			return mOverlayItems != null ? mOverlayItems.size() : 0;
		}		
		
		public void addOverlayItem(GeoPoint geoPoint)
		{
			OverlayItem item = new OverlayItem("", "", geoPoint);
			item.setMarker(MainActivity.getInstance().getResources().getDrawable(R.drawable.marker_default));
			item.setMarkerHotspot(OverlayItem.HotspotPlace.BOTTOM_CENTER);
			
			mOverlayItems.add(item);
			// osmdroid only rebuilds its item cache from createItem and size when populate is
			// called, so every add is followed by it, and n adds cost n rebuilds.
			populateNow();
		}
		
		public void populateNow()
		{
			populate();
		}

		@Override
		public boolean onSnapToItem(int x, int y, Point snapPoint, IMapView mapView) {
			return false;
		}		
	}
	
	/**
	 * Keeps two parallel lists, the shown items and their article names, indexed alike, so a
	 * tapped marker's index finds its article.
	 */
	public static class CustomItemizedOverlay extends ItemizedOverlay<OverlayItem>
	{		
		private ArrayList<DetailsOverlayItem> mOverlayItems = new ArrayList<DetailsOverlayItem>();
		ArrayList<String> mArticles = new ArrayList<String>();
		String journalName;
		Context context;
		
		public CustomItemizedOverlay(Drawable pDefaultMarker, ResourceProxy pResourceProxy, String journalName, Context context) 
		{
			super(pDefaultMarker, pResourceProxy);
			this.journalName = journalName;
			this.context = context;
		}
		
		@Override
		protected OverlayItem createItem(int pos) 
		{
			return mOverlayItems.get(pos);
		}

		@Override
		public int size() 
		{
			return mOverlayItems != null ? mOverlayItems.size() : 0;
		}		
		
		/**
		 * title becomes the marker title and imageUrl its snippet; articleName is stored only in
		 * mArticles.
		 */
		public void addOverlayItem(GeoPoint geoPoint, String articleName, String title, String imageUrl, String address, String phone)
		{
			DetailsOverlayItem item = new DetailsOverlayItem(title, imageUrl, geoPoint, address, phone);
			item.setMarker(MainActivity.getInstance().getResources().getDrawable(R.drawable.marker_default));
			item.setMarkerHotspot(OverlayItem.HotspotPlace.BOTTOM_CENTER);
			
			mOverlayItems.add(item);
			mArticles.add(articleName);
			populateNow();
		}
		
		public void populateNow()
		{
			populate();
		}

		@Override
		public boolean onSnapToItem(int x, int y, Point snapPoint, IMapView mapView) {
			// Returning false turns off snapping to markers.
			return false;
		}		
		
		@SuppressWarnings("deprecation")
		@SuppressLint("InflateParams")
		@Override
		protected boolean onTap(final int index) {
		  // index follows the order of the addOverlayItem calls, which is also the order of
		  // mArticles.
		  DetailsOverlayItem item = mOverlayItems.get(index);
		  
		  AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.getInstance());
		  dialog.setTitle(item.getTitle());
		  View dialogInnerView = 
		       ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
		      .inflate(R.layout.osm_dialog, null, false);
		  
		  ImageView image = (ImageView)dialogInnerView.findViewById(R.id.imageView);
		  TextView textView = (TextView)dialogInnerView.findViewById(R.id.addressTextView);
		  TextView hintTextView = (TextView)dialogInnerView.findViewById(R.id.hintTextView);
		  Button button = (Button)dialogInnerView.findViewById(R.id.button);
		  
		  // The snippet holds the image URL, or the placeholder string set in RefreshView.
		  ImageManager.getInstance().ApplyImageToImageView(image, item.getSnippet());
		  
		  // An empty address hides both the address and its hint; address must not be null here,
		  // because length() is called on it.
		  if (item.address.length() > 0)
		  {
		      final String address = item.address;
		      textView.setText(address);
		      textView.setVisibility(View.VISIBLE);
		      hintTextView.setVisibility(View.VISIBLE);
		      
		      // Read once, outside the listener, since it only serves as the clip's label.
		      final String copied_text = MainActivity.getInstance().getResources().getString(R.string.copied_text);
		      
		      textView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						// Before Honeycomb only the older text clipboard exists; from Honeycomb on,
						// the text is set as a ClipData.
						if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
						{
						    android.text.ClipboardManager clipboard = (android.text.ClipboardManager) MainActivity.getInstance()
						            .getSystemService(Context.CLIPBOARD_SERVICE);
						    clipboard.setText(address);
						}
						else
						{
						    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) MainActivity.getInstance()
						            .getSystemService(Context.CLIPBOARD_SERVICE);
						
						    android.content.ClipData clip = android.content.ClipData
						            .newPlainText(copied_text, address);
						    clipboard.setPrimaryClip(clip);
						}
						
						CharSequence text = MainActivity.getInstance().getResources().getString(R.string.text_is_copied);
						int duration = Toast.LENGTH_SHORT;
						
						Toast toast = Toast.makeText(MainActivity.getInstance(), text, duration);
						toast.show();
						
						return true;
					}
		      });
		  }
		  else
		  {
			  textView.setVisibility(View.GONE);
			  hintTextView.setVisibility(View.GONE);
		  }
		      
		      
		      
		  
		  // The same rule applies to the phone: an empty value hides the button, and a number
		  // opens the dialler through ACTION_DIAL without placing the call.
		  if (item.phone.length() > 0)
		  {
		      final String phone = item.phone;
		      button.setText(phone);
		      button.setVisibility(View.VISIBLE);
		            
		      button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String uri = "tel:" + phone;
						Intent intent = new Intent(Intent.ACTION_DIAL);
						intent.setData(Uri.parse(uri));
						
						MainActivity.getInstance().startActivity(intent);			
					}
		      });
		  }
		  else
		  {
			  button.setVisibility(View.GONE);
		  }
		  
		  
		  dialog.setView(dialogInnerView);
		  
		  dialog.setPositiveButton(R.string.dialog_open, new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int id) {
				  // A null or empty journal name sends the back target to the main fragment;
				  // otherwise that name is stored as the last map filter and the back target is
				  // the map.
				  if ((journalName == null) || (journalName.length() == 0))
				  {
					  MainActivity.getInstance().OpenArticleScreen(mArticles.get(index), MainActivity.TAG_BACK_TO_MAINFRAGMENT);					  
				  }
				  else
				  {
					  MainActivity.getInstance().SetLastMapFilterName(journalName);
					  MainActivity.getInstance().OpenArticleScreen(mArticles.get(index), MainActivity.TAG_BACK_TO_MAPFRAGMENT);
				  }
			  }
		  });
		  dialog.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int id) {
		          dialog.cancel();
		      }
		  });
		   
		  dialog.show();
		  
		  // Returning true marks the tap as handled.
		  return true;
		}		
	}	
}
