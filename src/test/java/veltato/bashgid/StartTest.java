/*
 * Drives the app's activity, started by the inherited startApp, through its first screens: the
 * welcome screen with its three language flags, the main screen and drawer after the Russian flag,
 * and every drawer entry in turn after the USA flag while the server has nothing to serve. Each
 * test checks which fragment is on screen and its texts, whether the start-edge drawer is locked,
 * and whether the action bar shows its up toggle. The private helpers read these from the
 * activity.
 */
package veltato.bashgid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.widget.ListView;

import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class StartTest extends AppTestBase {

	@Test
	public void welcomeShowsThreeFlagsAndLocksTheDrawer() {
		startApp();
		waitFor(() -> true);
		assertTrue(screen() instanceof WelcomeFragment);
		assertTrue(texts(screen().getView()).containsAll(Arrays.asList("English", "Русский", "中文")));
		// Before a flag is tapped, the start-edge drawer is locked closed and the home-as-up
		// toggle is hidden. The Russian test checks the reverse once a flag is chosen.
		assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer().getDrawerLockMode(Gravity.START));
		assertFalse(toggleShown());
	}

	@Test
	public void russianFlagShowsTheMainScreenAndDrawerInRussian() {
		startApp();
		activity.findViewById(R.id.image_flag_russia).performClick();
		waitFor(() -> true);
		assertTrue(screen() instanceof MainPageFragment);
		assertEquals("Путеводитель по городу", activity.getSupportActionBar().getTitle().toString());
		ListView entries = drawerList();
		assertEquals(9, entries.getAdapter().getCount());
		assertEquals("Главная", entries.getAdapter().getItem(1));
		assertEquals("О программе", entries.getAdapter().getItem(8));
		assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer().getDrawerLockMode(Gravity.START));
		assertTrue(toggleShown());
	}

	@Test
	public void eachDrawerEntryShowsItsScreenOnAnEmptyDatabase() throws Exception {
		serve(Files.createTempDirectory("empty").toFile());
		startApp();
		activity.findViewById(R.id.image_flag_usa).performClick();
		waitFor(() -> true);
		Class<?>[] screens = { MainPageFragment.class, NewsListFragment.class, CatalogFragment.class,
				OsmMapHolderFragment.class, VideoListFragment.class, AlbumListFragment.class,
				JournalFragment.class, SettingsFragment.class };
		for (int position = 1; position <= 8; position++) {
			ListView entries = drawerList();
			// getChildAt counts from the first visible row, so child index equals adapter position
			// only while the list is laid out without scrolling.
			entries.performItemClick(entries.getChildAt(position), position, 0);
			waitFor(() -> true);
			Fragment shown = screen();
			// screens is indexed from zero while entries start at position 1, so position 3
			// expects CatalogFragment.
			assertEquals(screens[position - 1], shown.getClass());
			assertTrue(shown.getView().isShown());
			// Position 7, the JournalFragment, must also have been given the journal name
			// "investor".
			if (position == 7)
				assertEquals("investor", ((JournalFragment) shown).journalName);
		}
	}

	private boolean toggleShown() {
		// DISPLAY_HOME_AS_UP is one bit of the display options, so masking it shows whether the
		// toggle is on.
		return (activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
	}

	private DrawerLayout drawer() {
		return (DrawerLayout) activity.findViewById(R.id.drawer_layout);
	}

	private ListView drawerList() {
		// The drawer list is the root view of the fragment held at navigation_drawer, which is why
		// getView() is cast to ListView.
		return (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
	}
}
