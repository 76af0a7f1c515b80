/*
 * Hosts every screen of the app in one fragment container and routes background results to
 * whichever screen is showing. Each Open* method clears every fragment link, creates the new
 * fragment, stores it in its link field and replaces the container, tagging it with the screen
 * that Back should return to. onBackPressed reads that tag and reopens the target, using names
 * saved in SharedPreferences by the Set* helpers. Download tasks and database queries report
 * through mainHandler, whose handleMessage casts each message's obj and calls the matching
 * UpdateOn* method, which forwards the data only to fragment links that are not null. Image
 * downloads are queued in two parallel lists and sent in batches, with one task referenced at a
 * time.
 */
package veltato.bashgid;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import veltato.bashgid.core.AlbumManager;
import veltato.bashgid.core.AlbumManager.AlbumFullData;
import veltato.bashgid.core.AlbumManager.AlbumShortData;
import veltato.bashgid.core.ArticleManager.ArticleFullData;
import veltato.bashgid.core.ArticleManager.ArticleShortData;
import veltato.bashgid.core.ChannelManager.ChannelFullData;
import veltato.bashgid.core.DatabaseDownloadTask;
import veltato.bashgid.core.JournalManager.JournalRecordData;
import veltato.bashgid.core.JournalManager.JournalSemiFullData;
import veltato.bashgid.core.NewsDownloadTask;
import veltato.bashgid.core.VideoManager.VideoRecordData;
import veltato.bashgid.core.db.AlbumDataSource;
import veltato.bashgid.core.db.ArticleDataSource;
import veltato.bashgid.core.db.BashgidSqliteHelper;
import veltato.bashgid.core.db.ChannelDataSource;
import veltato.bashgid.core.db.JournalDataSource;
import veltato.bashgid.core.db.PhotoDataSource;
import veltato.bashgid.core.db.TranslationDataSource;
import veltato.bashgid.core.db.VideoDataSource;
import veltato.networkutils.ContextHolder;
import veltato.networkutils.ImageDownloadTask;
import veltato.networkutils.ImageManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Receives drawer selections through NavigationDrawerCallbacks; onNavigationDrawerItemSelected
 * maps each position to a screen.
 */
public class MainActivity extends ActionBarActivity
		implements NavigationDrawerFragment.NavigationDrawerCallbacks {

	/**
	 * Message codes for mainHandler, in UPDATE/FINISHED pairs. For data loads the handler treats
	 * both codes of a pair the same way; only the news and database FINISHED codes also clear
	 * their task field, so that a new download can start.
	 */
	public static final int NEWS_DOWNLOADER_STATE_UPDATE = 10;
	public static final int NEWS_DOWNLOADER_STATE_FINISHED = 11;
	public static final int DATABASE_DOWNLOADER_STATE_UPDATE = 12;
	public static final int DATABASE_DOWNLOADER_STATE_FINISHED = 13;
	public static final int DATABASE_GET_ALBUM_STATE_UPDATE = 14;
	public static final int DATABASE_GET_ALBUM_STATE_FINISHED = 15;
	public static final int DATABASE_GET_ALBUM_LIST_STATE_UPDATE = 16;
	public static final int DATABASE_GET_ALBUM_LIST_STATE_FINISHED = 17;
	public static final int DATABASE_GET_ARTICLE_STATE_UPDATE = 18;
	public static final int DATABASE_GET_ARTICLE_STATE_FINISHED = 19;
	public static final int DATABASE_GET_JOURNAL_STATE_UPDATE = 20;
	public static final int DATABASE_GET_JOURNAL_STATE_FINISHED = 21;
	public static final int DATABASE_GET_CHANNEL_STATE_UPDATE = 22;
	public static final int DATABASE_GET_CHANNEL_STATE_FINISHED = 23;
	public static final int DATABASE_GET_VIDEO_STATE_UPDATE = 24;
	public static final int DATABASE_GET_VIDEO_STATE_FINISHED = 25;
	public static final int DATABASE_GET_JOURNAL_LIST_STATE_UPDATE = 26;
	public static final int DATABASE_GET_JOURNAL_LIST_STATE_FINISHED = 27;
	public static final int DATABASE_SEARCH_ARTICLE_STATE_UPDATE = 28;
	public static final int DATABASE_SEARCH_ARTICLE_STATE_FINISHED = 29;
	public static final int DATABASE_GET_GEO_JOURNAL_LIST_STATE_UPDATE = 30;
	public static final int DATABASE_GET_GEO_JOURNAL_LIST_STATE_FINISHED = 31;
	
	/**
	 * Tags given to the fragment placed in the container. A tag names the screen that
	 * onBackPressed opens next, not the screen it is attached to: OpenPhotoAlbumScreen tags its
	 * fragment TAG_BACK_TO_ALBUMLISTFRAGMENT, so Back from an album shows the album list.
	 */
	public static final String TAG_BACK_TO_MAINFRAGMENT = "TAG_BACK_TO_MAINFRAGMENT";
	public static final String TAG_BACK_TO_ALBUMFRAGMENT = "TAG_BACK_TO_ALBUMFRAGMENT";
	public static final String TAG_BACK_TO_ARTICLEFRAGMENT = "TAG_BACK_TO_ARTICLEFRAGMENT";
	public static final String TAG_BACK_TO_JOURNALFRAGMENT = "TAG_BACK_TO_JOURNALFRAGMENT";
	public static final String TAG_BACK_TO_CHANNELFRAGMENT = "TAG_BACK_TO_CHANNELFRAGMENT";
	public static final String TAG_BACK_TO_NEWSLISTFRAGMENT = "TAG_BACK_TO_NEWSLISTFRAGMENT";
	public static final String TAG_BACK_TO_ALBUMLISTFRAGMENT = "TAG_BACK_TO_ALBUMLISTFRAGMENT";
	public static final String TAG_BACK_TO_SEARCHFRAGMENT = "TAG_BACK_TO_SEARCHFRAGMENT";
	public static final String TAG_BACK_TO_MAPFRAGMENT = "TAG_BACK_TO_MAPFRAGMENT";
	public static final String TAG_BACK_TO_CATALOGFRAGMENT = "TAG_BACK_TO_CATALOGFRAGMENT";
	
	
	/**
	 * The last MainActivity to run onCreate; null until then. getInstance() is how other classes
	 * reach the data sources and mainHandler, so they need onCreate to have run first.
	 */
	static MainActivity instance = null;
	/**
	 * Bound to the main looper, so handleMessage runs on the UI thread whichever thread sends the
	 * message. It is null until the end of onCreate.
	 */
	public Handler mainHandler;
	
	public static MainActivity getInstance(){
        return instance;
    }
	
	/**
	 * Links to the screen now in the container, used by the UpdateOn* methods to choose who
	 * receives data; null means that screen is not shown. Each Open* method clears all of them
	 * before setting its own, so after any Open* call at most one is set.
	 */
	MainPageFragment mainPageFragment = null;
	NewsListFragment newsListFragment = null;
	
	AlbumListFragment albumListFragment = null;
	PhotoAlbumFragment photoAlbumFragment = null;
	PhotoFragment photoFragment = null;
	
	ArticleFragment articleFragment = null;
	JournalFragment journalFragment = null;
	VideoListFragment videoListFragment = null;
	VideoRecordFragment videoRecordFragment = null;
	OsmMapHolderFragment mapHolderFragment = null;
	SearchFragment searchFragment = null;
	CatalogFragment catalogFragment = null;
	
	/**
	 * Found by id in SetupDrawer. Every Open* method calls EnableDrawer on it without a null
	 * check, so the layout must contain R.id.navigation_drawer.
	 */
	private NavigationDrawerFragment mNavigationDrawerFragment = null;

	/**
	 * One SQLite helper shared by all seven data sources built in onCreate. They are public so
	 * that other classes can query through getInstance().
	 */
	public BashgidSqliteHelper dbHelper = null;
	public  PhotoDataSource photoDataSource = null;
	public  AlbumDataSource 	albumDataSource = null;
	public  ArticleDataSource articleDataSource = null;
	public  VideoDataSource videoDataSource = null;
	public  ChannelDataSource channelDataSource = null;
	public  JournalDataSource journalDataSource = null;
	public  TranslationDataSource translationDataSource = null;
	
	/**
	 * Each field is non-null while a task of that kind is referenced. The start methods refuse a
	 * second task while it is set, and the handler's FINISHED cases or the Cancel methods reset it
	 * to null.
	 */
	private NewsDownloadTask newsDownloadTask = null;
	private DatabaseDownloadTask databaseDownloadTask = null;
	private ImageDownloadTask imageDownloadTask = null;
	
	/**
	 * Parallel queues of image URLs and hashes waiting for the next batch: index i of one matches
	 * index i of the other. Both are guarded by the lock on queuedImgUrlArr alone, so code
	 * touching either list must hold that lock.
	 */
	private ArrayList<String> queuedImgUrlArr = new ArrayList<String> ();
	private ArrayList<String> queuedImgHashArr = new ArrayList<String> ();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Registers the no-picture drawable under the key "R.drawable.no_picture", both as a
		// resource id and as a bitmap, then names that key as ImageManager's empty picture. The
		// cast requires the drawable to be a BitmapDrawable, or it throws ClassCastException.
		ImageManager.getInstance().PredefinedImageId.put("R.drawable.no_picture", R.drawable.no_picture);
		ImageManager.getInstance().PredefinedImageIdBitmap.put("R.drawable.no_picture", 
				((BitmapDrawable)getResources().getDrawable(R.drawable.no_picture)).getBitmap());
		ImageManager.PreferredEmptyPicture = "R.drawable.no_picture";
		
		setContentView(R.layout.activity_main);
		
        
        // Must come after setContentView, because SetupDrawer looks up the drawer fragment and the
        // DrawerLayout in that layout.
        SetupDrawer();
        
        ImageManager.getInstance().alwaysUpdateImagesWithoutHash = false;
        
        
        // Starts on the welcome screen. It has no tag, so Back from it falls through to
        // super.onBackPressed, and no link field points to it, so no UpdateOn* call reaches it.
        getSupportFragmentManager().beginTransaction()
        .add(R.id.fragment_container, new WelcomeFragment(), null).commit();
		
		
		// Set before ContextHolder.setContext, which receives instance rather than this; swapping
		// the two lines would pass null on first creation.
		instance = this;
		
		ContextHolder.setContext(instance);
		
		dbHelper = new BashgidSqliteHelper(this);
		
		photoDataSource = new PhotoDataSource(this, dbHelper);

		albumDataSource = new AlbumDataSource(this, dbHelper);

		articleDataSource = new ArticleDataSource(this, dbHelper);
		
		videoDataSource = new VideoDataSource(this, dbHelper);

		channelDataSource = new ChannelDataSource(this, dbHelper);
		
		journalDataSource = new JournalDataSource(this, dbHelper);

		translationDataSource = new TranslationDataSource(this, dbHelper);

        mainHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inputMessage) {
            	// ImageDownloadTask's codes 0 and 1 come to this same handler (see
            	// DownloadRestImageArr), so the codes above start at 10 and must stay clear of
            	// them. Every sender must put the type cast below into obj, or the cast throws
            	// ClassCastException on the main thread.
            	switch (inputMessage.what) {
            	case ImageDownloadTask.IMAGE_DOWNLOADER_STATE_UPDATE:
    			{
            		UpdateOnImageDownloaded();
            		break;
            	}
    			
    			// start the queued rest
    			case ImageDownloadTask.IMAGE_DOWNLOADER_STATE_FINISHED:
    			{
	    			UpdateOnImageDownloaded();
    				// Cleared before DownloadRestImageArr, so if the queue is empty now, the field
    				// stays null and the next DownloadImageArr call can start a task itself.
    				imageDownloadTask = null;
	    			
					DownloadRestImageArr();
	                break;
    			}
            	
    			case NEWS_DOWNLOADER_STATE_UPDATE:
    			{
    	    		// obj must be a non-null Integer. UpdateOnNewsDownloaded passes it to
    	    		// SetNewsDownloadProgress(int), and unboxing a null throws
    	    		// NullPointerException.
    	    		Integer percent = (Integer)inputMessage.obj;
    	    		UpdateOnNewsDownloaded(percent);
                    break;
    			}
    			case NEWS_DOWNLOADER_STATE_FINISHED:
    			{
    	    		Integer percent = (Integer)inputMessage.obj;
    	    		UpdateOnNewsDownloaded(percent);
    	    		
    	    		// Only this message or CancelDownloadNewsTask frees the slot; until then
    	    		// StartDownloadNewsTask does nothing.
    	    		newsDownloadTask = null;
    	    		
    	    		break;
    			}
    			
    			case DATABASE_DOWNLOADER_STATE_UPDATE:
    			{
    	    		Integer percent = (Integer)inputMessage.obj;
    	    		UpdateOnDatabaseDownloaded(percent);
                    break;
    			}
    			case DATABASE_DOWNLOADER_STATE_FINISHED:
    			{
    	    		Integer percent = (Integer)inputMessage.obj;
    	    		UpdateOnDatabaseDownloaded(percent);

    	    		// Frees the slot so that DownloadDatabase can start a new task.
    	    		databaseDownloadTask = null;
    	    		
    	    		break;
    			}
    			// Both codes lead to the same routine, so partial results sent as UPDATE and the
    			// last one sent as FINISHED are handled the same way.
    			case DATABASE_GET_ALBUM_STATE_UPDATE:
    			case DATABASE_GET_ALBUM_STATE_FINISHED:
    			{
    	    		AlbumManager.AlbumFullData album = (AlbumManager.AlbumFullData)inputMessage.obj;
    	    		UpdateOnAlbumLoaded(album);

    	    		break;
    			}
    			case DATABASE_GET_ALBUM_LIST_STATE_UPDATE:
    			case DATABASE_GET_ALBUM_LIST_STATE_FINISHED:
    			{
    				// The cast is unchecked because of erasure: a list of another element type
    				// passes here and fails only later, where an element is read as
    				// AlbumShortData.
    				@SuppressWarnings("unchecked")
					ArrayList<AlbumShortData> albumList = (ArrayList<AlbumShortData>)inputMessage.obj;
    				UpdateOnAlbumListLoaded(albumList);
    				
    	    		break;
    			}
    			case DATABASE_GET_ARTICLE_STATE_UPDATE:
    			case DATABASE_GET_ARTICLE_STATE_FINISHED:
    			{
    	    		ArticleFullData article = (ArticleFullData)inputMessage.obj;

    	    		UpdateOnArticleLoaded(article);
    	    		
    	    		break;
    			}
    			case DATABASE_GET_JOURNAL_STATE_UPDATE:
    			case DATABASE_GET_JOURNAL_STATE_FINISHED:
    			{
    				JournalSemiFullData journal = (JournalSemiFullData)inputMessage.obj;
   		
    				UpdateOnJournalLoaded(journal);
    				
    	    		break;
    			}
    			case DATABASE_GET_CHANNEL_STATE_UPDATE:
    			case DATABASE_GET_CHANNEL_STATE_FINISHED:
    			{
    				ChannelFullData channelFullData = (ChannelFullData)inputMessage.obj;
    				
    				UpdateOnChannelLoaded(channelFullData);
    				
    	    		break;
    			}
    			case DATABASE_GET_VIDEO_STATE_UPDATE:
    			case DATABASE_GET_VIDEO_STATE_FINISHED:
    			{
    				VideoRecordData videoRecordData = (VideoRecordData)inputMessage.obj;
    				
    				UpdateOnVideoLoaded(videoRecordData);
    				
    	    		break;
    			}
    			case DATABASE_GET_JOURNAL_LIST_STATE_UPDATE:
    			case DATABASE_GET_JOURNAL_LIST_STATE_FINISHED:
    			{
    				@SuppressWarnings("unchecked")
					ArrayList<JournalSemiFullData> journalList = (ArrayList<JournalSemiFullData>)inputMessage.obj;
   				
    				UpdateOnJournalListLoaded(journalList);
    				
    	    		break;
    			}
    			case DATABASE_SEARCH_ARTICLE_STATE_UPDATE:
    			case DATABASE_SEARCH_ARTICLE_STATE_FINISHED:
    			{
    				@SuppressWarnings("unchecked")
					ArrayList<ArticleShortData> articleArr = (ArrayList<ArticleShortData>)inputMessage.obj;
   				
    				UpdateOnArticleSearchPerformed(articleArr);
    				
    				break;
    			}	
    			
    			case DATABASE_GET_GEO_JOURNAL_LIST_STATE_UPDATE:
    			case DATABASE_GET_GEO_JOURNAL_LIST_STATE_FINISHED:
    			{
    				@SuppressWarnings("unchecked")
					ArrayList<JournalRecordData> journalList = (ArrayList<JournalRecordData>)inputMessage.obj;
   				
    				UpdateOnGeoJournalListLoaded(journalList);
    				
    				break;
    			}	
            	
    			// Codes without a case, including any new constant added above without a matching
    			// case, go to Handler's default handleMessage, which does nothing with them.
    			default:
    			super.handleMessage(inputMessage);
    			break;
            	} 
            	
            }
        };
        
	}
	
	/**
	 * Appends each URL and its hash to the queues under the lock. imageHashArr must be at least as
	 * long as imageUrlArr, or the loop throws ArrayIndexOutOfBoundsException after adding some of
	 * the entries. A null hash is stored as an empty string. Example: while a task runs, two calls
	 * add 2 and then 3 URLs; nothing starts until that task's FINISHED message, after which
	 * DownloadRestImageArr sends all 5 in one task.
	 */
	public void DownloadImageArr(String[] imageUrlArr, String[] imageHashArr)
	{
		synchronized(queuedImgUrlArr)
		{
			for (int i = 0; i < imageUrlArr.length; i++)
			{
				queuedImgUrlArr.add(imageUrlArr[i]);
				if (imageHashArr[i] == null)
				{
					queuedImgHashArr.add("");
				}
				else
				{
					queuedImgHashArr.add(imageHashArr[i]);
				}
			}
		}
		
		// Starts a batch only when no task is running. Otherwise the URLs wait in the queue until
		// the running task's finish message hands them on as the next batch.
		if (imageDownloadTask == null)
		{
			DownloadRestImageArr();
		}
	}
	
	/**
	 * Drains both queues into one task: it copies them to arrays, clears them, and hands the
	 * arrays over under the keys imageUrlArr and imageHashArr. Because the copy is taken before
	 * the clear, URLs added while this batch runs wait for the next batch. With an empty queue
	 * nothing starts and imageDownloadTask is left as it was. The task reports to mainHandler,
	 * whose FINISHED case calls this method again.
	 */
	public void DownloadRestImageArr()
	{
		synchronized(queuedImgUrlArr)
		{
			if (queuedImgUrlArr.size() > 0)
			{
				imageDownloadTask = new ImageDownloadTask();
				imageDownloadTask.mHandler = mainHandler;
				Bundle innerQuery = new Bundle();
				String[] imageUrlArr = queuedImgUrlArr.toArray(new String[queuedImgUrlArr.size()]);
				String[] imageHashArr = queuedImgHashArr.toArray(new String[queuedImgHashArr.size()]);
				innerQuery.putStringArray("imageUrlArr", imageUrlArr);
				innerQuery.putStringArray("imageHashArr", imageHashArr);
				queuedImgUrlArr.clear();
				queuedImgHashArr.clear();
				
				// THREAD_POOL_EXECUTOR lets this run beside the news and database tasks instead of
				// queuing behind them on AsyncTask's serial default executor.
				imageDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, innerQuery);
			}
		}
	}
	
	/**
	 * Single-image form of DownloadImageArr; a null hash is queued as an empty string there.
	 */
	public void DownloadImage(String imageUrl, String imageHash)
	{
		DownloadImageArr(new String[] {imageUrl}, new String[] {imageHash});
	}
	
	/**
	 * Asks the task to stop without interrupting its thread, drops the reference at once so that
	 * DownloadDatabase can start a fresh task, then resets the stored and shown progress to 0. It
	 * does the reset even when no task was running.
	 */
	public void CancelDownloadDatabaseTask()
	{
		if (databaseDownloadTask != null)
		{
			databaseDownloadTask.cancel(false); //do not interrupt
			databaseDownloadTask = null;
		}

		UpdateOnDatabaseDownloaded(0);
	}
	
	/**
	 * Starts the database download unless one is already referenced. The field is cleared by the
	 * FINISHED message or by CancelDownloadDatabaseTask. The task receives an empty Bundle array
	 * as its parameters.
	 */
	public void DownloadDatabase()
	{
		if (databaseDownloadTask == null)
		{
			databaseDownloadTask = new DatabaseDownloadTask();

			databaseDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Bundle[0]);
			
		}
	}

	/**
	 * Called first by every Open* method, so UpdateOn* routing stops reaching the fragment being
	 * replaced. It also hides the soft keyboard using the decor view's window token, so a keyboard
	 * opened on the old screen, such as search, does not stay over the new one.
	 */
	public void ClearAllFragmentLinks(){
		mainPageFragment = null;
		newsListFragment = null;
		
		albumListFragment = null;
		photoAlbumFragment = null;
		photoFragment = null;
		
		articleFragment = null;
		journalFragment = null;
		videoListFragment = null;
		videoRecordFragment = null;
		mapHolderFragment = null;
		searchFragment = null;
		catalogFragment = null;
		
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        
	}
	
	/**
	 * Runs the journal query on the calling thread for whichever of the main or catalog screen is
	 * shown: GetJournalListMain for the main screen, GetAllJournalListExceptHidden for the
	 * catalog, each called with 3. It then posts the result as
	 * DATABASE_GET_JOURNAL_LIST_STATE_FINISHED, so UpdateOnJournalListLoaded delivers it on the UI
	 * thread. With neither screen shown, no query runs.
	 */
	public void UpdateDatabaseRelatedThingsAndSendMessage()
	{
		if (mainPageFragment != null)
		{
			ArrayList<JournalSemiFullData> journalList =  
					getInstance().journalDataSource.GetJournalListMain(3);
			Message completeMessage = mainHandler.obtainMessage(MainActivity.DATABASE_GET_JOURNAL_LIST_STATE_FINISHED, journalList);
			completeMessage.sendToTarget();
		}	

		if (catalogFragment != null)
		{
			ArrayList<JournalSemiFullData> journalList =  
					getInstance().journalDataSource.GetAllJournalListExceptHidden(3);
			Message completeMessage = mainHandler.obtainMessage(MainActivity.DATABASE_GET_JOURNAL_LIST_STATE_FINISHED, journalList);
			completeMessage.sendToTarget();
		}
	}
	
	/**
	 * Same steps as CancelDownloadDatabaseTask for the news task: a cancel request without
	 * interrupt, the reference cleared, and progress reset to 0 even if nothing was running.
	 */
	public void CancelDownloadNewsTask()
	{
		if (newsDownloadTask != null)
		{
			newsDownloadTask.cancel(false); //do not interrupt
			newsDownloadTask = null;
		}

		UpdateOnNewsDownloaded(0);
	}
	
	/**
	 * Starts the news download unless one is already referenced; the FINISHED message or
	 * CancelDownloadNewsTask clears the field again.
	 */
	public void StartDownloadNewsTask()
	{
		if (newsDownloadTask == null)
		{
			newsDownloadTask = new NewsDownloadTask();
		
			newsDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Bundle[0]);
			
			
		}
}
	
	/**
	 * Called on every image progress and finish message. It asks each shown screen to redraw so
	 * that newly downloaded images appear; the video record screen is refreshed with RefreshView
	 * instead of RefreshAdapter.
	 */
	public void UpdateOnImageDownloaded()
	{
		if (mainPageFragment != null)
		{
			mainPageFragment.RefreshAdapter();
		}	
		if (albumListFragment != null)
		{
			albumListFragment.RefreshAdapter();
		}	
		if (photoAlbumFragment != null)
		{
			photoAlbumFragment.RefreshAdapter();
		}	
		if (photoFragment != null)
		{
			photoFragment.RefreshAdapter();
		}
		if (articleFragment != null)
		{
			articleFragment.RefreshAdapter();
		}
		if (journalFragment != null)
		{
			journalFragment.RefreshAdapter();
		}
		if (catalogFragment != null)
		{
			catalogFragment.RefreshAdapter();
		}
		if (searchFragment != null)
		{
			searchFragment.RefreshAdapter();
		}
		if (videoListFragment != null)
		{
			videoListFragment.RefreshAdapter();
		}
		if (videoRecordFragment != null)
		{
			videoRecordFragment.RefreshView();
		}
	}
	
	/**
	 * Saves percent to preferences first, so a screen created later can read it through
	 * GetNewsDownloadProgress, and then informs the main and news list screens.
	 */
	public void UpdateOnNewsDownloaded(Integer percent)
	{
		SetNewsDownloadProgress(percent);

		if (mainPageFragment != null)
    	{
    		mainPageFragment.OnNewsDownloadProgress(percent);
    	}	
    	if (newsListFragment != null)
    	{
    		newsListFragment.OnNewsDownloadProgress(percent);
    	}
	}
	
	/**
	 * Same pattern for the database download: the percent is saved, then forwarded to the five
	 * screens that show database progress.
	 */
	public void UpdateOnDatabaseDownloaded(Integer percent)
	{
		SetDatabaseDownloadProgress(percent);
		
		if (mainPageFragment != null)
    	{
    		mainPageFragment.OnDatabaseDonwloadProgress(percent);
    	}	
		if (catalogFragment != null)
    	{
			catalogFragment.OnDatabaseDonwloadProgress(percent);
    	}	
		if (albumListFragment != null)
    	{
			albumListFragment.OnDatabaseDonwloadProgress(percent);
    	}
		if (photoAlbumFragment != null)
    	{
			photoAlbumFragment.OnDatabaseDonwloadProgress(percent);
    	}
		if (videoListFragment != null)
    	{
			videoListFragment.OnDatabaseDonwloadProgress(percent);
    	}
	}
	
	/**
	 * The album goes to both the photo viewer and the album grid; after any Open* call at most one
	 * of them is set.
	 */
	public void UpdateOnAlbumLoaded(AlbumManager.AlbumFullData album)
	{
    	if (photoFragment != null)
    	{
    		photoFragment.SetAlbum(album);
    	}
    	
    	if (photoAlbumFragment != null)
    	{
    		photoAlbumFragment.SetAlbum(album);
    	}
	}
	
	/**
	 * An article goes to the article screen and to the map screen; the map can also be opened for
	 * one article.
	 */
	public void UpdateOnArticleLoaded(ArticleFullData article)
	{
	    if (articleFragment != null)
    	{
	    	articleFragment.SetArticle(article);
    	}
	    if (mapHolderFragment != null)
    	{
	    	mapHolderFragment.SetArticle(article);
    	}
	}
	
	public void UpdateOnAlbumListLoaded(ArrayList<AlbumShortData> albumList)
	{
	    if (albumListFragment != null)
    	{
			albumListFragment.SetAlbumList(albumList);
    	}
	}
	
	/**
	 * A single journal goes to each of the four screens that can display one.
	 */
	public void UpdateOnJournalLoaded(JournalSemiFullData journal)
	{
		if (journalFragment != null)
    	{
			journalFragment.SetJournal(journal);
    	}
		if (newsListFragment != null)
    	{
			newsListFragment.SetJournal(journal);
    	}
		if (mainPageFragment != null)
    	{
			mainPageFragment.SetJournal(journal);
    	}
		if (mapHolderFragment != null)
    	{
			mapHolderFragment.SetJournal(journal);
    	}
		
	}
	
	public void UpdateOnChannelLoaded(ChannelFullData channel)
	{
		if (videoListFragment != null)
    	{
			videoListFragment.SetChannel(channel);
    	}
	}
	
	public void UpdateOnVideoLoaded(VideoRecordData video)
	{
		if (videoRecordFragment != null)
    	{
			videoRecordFragment.SetVideo(video);
    	}
	}
	
	/**
	 * Both the catalog and the main screen accept the same list, so the sender must pick the query
	 * that matches the shown screen, as UpdateDatabaseRelatedThingsAndSendMessage does.
	 */
	public void UpdateOnJournalListLoaded(ArrayList<JournalSemiFullData> journalList)
	{
		if (catalogFragment != null)
    	{
			catalogFragment.SetJournalList(journalList);
    	}
		
		if (mainPageFragment != null)
    	{
			mainPageFragment.SetJournalList(journalList);
    	}
	}
	
	/**
	 * Geo journal records are used only by the map screen.
	 */
	public void UpdateOnGeoJournalListLoaded(ArrayList<JournalRecordData> journalList)
	{
		if (mapHolderFragment != null)
    	{
			mapHolderFragment.SetGeoJournals(journalList);
    	}
	}
	
	/**
	 * Search results reach the screen only while the search screen is shown; results arriving
	 * after navigation are dropped.
	 */
	public void UpdateOnArticleSearchPerformed(ArrayList<ArticleShortData> articleArr)
	{
		if (searchFragment != null)
    	{
			searchFragment.SetSearchResult(articleArr);
    	}
	}
	
	/**
	 * Picks the search scope from the shown screen. From search it opens a fresh unscoped search.
	 * From a journal it limits the search to that journal, passing its title, or an empty title if
	 * the journal has not loaded yet. From the news list it passes the name "news" with the
	 * localized news header. From any other screen it opens an unscoped search.
	 */
	public void OnSearchPressed()
	{
		if (searchFragment != null)
		{
			OpenSearchScreen();
		}
		else if (journalFragment != null)
		{
			if (journalFragment.journal == null)
			{
				OpenSearchScreen(journalFragment.journalName, "");
			}
			else
			{
				OpenSearchScreen(journalFragment.journalName, journalFragment.journal.title);
			}
		}
		else if (newsListFragment != null)
		{
			String newsTitle = getResources().getString(R.string.news_header);
			OpenSearchScreen("news", newsTitle);
		}
		else
			OpenSearchScreen();
	}
	
	
	/**
	 * Switches resources to US English in place. It sets the JVM default locale and pushes a new
	 * Configuration to the base context's resources, then reloads the title, re-runs the drawer
	 * setup and reopens the main screen, so the visible text is read again in the new language.
	 */
	public void OnSelectEnglish(View v) {
		Locale locale = Locale.US;
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(config,
				getBaseContext().getResources().getDisplayMetrics());
		
		getSupportActionBar().setTitle(R.string.app_name);
		
		SetupDrawer();

		OpenMainScreen();
	}


	/**
	 * Same steps as OnSelectEnglish, using the Russian locale.
	 */
	public void OnSelectRussian(View v) {
		Locale locale = new Locale("ru");
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(config,
				getBaseContext().getResources().getDisplayMetrics());
		
		getSupportActionBar().setTitle(R.string.app_name);
		SetupDrawer();
		OpenMainScreen();
	}
	
	/**
	 * Same steps as OnSelectEnglish, using Locale.CHINA.
	 */
	public void OnSelectChinese(View v) {
		Locale locale = Locale.CHINA;
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(config,
				getBaseContext().getResources().getDisplayMetrics());
		
		getSupportActionBar().setTitle(R.string.app_name);
		SetupDrawer();
		OpenMainScreen();
	}

	/**
	 * The main screen is added with no tag, so Back from it falls through to super.onBackPressed.
	 */
	public void OpenMainScreen()
	{
		ClearAllFragmentLinks();

		mainPageFragment = new MainPageFragment();
		getSupportFragmentManager().beginTransaction()
			.replace(R.id.fragment_container, mainPageFragment).commit();
		
		mNavigationDrawerFragment.EnableDrawer();
		
	}
	
	/**
	 * Tagged TAG_BACK_TO_MAINFRAGMENT, so Back returns to the main screen; the catalog, search,
	 * album list and video list screens use the same tag.
	 */
	public void OpenNewsScreen()
	{
		ClearAllFragmentLinks();
		
		newsListFragment = new NewsListFragment();
		getSupportFragmentManager().beginTransaction()
			.replace(R.id.fragment_container, newsListFragment, TAG_BACK_TO_MAINFRAGMENT).commit();
		
		mNavigationDrawerFragment.EnableDrawer();
	}
	
	public void OpenCatalogScreen()
	{
		ClearAllFragmentLinks();
		
		catalogFragment = new CatalogFragment();
		getSupportFragmentManager().beginTransaction()
			.replace(R.id.fragment_container, catalogFragment, TAG_BACK_TO_MAINFRAGMENT).commit();
		
		mNavigationDrawerFragment.EnableDrawer();
	}
	
	/**
	 * The caller chooses the tag: the drawer and onBackPressed both pass TAG_BACK_TO_MAINFRAGMENT.
	 */
	public void OpenJournalScreen(String journalName, String tag)
	{
		ClearAllFragmentLinks();
		
		journalFragment = new JournalFragment(journalName);
		getSupportFragmentManager().beginTransaction()
			.replace(R.id.fragment_container, journalFragment, tag).commit();

		mNavigationDrawerFragment.EnableDrawer();
	}
	
	/**
	 * The settings fragment gets no link field and no tag, so no UpdateOn* routing reaches it, and
	 * Back falls through to super.onBackPressed.
	 */
	public void OpenSettingsScreen()
	{
		ClearAllFragmentLinks();

		getSupportFragmentManager().beginTransaction()
			.replace(R.id.fragment_container, new SettingsFragment()).commit();
		
		mNavigationDrawerFragment.EnableDrawer();
	}
	
	/**
	 * The search overloads differ only in the SearchFragment constructor they call: none, a query,
	 * a query with a journal scope, or a journal scope alone.
	 */
	public void OpenSearchScreen()
	{
		ClearAllFragmentLinks();

		searchFragment = new SearchFragment();

		getSupportFragmentManager().beginTransaction()
			.replace(R.id.fragment_container, searchFragment, TAG_BACK_TO_MAINFRAGMENT).commit();
			
		mNavigationDrawerFragment.EnableDrawer();
	}
	
	public void OpenSearchScreen(String query)
	{
		ClearAllFragmentLinks();

		searchFragment = new SearchFragment(query);

		getSupportFragmentManager().beginTransaction()
			.replace(R.id.fragment_container, searchFragment, TAG_BACK_TO_MAINFRAGMENT).commit();
			
		mNavigationDrawerFragment.EnableDrawer();
	}
	
	/**
	 * onBackPressed uses this form to rebuild the search screen from the saved query, journal name
	 * and journal title.
	 */
	public void OpenSearchScreen(String query, String journalName, String journalTitle)
	{
		ClearAllFragmentLinks();

		searchFragment = new SearchFragment(query, journalName, journalTitle);

		getSupportFragmentManager().beginTransaction()
			.replace(R.id.fragment_container, searchFragment, TAG_BACK_TO_MAINFRAGMENT).commit();
			
		mNavigationDrawerFragment.EnableDrawer();
	}
	public void OpenSearchScreen(String journalName, String journalTitle)
	{
		ClearAllFragmentLinks();

		searchFragment = new SearchFragment(journalName, journalTitle);

		getSupportFragmentManager().beginTransaction()
			.replace(R.id.fragment_container, searchFragment, TAG_BACK_TO_MAINFRAGMENT).commit();
			
		mNavigationDrawerFragment.EnableDrawer();
	}
	
	/**
	 * Opens the map with a filter name (the drawer passes "map"); the tag decides where Back goes.
	 * SaveLastMapFilterName is not called here, so onBackPressed reopens whatever filter was last
	 * saved.
	 */
	public void OpenMapScreen(String filter, String tag)
	{
		ClearAllFragmentLinks();

		mapHolderFragment = new OsmMapHolderFragment(0, filter);
		
		getSupportFragmentManager().beginTransaction()
		.replace(R.id.fragment_container, mapHolderFragment, tag).commit();

		mNavigationDrawerFragment.EnableDrawer();	
	}
	
	/**
	 * Opens the map for a single article instead of for a filter.
	 */
	public void OpenMapScreen(ArticleFullData articleFullData, String tag)
	{
		ClearAllFragmentLinks();

		mapHolderFragment = new OsmMapHolderFragment(articleFullData);
		
		getSupportFragmentManager().beginTransaction()
		.replace(R.id.fragment_container, mapHolderFragment, tag).commit();

		mNavigationDrawerFragment.EnableDrawer();
	}
	
	public void OpenPhotoAlbumListScreen()
	{
		ClearAllFragmentLinks();

		albumListFragment = new AlbumListFragment();
		
		getSupportFragmentManager().beginTransaction()
		.replace(R.id.fragment_container, albumListFragment, TAG_BACK_TO_MAINFRAGMENT).commit();

		mNavigationDrawerFragment.EnableDrawer();
	}
	
	/**
	 * Tagged TAG_BACK_TO_ALBUMLISTFRAGMENT, so Back from an album always returns to the album
	 * list.
	 */
	public void OpenPhotoAlbumScreen(String albumName)
	{
		ClearAllFragmentLinks();

		photoAlbumFragment = new PhotoAlbumFragment(albumName);
		
		getSupportFragmentManager().beginTransaction()
		  	.replace(R.id.fragment_container, photoAlbumFragment, TAG_BACK_TO_ALBUMLISTFRAGMENT).commit();
		  	
		mNavigationDrawerFragment.EnableDrawer();
	}

	/**
	 * One form passes an album name and the other an album object; both pass the position to
	 * PhotoFragment and let the caller choose the tag.
	 */
	public void OpenPhotoScreen(String albumName, int position, String tag)
	{
		ClearAllFragmentLinks();

		photoFragment = new PhotoFragment(albumName, position);
		
		getSupportFragmentManager().beginTransaction()
		  	.replace(R.id.fragment_container, photoFragment, tag).commit();
		
		mNavigationDrawerFragment.EnableDrawer();
	}
	
	public void OpenPhotoScreen(AlbumFullData album, int position, String tag)
	{
		ClearAllFragmentLinks();

		photoFragment = new PhotoFragment(album, position);
		
		getSupportFragmentManager().beginTransaction()
		  	.replace(R.id.fragment_container, photoFragment, tag).commit();
		
		mNavigationDrawerFragment.EnableDrawer();
	}
	
	public void OpenArticleScreen(String articleName, String tag)
	{
		ClearAllFragmentLinks();

		articleFragment = new ArticleFragment(articleName);
		
		getSupportFragmentManager().beginTransaction()
		  	.replace(R.id.fragment_container, articleFragment, tag).commit();
		
		mNavigationDrawerFragment.EnableDrawer();
	}
	
	/**
	 * Tagged TAG_BACK_TO_MAINFRAGMENT; channelName is passed to the fragment, and the drawer uses
	 * "main".
	 */
	public void OpenVideoListScreen(String channelName)
	{
		ClearAllFragmentLinks();
		
		videoListFragment = new VideoListFragment(channelName);
		
		getSupportFragmentManager().beginTransaction()
		  	.replace(R.id.fragment_container, videoListFragment, TAG_BACK_TO_MAINFRAGMENT).commit();

		mNavigationDrawerFragment.EnableDrawer();
	}
	
	/**
	 * Tagged TAG_BACK_TO_CHANNELFRAGMENT, so Back reopens the video list for the channel saved by
	 * SetLastChannelName.
	 */
	public void OpenVideoRecordScreen(VideoRecordData video)
	{
		ClearAllFragmentLinks();

		videoRecordFragment = new VideoRecordFragment(video);
		
		getSupportFragmentManager().beginTransaction()
		  	.replace(R.id.fragment_container, videoRecordFragment, TAG_BACK_TO_CHANNELFRAGMENT).commit();
		
		mNavigationDrawerFragment.EnableDrawer();
	}
	
	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
	}
	
	/**
	 * Looks up the drawer fragment and calls setUp only if it is found; otherwise
	 * mNavigationDrawerFragment stays null. It runs in onCreate and again after each language
	 * switch.
	 */
	public void SetupDrawer()
	{

		mNavigationDrawerFragment = (NavigationDrawerFragment)getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
		if (mNavigationDrawerFragment != null)
		{
			mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
		}
        
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.global, menu);

		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Handles only the search action; any other item goes to the superclass, and the superclass
	 * result is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();
		if (id == R.id.action_search)
		{
			OnSearchPressed();
			handled = true;
		}
		if (!handled)
		{
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}

	/**
	 * Maps drawer positions 1 through 8 to screens; position 0 and any other value open nothing.
	 */
	@Override
	public void onNavigationDrawerItemSelected(int position) {
		if (position == 1)
		{
			OpenMainScreen();
		}
		else if (position == 2)
		{
			OpenNewsScreen();
		}
		else if (position == 3)
		{
			OpenCatalogScreen();
		}
		else if (position == 4)
		{
			OpenMapScreen("map", TAG_BACK_TO_MAINFRAGMENT);
		}
		else if (position == 5)
		{
			OpenVideoListScreen("main");
		}
		else if (position == 6)
		{
			OpenPhotoAlbumListScreen();
		}
		else if (position == 7)
		{
			OpenJournalScreen("investor", TAG_BACK_TO_MAINFRAGMENT);
		}
		
		else if (position == 8)
		{
			OpenSettingsScreen();
		}
	}

	/**
	 * Finds the tagged fragment and opens the screen its tag names, testing tags in the fixed
	 * order shown, so the earliest matching branch wins. Target names come from the Get* helpers
	 * and are empty strings if never saved. Example: from a video record (tagged back to channel),
	 * Back opens that channel's video list, tagged back to main; Back again opens the main screen,
	 * which has no tag, so a third Back reaches super.onBackPressed.
	 */
	@Override
	public void onBackPressed() {
		if (getSupportFragmentManager().findFragmentByTag(TAG_BACK_TO_MAPFRAGMENT) != null)
		{
			OpenMapScreen(this.GetLastMapFilterName(), TAG_BACK_TO_MAINFRAGMENT);
		}
		else if (getSupportFragmentManager().findFragmentByTag(TAG_BACK_TO_NEWSLISTFRAGMENT) != null)
		{
			OpenNewsScreen();
		}
		else if (getSupportFragmentManager().findFragmentByTag(TAG_BACK_TO_SEARCHFRAGMENT) != null)
		{
			OpenSearchScreen(this.GetLastSearchQuery(), this.GetLastJournalName(), this.GetLastJournalTitle());
		}
		else if (getSupportFragmentManager().findFragmentByTag(TAG_BACK_TO_JOURNALFRAGMENT) != null)
		{
			OpenJournalScreen(this.GetLastJournalName(), TAG_BACK_TO_MAINFRAGMENT);
		}
		else if (getSupportFragmentManager().findFragmentByTag(TAG_BACK_TO_ARTICLEFRAGMENT) != null)
		{
			OpenArticleScreen(this.GetLastArticleName(), TAG_BACK_TO_MAINFRAGMENT);
		}
		else if (getSupportFragmentManager().findFragmentByTag(TAG_BACK_TO_ALBUMFRAGMENT) != null)
		{
			OpenPhotoAlbumScreen(this.GetLastAlbumName());
		}
		else if (getSupportFragmentManager().findFragmentByTag(TAG_BACK_TO_ALBUMLISTFRAGMENT) != null)
		{
			OpenPhotoAlbumListScreen();
		}
		else if (getSupportFragmentManager().findFragmentByTag(TAG_BACK_TO_CHANNELFRAGMENT) != null)
		{
			OpenVideoListScreen(this.GetLastChannelName());
		}
		else if (getSupportFragmentManager().findFragmentByTag(TAG_BACK_TO_CATALOGFRAGMENT) != null)
		{
			OpenCatalogScreen();
		}
		else if (getSupportFragmentManager().findFragmentByTag(TAG_BACK_TO_MAINFRAGMENT) != null) {
			OpenMainScreen();
		}
		else
			super.onBackPressed();

		
	}
	
	public final static String PREFS_MAIN = "PREFS_MAIN";
	
	/**
	 * Read by onBackPressed when the album list tag sends Back to an album.
	 */
	public void SetLastAlbumName(String lastAlbumName) {
		SharedPreferences settings = getInstance().getSharedPreferences(PREFS_MAIN, MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putString("lastAlbumName", lastAlbumName);
	    editor.commit();
	}

	public String GetLastAlbumName() {
		return getInstance().getSharedPreferences(PREFS_MAIN, MODE_PRIVATE)
			.getString("lastAlbumName", "");
	}
	
	/**
	 * Read by onBackPressed to rebuild the video list after Back from a video record.
	 */
	public void SetLastChannelName(String lastChannelName) {
		SharedPreferences settings = getInstance().getSharedPreferences(PREFS_MAIN, MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putString("lastChannelName", lastChannelName);
	    editor.commit();
	}

	public String GetLastChannelName() {
		return getInstance().getSharedPreferences(PREFS_MAIN, MODE_PRIVATE)
			.getString("lastChannelName", "");
	}
	
	public void SetLastArticleName(String lastArticleName) {
		SharedPreferences settings = getInstance().getSharedPreferences(PREFS_MAIN, MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putString("lastArticleName", lastArticleName);
	    editor.commit();
	}

	public String GetLastArticleName() {
		return getInstance().getSharedPreferences(PREFS_MAIN, MODE_PRIVATE)
			.getString("lastArticleName", "");
	}
	
	
	/**
	 * The journal name and title are also read when rebuilding a scoped search screen, not only a
	 * journal screen.
	 */
	public void SetLastJournalName(String lastJournalName) {
		SharedPreferences settings = getInstance().getSharedPreferences(PREFS_MAIN, MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putString("lastJournalName", lastJournalName);
	    editor.commit();
	}

	public String GetLastJournalName() {
		return getInstance().getSharedPreferences(PREFS_MAIN, MODE_PRIVATE)
			.getString("lastJournalName", "");
	}
	
	public void SetLastJournalTitle(String lastJournalTitle) {
		SharedPreferences settings = getInstance().getSharedPreferences(PREFS_MAIN, MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putString("lastJournalTitle", lastJournalTitle);
	    editor.commit();
	}

	public String GetLastJournalTitle() {
		return getInstance().getSharedPreferences(PREFS_MAIN, MODE_PRIVATE)
			.getString("lastJournalTitle", "");
	}
	
	/**
	 * Stored under the key "searchQuery", unlike the other text keys, which all start with "last".
	 */
	public void SetLastSearchQuery(String searchQuery) {
		SharedPreferences settings = getInstance().getSharedPreferences(PREFS_MAIN, MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putString("searchQuery", searchQuery);
	    editor.commit();
	}

	public String GetLastSearchQuery() {
		return getInstance().getSharedPreferences(PREFS_MAIN, MODE_PRIVATE)
			.getString("searchQuery", "");
	}
	
	/**
	 * Read by onBackPressed to reopen the map with the same filter.
	 */
	public void SetLastMapFilterName(String lastMapFilterName) {
		SharedPreferences settings = getInstance().getSharedPreferences(PREFS_MAIN, MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putString("lastMapFilterName", lastMapFilterName);
	    editor.commit();
	}

	public String GetLastMapFilterName() {
		return getInstance().getSharedPreferences(PREFS_MAIN, MODE_PRIVATE)
			.getString("lastMapFilterName", "");
	}
	
	/**
	 * Written by UpdateOnNewsDownloaded on every progress message, including the 0 sent after a
	 * cancel.
	 */
	public void SetNewsDownloadProgress(int newsDownloadProgress) {
		SharedPreferences settings = getInstance().getSharedPreferences(PREFS_MAIN, MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putInt("newsDownloadProgress", newsDownloadProgress);
	    editor.commit();
	}
	public int GetNewsDownloadProgress() {
		return getInstance().getSharedPreferences(PREFS_MAIN, MODE_PRIVATE)
			.getInt("newsDownloadProgress", 0);
	}
	
	/**
	 * Written by UpdateOnDatabaseDownloaded on every progress message, including the 0 sent after
	 * a cancel.
	 */
	public void SetDatabaseDownloadProgress(int databaseDownloadProgress) {
		SharedPreferences settings = getInstance().getSharedPreferences(PREFS_MAIN, MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putInt("databaseDownloadProgress", databaseDownloadProgress);
	    editor.commit();
	}
	public int GetDatabaseDownloadProgress() {
		return getInstance().getSharedPreferences(PREFS_MAIN, MODE_PRIVATE)
			.getInt("databaseDownloadProgress", 0);
	}
	
	/**
	 * Uses a fixed pattern with Locale.US, so digits and layout stay the same after the OnSelect*
	 * methods change the default locale. It is a single static SimpleDateFormat, which is not
	 * synchronized, so only one thread may use it at a time.
	 */
	public static final SimpleDateFormat iso8601Format = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss", Locale.US); 
	
	/**
	 * Formats for display using the activity's current locale: date, time and year, with month and
	 * weekday names abbreviated.
	 */
	public String DateFormattedForLocale(Date date)
	{
		return DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_ALL);
	}

	/**
	 * Only delegates to the superclass; running tasks and the image queue carry on while the
	 * activity is paused.
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
}
