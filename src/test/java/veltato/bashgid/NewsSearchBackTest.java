/*
 * Covers news, search and the back key, on top of the full download. The news tests check the 22
 * stored items, the three newest on the main screen's buttons, and the news list, which shows 20
 * and loads the rest through its footer. The search tests reach SearchFragment through the main
 * screen's field, the menu action and OpenSearchScreen. They check its scope, its minimum length
 * and the language it searches. The back tests check that each screen returns to the one that
 * opened it and that the main screen finishes the activity.
 */
package veltato.bashgid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

import veltato.bashgid.core.ArticleManager;

public class NewsSearchBackTest extends AppTestBase {

	/**
	 * Holds an apostrophe and double quotes; the tests expect it back unchanged on the main
	 * screen's button and on the article screen.
	 */
	private static final String NEWS_21 = "News 21: harbour master's \"notice\"";

	/**
	 * Each news item is stored as an article of the news type, with its title also kept as a
	 * translation record, and is listed in the news journal. The main screen's three buttons hold
	 * the three newest, and the progress bar is hidden once the download ends.
	 */
	@Test
	public void newsAreStoredAndShownOnTheMainScreen() {
		startWithContent();
		ArticleManager.ArticleShortData stored = activity.articleDataSource.GetArticleShortData("News 22");
		assertEquals(ArticleManager.ARTICLE_TYPE_NEWS, stored.type);
		assertEquals("News 22", activity.translationDataSource.GetTranslationRecordData("News 22").textRu);
		assertEquals(22, activity.journalDataSource.GetJournalSemiFullData("news").articleArr.size());
		View header = screen().getView();
		assertEquals("News 22", buttonText(header, R.id.news1Button));
		assertEquals(NEWS_21, buttonText(header, R.id.news2Button));
		assertEquals("News 20", buttonText(header, R.id.news3Button));
		assertEquals(View.GONE, header.findViewById(R.id.newsDownloadProgressBar).getVisibility());

		// Refresh resets news progress to 0 synchronously; the test waits until it reaches 100
		// again.
		header.findViewById(R.id.refreshNewsButton).performClick();
		assertEquals(0, activity.GetNewsDownloadProgress());
		waitFor(() -> activity.GetNewsDownloadProgress() == 100);

		header.findViewById(R.id.news2Button).performClick();
		waitFor(() -> true);
		assertEquals(NEWS_21, ((ArticleFragment) screen()).article.title);
	}

	@Test
	public void withoutNewsASlotSaysSoAndOpensNothingAndTheListFooterFindsNoMore() throws Exception {
		// Serving an empty folder lets both downloads finish with nothing to store.
		serve(Files.createTempDirectory("empty").toFile());
		startWithContent();
		View header = screen().getView();
		assertEquals("Not available", buttonText(header, R.id.news1Button));
		// performClick returns false when no click listener is set, so an empty slot has none and
		// the main page stays on screen.
		assertFalse(header.findViewById(R.id.news1Button).performClick());
		assertTrue(screen() instanceof MainPageFragment);

		activity.OpenNewsScreen();
		waitFor(() -> true);
		NewsListFragment news = (NewsListFragment) screen();
		// With no items, position 1 is the footer. Clicking it finds nothing more, leaves the list
		// empty and puts the footer's load-more text back.
		news.listView.performItemClick(null, 1, 0);
		waitFor(() -> true);
		assertTrue(news.journal.articleArr.isEmpty());
		assertEquals(activity.getString(R.string.news_load_more), news.footerTextView.getText().toString());
	}

	/**
	 * The list shows News 22 down to News 03. Position 0 comes before the items, so item i sits at
	 * i + 1, and with 20 items the footer is at 21. A click there adds the remaining two, ending
	 * with News 01, for 22 in all.
	 */
	@Test
	public void newsListShowsTwentyNewestAndTheFooterLoadsTheNextTen() {
		startWithContent();
		screen().getView().findViewById(R.id.moreNewsButton).performClick();
		waitFor(() -> true);
		NewsListFragment news = (NewsListFragment) screen();
		assertEquals(20, news.journal.articleArr.size());
		assertEquals("News 22", news.journal.articleArr.get(0).title);
		assertEquals("News 03", news.journal.articleArr.get(19).title);
		ListView list = news.listView;
		list.performItemClick(null, 21, 0);
		waitFor(() -> true);
		assertEquals(22, news.journal.articleArr.size());
		assertEquals("News 01", news.journal.articleArr.get(21).title);

		// Position 2 is item 1, NEWS_21. Back must return to the news list.
		list.performItemClick(null, 2, 0);
		waitFor(() -> true);
		assertEquals(NEWS_21, ((ArticleFragment) screen()).article.title);
		activity.onBackPressed();
		waitFor(() -> true);
		assertTrue(screen() instanceof NewsListFragment);
	}

	/**
	 * Position 0 of the results opens nothing and leaves the same fragment on screen, so the first
	 * match is at 1. After back, the search screen still holds the query and its one match.
	 */
	@Test
	public void searchEverywhereListsTheMatchesAndBackReturnsToTheQuery() {
		startWithContent();
		((EditText) screen().getView().findViewById(R.id.searchEditText)).setText("museum");
		screen().getView().findViewById(R.id.searchButton).performClick();
		waitFor(() -> true);
		SearchFragment search = (SearchFragment) screen();
		assertEquals(List.of("museum"), each(search.searchResultArr, article -> article.name));
		assertEquals("Found: 1", search.hintTextView.getText().toString());
		assertTrue(texts(search.getView()).contains("Search everywhere"));
		search.listView.performItemClick(null, 0, 0);
		assertSame(search, screen());

		search.listView.performItemClick(null, 1, 0);
		waitFor(() -> true);
		assertEquals("museum", ((ArticleFragment) screen()).article.name);
		activity.onBackPressed();
		waitFor(() -> true);
		search = (SearchFragment) screen();
		assertEquals("museum", search.searchEditText.getText().toString());
		assertEquals(1, search.searchResultArr.size());
	}

	/**
	 * Opened from the food journal, search is limited to it: museum belongs to sights and finds
	 * nothing, while riverside finds cafe. The saved state, restored into a new instance, keeps
	 * both the scope label and the typed text.
	 */
	@Test
	public void searchWithinAJournalOrTheNewsKeepsToIt() {
		startWithContent();
		activity.OpenJournalScreen("food", MainActivity.TAG_BACK_TO_MAINFRAGMENT);
		waitFor(() -> true);
		shadowOf(activity).clickMenuItem(R.id.action_search);
		waitFor(() -> true);
		SearchFragment search = (SearchFragment) screen();
		assertTrue(texts(search.getView()).contains("Search in Food"));
		search.searchEditText.setText("museum");
		waitFor(() -> true);
		assertEquals(0, search.searchResultArr.size());
		search.searchEditText.setText("riverside");
		waitFor(() -> true);
		assertEquals(List.of("cafe"), each(search.searchResultArr, article -> article.name));
		SearchFragment restored = new SearchFragment();
		restored.setInitialSavedState(activity.getSupportFragmentManager().saveFragmentInstanceState(search));
		activity.searchFragment = restored;
		activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, restored).commit();
		waitFor(() -> true);
		assertTrue(texts(restored.getView()).contains("Search in Food"));
		assertEquals("riverside", restored.searchEditText.getText().toString());

		// Drawer position 2 leads to a search scoped to the news journal, where only News 07
		// matches.
		activity.onNavigationDrawerItemSelected(2);
		waitFor(() -> true);
		shadowOf(activity).clickMenuItem(R.id.action_search);
		waitFor(() -> true);
		search = (SearchFragment) screen();
		assertEquals("news", search.journalName);
		search.searchEditText.setText("News 07");
		waitFor(() -> true);
		assertEquals(List.of("News 07"), each(search.searchResultArr, article -> article.name));
	}

	/**
	 * Two letters clear the results and show the hint. After OnSelectChinese a single Chinese
	 * character still searches and returns the Chinese title. With the default locale set to
	 * Russian, a Russian word finds museum and returns its Russian title.
	 */
	@Test
	public void fewerThanThreeLettersClearTheListButOneChineseCharacterSearchesAndEachLanguageSearchesItsText() {
		startWithContent();
		activity.OpenSearchScreen("museum");
		waitFor(() -> true);
		SearchFragment search = (SearchFragment) screen();
		assertEquals(1, search.searchResultArr.size());
		search.searchEditText.setText("mu");
		waitFor(() -> true);
		assertEquals(0, search.searchResultArr.size());
		assertEquals("Type at least 3 letters", search.hintTextView.getText().toString());

		activity.OnSelectChinese(null);
		activity.OpenSearchScreen("博");
		waitFor(() -> true);
		search = (SearchFragment) screen();
		assertEquals(List.of("museum"), each(search.searchResultArr, article -> article.name));
		assertEquals("历史博物馆", search.searchResultArr.get(0).title);

		Locale.setDefault(new Locale("ru", "RU"));
		activity.OpenSearchScreen("музей");
		waitFor(() -> true);
		search = (SearchFragment) screen();
		assertEquals(List.of("museum"), each(search.searchResultArr, article -> article.name));
		assertEquals("Музей истории", search.searchResultArr.get(0).title);
	}

	/**
	 * Enter in the main screen's field runs the search, as the button does. From the main screen,
	 * the first row's button opens sights, where position 3 is museum, after the header, ghost and
	 * park. Back steps from the article to the journal, then to the main screen, and one more back
	 * finishes the activity.
	 */
	@Test
	public void backGoesFromAnArticleToTheJournalThenTheMainScreenThenLeaves() {
		startWithContent();
		EditText field = (EditText) screen().getView().findViewById(R.id.searchEditText);
		field.setText("park");
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		waitFor(() -> true);
		assertEquals(List.of("park"), each(((SearchFragment) screen()).searchResultArr, article -> article.name));
		activity.onBackPressed();
		waitFor(() -> true);

		MainPageFragment main = (MainPageFragment) screen();
		main.listAdapter.getView(0, null, main.listView).findViewById(R.id.button).performClick();
		waitFor(() -> true);
		JournalFragment journal = (JournalFragment) screen();
		((ListView) journal.getView().findViewById(R.id.listView)).performItemClick(null, 3, 0);
		waitFor(() -> true);
		assertEquals("museum", ((ArticleFragment) screen()).article.name);
		activity.onBackPressed();
		waitFor(() -> true);
		assertEquals("sights", ((JournalFragment) screen()).journalName);
		activity.onBackPressed();
		waitFor(() -> true);
		assertTrue(screen() instanceof MainPageFragment);
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	private static String buttonText(View parent, int id) {
		return ((Button) parent.findViewById(id)).getText().toString();
	}
}
