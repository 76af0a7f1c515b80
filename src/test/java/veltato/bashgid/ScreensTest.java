/*
 * Walks through each content screen after the full download, checking what it shows and where its
 * controls lead. Screens are opened through MainActivity's methods, drawer positions or clicks on
 * list rows. Rows are read by asking each fragment's adapter for a fresh view. Started activities
 * are checked with assertIntent, which takes the next intent Robolectric recorded, so each check
 * must come right after the click that starts it. One test builds fragments from data passed to
 * their constructors and checks that none leaves its progress bar showing.
 */
package veltato.bashgid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.osmdroid.views.MapView;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import it.sephiroth.android.library.widget.HListView;

public class ScreensTest extends AppTestBase {

	/**
	 * Row types follow articleLayout in order. For the museum, row 0 is the title, 1 the picture,
	 * 2 the text, 3 the call button, 4 the address with its map, 5 the album strip and 6 the
	 * website link.
	 */
	@Test
	public void articleShowsItsRowsAndItsButtonsLeadOn() {
		startWithContent();
		openMuseumFromTheMainScreen();
		ArticleFragment article = (ArticleFragment) screen();
		assertEquals(List.of(0, 2, 1, 6, 3, 4, 5), rowTypes(article));
		assertEquals("Museum of History", texts(row(article, 0)).get(0));
		assertEquals(4, ((BitmapDrawable) ((ImageView) row(article, 1).findViewById(R.id.imageView)).getDrawable()).getBitmap().getWidth());
		assertEquals("A museum in the old town", texts(row(article, 2)).get(0));
		assertEquals(List.of("Museum halls", "Photos of the halls"), texts(row(article, 5)));

		row(article, 3).findViewById(R.id.button).performClick();
		assertIntent(Intent.ACTION_DIAL, "tel:+73470000001");
		View link = row(article, 6).findViewById(R.id.button);
		assertEquals("Go to website", ((TextView) link).getText().toString());
		link.performClick();
		assertIntent(Intent.ACTION_VIEW, "http://museum.example/");
		// A long press on the address copies it to the clipboard and shows a toast.
		row(article, 4).findViewById(R.id.addressTextView).performLongClick();
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("Lenin Street 1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("The address is copied", ShadowToast.getTextOfLatestToast());

		// The picture opens the album's pager at photo 0. Child 1 of the strip's first child opens
		// it at photo 1.
		row(article, 1).findViewById(R.id.imageView).performClick();
		waitFor(() -> true);
		assertPhoto("alb", 0, "Red hall");
		activity.onBackPressed();
		waitFor(() -> true);
		article = (ArticleFragment) screen();
		HListView strip = (HListView) row(article, 5).findViewById(R.id.hListView);
		((ViewGroup) strip.getChildAt(0)).getChildAt(1).performClick();
		waitFor(() -> true);
		assertPhoto("alb", 1, "Green hall");
		activity.onBackPressed();
		waitFor(() -> true);

		// An ACTION_UP on the article's map opens the map screen with this article's single
		// marker. The article's title follows the geo journal names in the spinner and is
		// selected, at position 2.
		MapView map = (MapView) row((ArticleFragment) screen(), 4).findViewById(R.id.mapview);
		long now = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
		waitFor(() -> true);
		OsmMapHolderFragment mapScreen = (OsmMapHolderFragment) screen();
		assertEquals(1, mapScreen.itemizedOverlay.size());
		assertEquals(List.of("Places on the map", "Food", "Museum of History"), mapScreen.availableGeoJournalNames);
		assertEquals(2, mapScreen.spinner.getSelectedItemPosition());
	}

	/**
	 * At xhdpi, pixel sizes differ from the dimension values, so comparing getTextSize with
	 * getDimension, both in pixels, checks the unit as well. The park gets only title, text and
	 * address rows, with the address view hidden. The cafe's link, row 4, is labelled with its own
	 * text, not "Go to website".
	 */
	@Test
	@Config(qualifiers = "xhdpi")
	public void articleLeavesOutRowsWithoutDataAndLabelsTheLinkWithItsText() {
		startWithContent();
		activity.OpenArticleScreen("park", MainActivity.TAG_BACK_TO_MAINFRAGMENT);
		waitFor(() -> true);
		assertEquals(List.of(0, 1, 3), rowTypes((ArticleFragment) screen()));
		Resources resources = activity.getResources();
		assertEquals(resources.getDimension(R.dimen.xlarge_text_size), textSize(row((ArticleFragment) screen(), 0)), 0.01);
		assertEquals(resources.getDimension(R.dimen.article_content_text_size), textSize(row((ArticleFragment) screen(), 1)), 0.01);
		View address = row((ArticleFragment) screen(), 2).findViewById(R.id.addressTextView);
		assertEquals(View.GONE, address.getVisibility());
		activity.OpenArticleScreen("cafe", MainActivity.TAG_BACK_TO_MAINFRAGMENT);
		waitFor(() -> true);
		ArticleFragment cafe = (ArticleFragment) screen();
		assertEquals(List.of(0, 1, 6, 3, 5), rowTypes(cafe));
		assertEquals("Cafe menu", ((TextView) row(cafe, 4).findViewById(R.id.button)).getText().toString());
	}

	/**
	 * Drawer position 4 opens the map with the "map" filter and two markers. Tapping the museum's
	 * marker shows a dialog with the address, a hint and the phone number. Its positive button
	 * opens the article, and back returns to the map with the same filter. Spinner item 1 switches
	 * to food, with one marker.
	 */
	@Test
	public void mapShowsTheGeoJournalsMarkersAndAMarkerOpensItsArticle() {
		startWithContent();
		activity.onNavigationDrawerItemSelected(4);
		waitFor(() -> true);
		OsmMapHolderFragment map = (OsmMapHolderFragment) screen();
		assertEquals(List.of("Places on the map", "Food"), map.availableGeoJournalNames);
		assertEquals(0, map.spinner.getSelectedItemPosition());
		assertEquals(2, map.itemizedOverlay.size());

		map.itemizedOverlay.onTap(map.itemizedOverlay.mArticles.indexOf("museum"));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		View details = shadowOf(dialog).getView();
		assertEquals(List.of("Lenin Street 1", "Long press the address to copy it", "+73470000001"), texts(details));
		details.findViewById(R.id.addressTextView).performLongClick();
		assertEquals("The address is copied", ShadowToast.getTextOfLatestToast());
		details.findViewById(R.id.button).performClick();
		assertIntent(Intent.ACTION_DIAL, "tel:+73470000001");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
		assertEquals("museum", ((ArticleFragment) screen()).article.name);
		activity.onBackPressed();
		waitFor(() -> true);
		map = (OsmMapHolderFragment) screen();
		assertEquals("map", map.filter);

		map.spinner.setSelection(1);
		waitFor(() -> true);
		assertEquals("food", map.filter);
		assertEquals(1, map.itemizedOverlay.size());
	}

	/**
	 * Drawer position 6 lists the one album that is not hidden. UpdateOnDatabaseDownloaded empties
	 * the grid at once, and it fills again only after the looper and background tasks run.
	 */
	@Test
	public void photosShowTheVisibleAlbumsTheirPhotosAndThePager() {
		startWithContent();
		activity.onNavigationDrawerItemSelected(6);
		waitFor(() -> true);
		AlbumListFragment albums = (AlbumListFragment) screen();
		assertEquals(1, albums.albumArr.size());
		activity.UpdateOnDatabaseDownloaded(50);
		assertEquals(0, albums.gridView.getCount());
		waitFor(() -> true);
		assertEquals(1, albums.gridView.getCount());
		View cell = albums.listAdapter.getView(0, null, albums.gridView);
		assertEquals(List.of("Museum halls"), texts(cell));
		assertEquals(4, ((BitmapDrawable) ((ImageView) cell.findViewById(R.id.imageView)).getDrawable()).getBitmap().getWidth());
		// Cell 0 opens the album with two photos. Its item 1 opens the pager at Green hall,
		// showing that photo's description.
		click(albums.gridView, 0);
		PhotoAlbumFragment album = (PhotoAlbumFragment) screen();
		assertEquals(2, album.listAdapter.getCount());
		click((AbsListView) album.getView().findViewById(R.id.listView), 1);
		assertPhoto("alb", 1, "Green hall");
		assertTrue(texts(((PhotoFragment) screen()).pager).contains("The second hall"));
	}

	/**
	 * Drawer position 5 lists the channel's videos. The first video's picture opens its URL. The
	 * second video's picture starts nothing, so getNextStartedActivity returns null.
	 */
	@Test
	public void videoListOpensAVideoWhosePictureOpensItsUrlForTypeOne() {
		startWithContent();
		activity.onNavigationDrawerItemSelected(5);
		waitFor(() -> true);
		VideoListFragment videos = (VideoListFragment) screen();
		assertEquals(List.of("City tour"), texts(videos.listAdapter.getView(0, null, videos.gridView)));
		click(videos.gridView, 0);
		VideoRecordFragment video = (VideoRecordFragment) screen();
		assertEquals(List.of("City tour", "A walk through the centre"), texts(video.getView()));
		assertEquals(4, ((BitmapDrawable) video.imageView.getDrawable()).getBitmap().getWidth());
		video.imageView.performClick();
		assertIntent(Intent.ACTION_VIEW, "http://video.example/v1");

		activity.onBackPressed();
		waitFor(() -> true);
		click(((VideoListFragment) screen()).gridView, 1);
		((VideoRecordFragment) screen()).imageView.performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	/**
	 * Fragments built from data already loaded must show it without the progress bar, and the
	 * journal header then reads category_is_loaded.
	 */
	@Test
	public void screensGivenTheirDataShowItWithoutTheProgressBar() {
		startWithContent();
		show(new ArticleFragment(activity.articleDataSource.GetArticleFullData("park")));
		assertEquals(List.of(0, 1, 3), rowTypes((ArticleFragment) screen()));
		show(new CatalogFragment(activity.journalDataSource.GetAllJournalListExceptHidden(12)));
		show(new AlbumListFragment(activity.albumDataSource.GetAllAlbumShortDataExceptHidden()));
		show(new VideoListFragment(activity.channelDataSource.GetChannelFullData("main")));
		show(new JournalFragment(activity.journalDataSource.GetJournalSemiFullData("sights")));
		JournalFragment journal = (JournalFragment) screen();
		assertEquals(activity.getString(R.string.category_is_loaded), journal.headerTextView.getText().toString());

		// Settings replaces the journal on the back stack. Popping it gives the same fragment
		// object a new view, which must show the kept articles with the progress bar hidden.
		activity.OpenJournalScreen("sights", MainActivity.TAG_BACK_TO_MAINFRAGMENT);
		activity.getSupportFragmentManager().executePendingTransactions();
		journal = (JournalFragment) screen();
		activity.getSupportFragmentManager().beginTransaction()
				.replace(R.id.fragment_container, new SettingsFragment()).addToBackStack(null).commit();
		activity.getSupportFragmentManager().executePendingTransactions();
		activity.getSupportFragmentManager().popBackStack();
		waitFor(() -> true);
		assertTrue(journal.journal.articleArr.size() > 0);
		assertEquals(View.GONE, journal.progressBar.getVisibility());
	}

	/**
	 * Drawer position 8 opens the about screen; each of its four buttons starts a dial or view
	 * intent.
	 */
	@Test
	public void aboutButtonsOpenTheDialerAndTheBrowser() {
		startWithContent();
		activity.onNavigationDrawerItemSelected(8);
		waitFor(() -> true);
		View about = screen().getView();
		about.findViewById(R.id.callSupportButton).performClick();
		assertIntent(Intent.ACTION_DIAL, "tel:+70000000000");
		about.findViewById(R.id.visitKitapButton).performClick();
		assertIntent(Intent.ACTION_VIEW, "http://publisher.example/");
		about.findViewById(R.id.visitDeveloperButton).performClick();
		assertIntent(Intent.ACTION_VIEW, "http://developer.example/");
		about.findViewById(R.id.visitTranslatorButton).performClick();
		assertIntent(Intent.ACTION_VIEW, "http://translator.example/");
	}

	/**
	 * Clicks the image button of the first article in the first row's strip, which opens the
	 * museum.
	 */
	private void openMuseumFromTheMainScreen() {
		MainPageFragment main = (MainPageFragment) screen();
		View row = main.listAdapter.getView(0, null, main.listView);
		View strip = ((HListView) row.findViewById(R.id.hListView)).getChildAt(0);
		((ViewGroup) strip).getChildAt(0).findViewById(R.id.imageButton).performClick();
		waitFor(() -> true);
	}

	/**
	 * Replaces the container, runs the transaction and checks that the new view's progress bar is
	 * hidden.
	 */
	private void show(Fragment fragment) {
		activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
		waitFor(() -> true);
		assertEquals(View.GONE, fragment.getView().findViewById(R.id.progressBar).getVisibility());
	}

	/**
	 * Both the title row and the text row carry a dateTextView; this reads its size in pixels.
	 */
	private static float textSize(View row) {
		return ((TextView) row.findViewById(R.id.dateTextView)).getTextSize();
	}

	/**
	 * Checks that the pager shows the given album at the given photo, and that the photo's title
	 * is among its visible texts.
	 */
	private void assertPhoto(String albumName, int position, String title) {
		PhotoFragment photo = (PhotoFragment) screen();
		assertEquals(albumName, photo.album.name);
		assertEquals(position, photo.pager.getCurrentItem());
		assertEquals(title, photo.album.photoRecordArr.get(position).title);
		assertTrue(texts(photo.pager).contains(title));
	}

	/**
	 * getNextStartedActivity removes the intent it returns, so calls made one after another check
	 * starts in order.
	 */
	private void assertIntent(String action, String data) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(action, intent.getAction());
		assertEquals(data, intent.getDataString());
	}

	/**
	 * Builds the clicked row from the adapter and passes it with its position, then waits for the
	 * screen change.
	 */
	private static void click(AbsListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
		waitFor(() -> true);
	}

	private static View row(ArticleFragment article, int position) {
		return article.listAdapter.getView(position, null, article.listView);
	}

	/**
	 * The types of the article's layout elements, in display order.
	 */
	private static List<Integer> rowTypes(ArticleFragment article) {
		List<Integer> types = new ArrayList<>();
		for (ArticleFragment.ArticleLayoutElement element : article.articleLayout)
			types.add(element.type);
		return types;
	}
}
