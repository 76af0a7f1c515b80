/*
 * Shows one article as a list of typed rows: title, lead photo, content, phone, map, albums and
 * external link. The article arrives either ready-made or by name; by name, RestoreArticle runs a
 * DatabaseGetArticleTask that reports to the activity's mainHandler, and SetArticle then installs
 * the result. ReloadLayout turns the held article into articleLayout, and the ListAdapter inflates
 * and binds one layout per row type, wiring taps to the photo, map, dialer and browser screens.
 * Only the article name survives instance state, so a recreated fragment reloads the article from
 * the database.
 */
package veltato.bashgid;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import veltato.bashgid.core.ArticleManager;
import veltato.bashgid.core.ArticleManager.ArticleFullData;
import veltato.bashgid.core.DatabaseGetArticleTask;
import veltato.bashgid.core.PhotoManager.PhotoRecordData;
import veltato.networkutils.ImageManager;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IMapController;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class ArticleFragment extends Fragment {
	
	/**
	 * The database load starts here, before any view exists; SetArticle later relies on the
	 * progress bar and adapter from onCreateView.
	 */
	public ArticleFragment( String aArticleName ){
		articleName = aArticleName;
		
		RestoreArticle();
		
	}
	
	/**
	 * A ready article needs no database load; onCreateView hides the progress bar and builds rows
	 * from it.
	 */
	public ArticleFragment( ArticleFullData anArticle ){
		articleName = anArticle.name;
		article = anArticle;
	}
	
	public ArticleFragment(){}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	  super.onSaveInstanceState(outState);
	  // Only the name is saved; the article itself is fetched again in onCreateView.
	  outState.putString("articleName", articleName);
	}
	
	ListView listView;
	ListAdapter listAdapter;
	ArticleFullData article;
	ProgressBar progressBar;
	String articleName = "";
	
	/**
	 * Non-null while a load is in flight; SetArticle and CancelTaskIfRunning clear it.
	 */
	DatabaseGetArticleTask databaseGetArticleTask = null;
	
	public void RestoreArticle(){
		 
		// Any earlier task is cancelled before the new one takes its place in the field.
		CancelTaskIfRunning();
		
		databaseGetArticleTask = new DatabaseGetArticleTask();
		databaseGetArticleTask.mHandler = MainActivity.getInstance().mainHandler;
		databaseGetArticleTask.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, articleName );
		
	}
	
	/**
	 * Rows in display order; each element's type is both its adapter view type and the layout it
	 * gets.
	 */
	ArrayList<ArticleLayoutElement> articleLayout = new ArrayList<ArticleLayoutElement>();
	
	/**
	 * Row order: title (0), lead photo (2) if the first album has one, content (1), phone (6), map
	 * (3), one row per album (4), link (5). Example: two albums with photos, a phone, zero
	 * coordinates and no link give title, photo, content, phone, album 0, album 1. With no article
	 * the list stays empty.
	 */
	public void ReloadLayout(){
		
		articleLayout.clear();
		
		if ( article != null ) {
			
			articleLayout.add( new ArticleLayoutElement( 0, article.title ));
			
			PhotoRecordData zeroPhoto = null;
			
			// The lead photo is the first photo of the first album; no albums, or an empty first
			// album, means no photo row.
			if ( article.albumArr.size() > 0 && article.albumArr.get(0).photoRecordArr.size() > 0 )
				zeroPhoto = article.albumArr.get(0).photoRecordArr.get(0);
			
			if ( zeroPhoto != null )
				articleLayout.add( new ArticleLayoutElement( 2, zeroPhoto.imageUrl ));
			
			articleLayout.add( new ArticleLayoutElement( 1, article.content ));
			
			if ( article.phone.length() > 0 )
				articleLayout.add( new ArticleLayoutElement( 6, article.phone ));
			
			// The map row needs both coordinates non-zero, so a point on the equator or the prime
			// meridian counts as absent.
			if ( article.geoLat != 0. && article.geoLon != 0. )
				articleLayout.add( new ArticleLayoutElement( article.geoLat, article.geoLon ));
			
			// albumPos is the index into article.albumArr, read back when the album row is bound.
			for ( int i = 0; i < article.albumArr.size(); i++ ) {
				articleLayout.add( new ArticleLayoutElement( i ));
			}
			
			if ( article.externalLink.length() > 0 )
				articleLayout.add( new ArticleLayoutElement( 5, article.externalLink ));
			
		}
	}
	
	/**
	 * Receives the loaded article, marks the load done, hides the progress bar and rebuilds the
	 * rows; it uses views from onCreateView, so it must come after that.
	 */
	public void SetArticle( ArticleFullData anArticle ){
		
		databaseGetArticleTask = null;
		progressBar.setVisibility(View.GONE);
		
		article = anArticle;
		
		ReloadLayout();
		
		listAdapter.notifyDataSetChanged();
		
	}
	
	public void CancelTaskIfRunning() {
		if ( databaseGetArticleTask != null ) {
			// cancel(false) does not interrupt a query already running on its thread.
			databaseGetArticleTask.cancel(false);
			databaseGetArticleTask = null;
		}
	}
	
	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate( R.layout.fragment_article_page, container, false);
		
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		progressBar.setVisibility(View.VISIBLE);

		listView = (ListView) rootView.findViewById(R.id.listView);
		listAdapter = new ListAdapter( getActivity() );
		listView.setAdapter( listAdapter );

		// After recreation the article object is gone, so it is always reloaded by the saved name.
		if (savedInstanceState != null) {
			articleName = savedInstanceState.getString("articleName");

			RestoreArticle();
		} else {
			// Loads only when a name is known and no article was passed in; with the name
			// constructor, the load started there is cancelled and restarted here.
			if ( articleName.length() > 0 && article == null ) {
				RestoreArticle();
			}
			else {
				progressBar.setVisibility(View.GONE);
			}
		}
		
		// Builds rows from whatever article is held now; while loading that is none, so the list
		// starts empty.
		ReloadLayout();
		
		return rootView;
	}
	
	@Override
	public void onDestroyView() {

		CancelTaskIfRunning();
		
		super.onDestroyView();
	}
	
	/**
	 * The constructor picks the row type: (code, text) for text-like rows, (lat, lon) for the map
	 * row 3, (albumPos) for an album row 4; unused fields stay 0, empty or -1.
	 */
	public static class ArticleLayoutElement {
		
		public ArticleLayoutElement( int _type, String _value ){
			type = _type;
			value = _value;
			geoLat = 0.;
			geoLon = 0.;
			albumPos = -1;
		}
		
		public ArticleLayoutElement( double _geoLat, double _geoLon ){
			type = 3;
			value = "";
			geoLat = _geoLat;
			geoLon = _geoLon;
			albumPos = -1;
		}
		
		public ArticleLayoutElement( int _albumPos ){
			type = 4;
			value = "";
			geoLat = 0.;
			geoLon = 0.;
			albumPos = _albumPos;
		}

		public int type;
		public String value;
		public double geoLat;
		public double geoLon;
		public int albumPos;
	}
	
	public void RefreshAdapter() {
		
		if ( listAdapter != null ) {
			listAdapter.notifyDataSetChanged();
		}
	}
	
	public class ListAdapter extends BaseAdapter {
		 private Context mContext;
		 
		 public ListAdapter( Context c ) {
			 mContext = c;
		 }
		 
		 @Override
		 public int getCount() {
			 return articleLayout.size();
		 }

		 @Override
		 public Object getItem( int position ) {
			 return null;
		 }
		 
		 @Override
		 public long getItemId( int position ) {
			 return 0;
		 }

		 /**
		  * Row codes run 0 to 6, hence seven view types; getItemViewType returns the code
		  * directly, and ListView requires it to be below this count.
		  */
		 @Override
		 public int getViewTypeCount() {
            return 7;
		 }

		 @Override
		 public int getItemViewType( int position ) {
			 return articleLayout.get( position ).type;
		 }
		 
		@SuppressLint("InflateParams")
		public View getView( int position, View convertView, ViewGroup parent ) {
				View view = convertView;
				
				// ListView only hands back a recycled view for a row of the same view type, so
				// inflation is chosen by type only when no view is given.
				if ( view == null ) {
					if ( getItemViewType( position ) == 0 || getItemViewType( position ) == 1 ) {
						 // Title and content rows share the text layout
						 LayoutInflater mInflater = (LayoutInflater)
					     mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					     view = mInflater.inflate( R.layout.article_text_element, null);
		             }
		             else if ( getItemViewType( position ) == 2 ) {
		            	 LayoutInflater mInflater = (LayoutInflater)
							     mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		            	 view = mInflater.inflate( R.layout.article_photo_element, null);
		             }
		             else if ( getItemViewType( position ) == 3 ) {
		            	 LayoutInflater mInflater = (LayoutInflater)
							     mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		            	 view = mInflater.inflate( R.layout.article_geotag_element, null);
		             }
		             else if ( getItemViewType( position ) == 4 ) {
		            	 LayoutInflater mInflater = (LayoutInflater)
							     mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		            	 view = mInflater.inflate( R.layout.article_album_element, null);
		             }
		             else if ( getItemViewType( position ) == 5 ) {
		            	 LayoutInflater mInflater = (LayoutInflater)
							     mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		            	 view = mInflater.inflate( R.layout.article_button_element, null);
		             }
		             else {
		            	 // Any other code, in practice 6, gets the phone layout.
		            	 LayoutInflater mInflater = (LayoutInflater)
							     mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		            	 view = mInflater.inflate( R.layout.article_phone_element, null);
		             }		            	 
				}
				
				// Binding runs on every call, for new and recycled views alike.
				if ( getItemViewType( position ) == 0 ) {
					TextView textView =  (TextView) view.findViewById(R.id.dateTextView);	
					textView.setText( articleLayout.get(position).value );
					
					// News articles get the smaller title size.
					if ( article.type == ArticleManager.ARTICLE_TYPE_NEWS )
						textView.setTextSize(  TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.large_text_size) );
					else
						textView.setTextSize(  TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.xlarge_text_size) );
					
					textView.setTypeface(null,Typeface.BOLD);
					textView.setGravity(Gravity.CENTER_HORIZONTAL);
				}
				else if ( getItemViewType( position ) == 1 ) {
					TextView textView =  (TextView) view.findViewById(R.id.dateTextView);	
					textView.setText( articleLayout.get(position).value );
					
					// Content rows set their own size, style and alignment on the same text view
					// the title row uses.
					textView.setTextSize(  TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.article_content_text_size) );
					textView.setTypeface(null,Typeface.NORMAL);
					textView.setGravity(Gravity.LEFT);
				}
				else if ( getItemViewType( position ) == 2 ) {
					TextView textView =  (TextView) view.findViewById(R.id.dateTextView);
					ImageView imageView =  (ImageView) view.findViewById(R.id.imageView);
					// The row holds only the image URL; the full photo record, with its title, is
					// looked up again from the photo data source.
					final PhotoRecordData photo = MainActivity.getInstance().photoDataSource.GetPhotoByImageUrl( articleLayout.get(position).value );
					ImageManager.getInstance().ApplySmallImageToImageView(imageView, photo.imageUrl);
					imageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							 // The article name goes to the activity before the photo screen opens
							 // at index 0 of the first album, the same photo ReloadLayout chose.
							 MainActivity.getInstance().SetLastArticleName( articleName );
							 String albumName = article.albumArr.get(0).name;
							 MainActivity.getInstance().OpenPhotoScreen( albumName, 0, MainActivity.TAG_BACK_TO_ARTICLEFRAGMENT );
						}
					});
					
					textView.setText( photo.title );
				}
				else if ( getItemViewType( position ) == 3 ) {
					double geoLat = articleLayout.get(position).geoLat;
					double geoLon = articleLayout.get(position).geoLon;
					
					final TextView addressTextView =  (TextView) view.findViewById(R.id.addressTextView);
					final TextView hintTextView =  (TextView) view.findViewById(R.id.hintTextView);
					
					// The address line and its hint show only for a non-empty address; a long
					// press copies it.
					if ( article.address.length() > 0 ){
						addressTextView.setText( article.address );
						addressTextView.setVisibility(View.VISIBLE); 
						hintTextView.setVisibility(View.VISIBLE);
						
						final String copied_text = getResources().getString(R.string.copied_text);
						
						addressTextView.setOnLongClickListener(new View.OnLongClickListener() {

							@Override
							public boolean onLongClick(View v) {
								// Below Honeycomb (API 11) the older text ClipboardManager is
								// used; from Honeycomb on, a labelled ClipData clip carries the
								// address.
								if(android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.HONEYCOMB) {
										android.text.ClipboardManager clipboard = (android.text.ClipboardManager)
										MainActivity.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
										clipboard.setText( article.address );
								} else {
									android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
											MainActivity.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);

									// Creates a new text clip to put on the clipboard
									ClipData clip = ClipData.newPlainText( copied_text, article.address);

									// Set the clipboard's primary clip.
									clipboard.setPrimaryClip(clip);
								}

								CharSequence text =  getResources().getString(R.string.text_is_copied); 
								int duration = Toast.LENGTH_SHORT;

								Toast toast = Toast.makeText( MainActivity.getInstance(), text, duration);
								toast.show();

								return true;
							}
							
						});
					}
					else {
						addressTextView.setVisibility(View.GONE); 
						hintTextView.setVisibility(View.GONE);
					}
					
					// Zoom is bounded to 4 through 20 and starts at 16, centred on the article's
					// point.
					MapView mapView = (MapView) view.findViewById(R.id.mapview);
					mapView.setMaxZoomLevel(20);
					mapView.setMinZoomLevel(4);
					
					IMapController mapController = mapView.getController();
					GeoPoint markerPoint = new GeoPoint( geoLat, geoLon );
										
					mapController.setZoom(16);
					mapController.animateTo(markerPoint);
					
					ResourceProxy resourceProxy = new DefaultResourceProxyImpl( getActivity() );		    	
			    	// The marker is a NoInteractionOverlay from OsmMapHolderFragment holding the
			    	// single article point.
			    	OsmMapHolderFragment.NoInteractionOverlay itemizedOverlay = new OsmMapHolderFragment.NoInteractionOverlay( getResources().getDrawable(R.drawable.russia_icon ),  resourceProxy );

					itemizedOverlay.addOverlayItem(markerPoint);
		            
					mapView.getOverlays().add(itemizedOverlay);
		            
		            // Added after the marker, this overlay takes touches on the small map and
		            // turns them into opening the full map screen.
		            MapOverlay mapOverlay = new MapOverlay( getActivity() );
		            mapView.getOverlays().add( mapOverlay );
				}
				else if ( getItemViewType( position ) == 4 ) {
					TextView titleTextView =  (TextView) view.findViewById(R.id.titleTextView);
					// albumPos from ReloadLayout picks the album for the title, the description
					// and the horizontal photo strip.
					titleTextView.setText( article.albumArr.get( articleLayout.get(position).albumPos ).title );
					
					TextView contentTextView =  (TextView) view.findViewById(R.id.contentTextView);
					
					contentTextView.setText( article.albumArr.get( articleLayout.get(position).albumPos ).description );
					
					HListView hListView = (HListView) view.findViewById(R.id.hListView);
					hListView.setAdapter(new MainPageHListViewAdapters.PhotoAlbumElementAdapter( getActivity(), article.albumArr.get( articleLayout.get(position).albumPos ) ));
					// The tapped photo's index within the strip becomes the start index of the
					// photo screen for that album.
					hListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> albumView, View photoView,int innerPosition, long id) {
							 MainActivity.getInstance().SetLastArticleName( articleName );
							 String albumName = article.albumArr.get( articleLayout.get(position).albumPos ).name;
							 MainActivity.getInstance().OpenPhotoScreen( albumName, innerPosition, MainActivity.TAG_BACK_TO_ARTICLEFRAGMENT );
						}
					});
					
				}
				else if ( getItemViewType( position ) == 5 ) {
					Button button =  (Button) view.findViewById(R.id.button);
					// The button shows externalLinkText when set, else the default website label;
					// a tap opens the stored link with ACTION_VIEW.
					if ( article.externalLinkText.length() > 0 )
						button.setText( article.externalLinkText );
					else
						button.setText( R.string.go_to_website );
					
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent i = new Intent( Intent.ACTION_VIEW );
							i.setData( Uri.parse( articleLayout.get(position).value ));
							startActivity(i);
						}
					});
					
				}
				else  {
					Button button =  (Button) view.findViewById(R.id.button);	
					final String phone = article.phone;
					button.setText( phone );
					
					// ACTION_DIAL opens the dialer with the number filled in; it does not place
					// the call.
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String uri = "tel:"+phone;
							Intent intent = new Intent(Intent.ACTION_DIAL);
							intent.setData( Uri.parse( uri ));
							MainActivity.getInstance().startActivity( intent );
						}
					});
				}
				
				return view;
			 }
	}
	
	/**
	 * Draws nothing; it exists only to take touches on the article's small map.
	 */
	public class MapOverlay extends org.osmdroid.views.overlay.Overlay { 

		public MapOverlay(Context ctx) {
			super(ctx);
		}

		protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
		}

		/**
		 * The name is recorded on every touch event, but the full map screen opens only on
		 * ACTION_UP; returning true reports each event as handled.
		 */
		public boolean onTouchEvent(MotionEvent e, MapView mapView) {
			MainActivity.getInstance().SetLastArticleName( articleName );
		if (e.getAction() == MotionEvent.ACTION_UP) {
				MainActivity.getInstance().OpenMapScreen( article, MainActivity.TAG_BACK_TO_ARTICLEFRAGMENT );
		}
			return true; 
		}
	}
}
