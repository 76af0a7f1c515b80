/*
 * Exercises the download path and the screens built on it, using the test content the base class
 * serves. Most tests call startWithContent, which taps the English flag and waits until both the
 * database and the news downloads report 100. They then read either the data sources on
 * MainActivity or the fields of the fragment that screen() finds in the container. Two tests start
 * the app differently: one serves another folder through serve first, and one taps the Russian
 * flag. The last test checks SimpleAsyncTask's progress rule on its own, with no app started.
 */
package veltato.bashgid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import it.sephiroth.android.library.widget.HListView;
import veltato.networkutils.ImageManager;
import veltato.networkutils.SimpleAsyncTask;

public class ContentTest extends AppTestBase {

	/**
	 * Reads stored data back through each data source. The main screen must list only the main
	 * journals, sights before food, and its first row must show the heading, subtitle, article
	 * titles and "See all", with a filled strip.
	 */
	@Test
	public void downloadStoresTheFeedsAndTheMainScreenListsTheMainJournals() {
		startWithContent();
		assertEquals(100, activity.GetDatabaseDownloadProgress());
		assertEquals("Museum of History", activity.articleDataSource.GetArticleShortData("museum").title);
		assertEquals(2, activity.albumDataSource.GetAlbumFullData("alb").photoRecordArr.size());
		assertEquals(2, activity.channelDataSource.GetChannelFullData("main").videoRecordArr.size());
		MainPageFragment main = (MainPageFragment) screen();
		assertEquals(List.of("sights", "food"), each(main.journalList, journal -> journal.name));
		assertEquals(List.of("Museum of History", "Potter's Park"), each(main.journalList.get(0).articleArr, article -> article.title));
		View row = main.listAdapter.getView(0, null, main.listView);
		HListView strip = (HListView) row.findViewById(R.id.hListView);
		assertTrue(texts(row).containsAll(List.of("Sights", "What to see", "Museum of History", "Potter's Park", "See all")));
		assertTrue(strip.getChildCount() > 0);
	}

	/**
	 * Each picture is saved under the file name ImageManager derives from its URL, and a second
	 * copy under the name derived from the URL with "small_" in front.
	 */
	@Test
	public void imagesAreCachedWithASmallCopyAndAMatchingHashIsNotFetchedAgain() {
		startWithContent();
		String url = server.url() + "images/red.png";
		File image = activity.getFileStreamPath(ImageManager.ImageUrlToFileName(url));
		File small = activity.getFileStreamPath(ImageManager.ImageUrlToFileName("small_" + url));
		assertTrue(image.isFile());
		assertTrue(small.isFile());
		MainPageFragment main = (MainPageFragment) screen();
		View row = main.listAdapter.getView(0, null, main.listView);
		// The strip's first child holds its items side by side; child 0 is the first article.
		View item = ((android.view.ViewGroup) ((HListView) row.findViewById(R.id.hListView)).getChildAt(0)).getChildAt(0);
		BitmapDrawable shown = (BitmapDrawable) ((ImageButton) item.findViewById(R.id.imageButton)).getDrawable();
		assertEquals(4, shown.getBitmap().getWidth());
		assertEquals(3, shown.getBitmap().getHeight());

		// Gives the red image an old timestamp and deletes the green one. After a refresh the red
		// file must keep that timestamp, so it was not written again, while the green file is
		// fetched again.
		image.setLastModified(1000000L);
		File other = activity.getFileStreamPath(ImageManager.ImageUrlToFileName(server.url() + "images/green.png"));
		other.delete();
		main.getView().findViewById(R.id.refreshCatalogButton).performClick();
		// The refresh resets progress to 0 at once, before any looper work runs.
		assertEquals(0, activity.GetDatabaseDownloadProgress());
		waitFor(() -> activity.GetDatabaseDownloadProgress() == 100);
		assertEquals(1000000L, image.lastModified());
		assertTrue(other.isFile());
	}

	/**
	 * The catalog includes map and investor, which the main screen leaves out.
	 */
	@Test
	public void catalogListsTheJournalsThatAreNotHidden() {
		startWithContent();
		activity.OpenCatalogScreen();
		waitFor(() -> true);
		CatalogFragment catalog = (CatalogFragment) screen();
		assertEquals(List.of("map", "investor", "sights", "food"), each(catalog.journalList, journal -> journal.name));
	}

	/**
	 * Articles come newest first: ghost, park, museum. Position 0 of the journal list is the
	 * header. For sights a click on it leaves the journal open; for food it reads "Show on the
	 * map" and opens the map filtered to that journal.
	 */
	@Test
	public void journalListsItsArticlesNewestFirstAndItsHeaderOpensTheMapForAGeoJournal() {
		startWithContent();
		activity.OpenJournalScreen("sights", MainActivity.TAG_BACK_TO_MAINFRAGMENT);
		waitFor(() -> true);
		JournalFragment journal = (JournalFragment) screen();
		assertEquals(List.of("ghost", "park", "museum"), each(journal.journal.articleArr, article -> article.name));
		assertEquals("Articles of the section", journal.headerTextView.getText().toString());
		clickHeader(journal);
		assertTrue(screen() instanceof JournalFragment);

		activity.OpenJournalScreen("food", MainActivity.TAG_BACK_TO_MAINFRAGMENT);
		waitFor(() -> true);
		assertEquals("Show on the map", ((JournalFragment) screen()).headerTextView.getText().toString());
		clickHeader((JournalFragment) screen());
		assertTrue(screen() instanceof OsmMapHolderFragment);
		assertEquals("food", ((OsmMapHolderFragment) screen()).filter);
	}

	/**
	 * Drawer position 7 maps to the investor journal, which holds one article.
	 */
	@Test
	public void drawerEntrySevenShowsTheInvestorJournal() {
		startWithContent();
		activity.onNavigationDrawerItemSelected(7);
		waitFor(() -> true);
		JournalFragment journal = (JournalFragment) screen();
		assertEquals(List.of("Annual Report"), each(journal.journal.articleArr, article -> article.title));
		assertEquals("For investors", journal.journal.title);
	}

	@Test
	public void afterTheRussianFlagTitlesShowInRussian() {
		startApp();
		activity.findViewById(R.id.image_flag_russia).performClick();
		waitFor(() -> activity.GetDatabaseDownloadProgress() == 100 && activity.GetNewsDownloadProgress() == 100);
		MainPageFragment main = (MainPageFragment) screen();
		assertEquals("Достопримечательности", main.journalList.get(0).title);
		assertEquals(List.of("Музей истории", "Городской парк"), each(main.journalList.get(0).articleArr, article -> article.title));
	}

	/**
	 * Copies the content into a temporary folder and replaces journal.json with HTML. The download
	 * still reaches 100. The sights record is absent, yet museum is stored and a query for sights
	 * still returns three articles.
	 */
	@Test
	public void aFeedThatIsNotJsonStoresNothingAndTheRestIsStored() throws Exception {
		File folder = Files.createTempDirectory("content").toFile();
		for (File file : CONTENT.listFiles())
			if (file.isFile())
				Files.copy(file.toPath(), new File(folder, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		Files.writeString(new File(folder, "journal.json").toPath(), "<html>Server error</html>");
		serve(folder);
		startWithContent();
		assertEquals(100, activity.GetDatabaseDownloadProgress());
		assertFalse(activity.journalDataSource.IsJournalAlreadyExist("sights"));
		assertTrue(activity.articleDataSource.IsArticleAlreadyExist("museum"));
		assertEquals(3, activity.journalDataSource.GetJournalSemiFullData("sights").articleArr.size());
	}

	/**
	 * With no name and a limit of 2, the first two of ghost, park, museum come back. After park
	 * with limit 1, only museum. After cafe, which is not in sights, with limit 0, nothing.
	 */
	@Test
	public void journalPagesStartAfterANameAndStopAtTheLimit() {
		startWithContent();
		assertEquals(List.of("ghost", "park"), each(activity.journalDataSource.GetJournalSemiFullData("sights", null, 2).articleArr, article -> article.name));
		assertEquals(List.of("museum"), each(activity.journalDataSource.GetJournalSemiFullData("sights", "park", 1).articleArr, article -> article.name));
		assertEquals(List.of(), each(activity.journalDataSource.GetJournalSemiFullData("sights", "cafe", 0).articleArr, article -> article.name));
	}

	/**
	 * Worked example: 0.6 publishes 60. 0.5 is not above 60, so progress moves five percent of the
	 * gap to 100: 60 + 0.05 × 40 = 62. 0.9 is above 62, so it publishes 90.
	 */
	@Test
	public void progressNotAboveTheCurrentMovesFivePercentOfTheGap() {
		List<Integer> published = new ArrayList<>();
		SimpleAsyncTask task = new SimpleAsyncTask() {
			@Override
			protected Long doInBackground(Bundle... params) {
				return 0L;
			}

			@Override
			protected void onProgressUpdate(Integer... progress) {
				published.add(progress[0]);
			}
		};
		task.PublishProgress(0.6f);
		task.PublishProgress(0.5f);
		task.PublishProgress(0.9f);
		waitFor(() -> true);
		assertEquals(List.of(60, 62, 90), published);
	}

	/**
	 * Clicks position 0, the header, and lets any resulting transaction run.
	 */
	private void clickHeader(JournalFragment journal) {
		ListView list = (ListView) journal.getView().findViewById(R.id.listView);
		list.performItemClick(null, 0, 0);
		waitFor(() -> true);
	}
}
