package veltato.bashgid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import java.util.List;

import org.junit.Test;

public class ContentTest extends AppTestBase {

	@Test
	public void downloadStoresTheFeedsAndTheMainScreenListsTheMainJournals() {
		startWithContent();
		assertTrue(screen() instanceof MainPageFragment);
		assertEquals(100, activity.GetDatabaseDownloadProgress());
		ListView list = (ListView) screen().getView().findViewById(R.id.listView);
		List<String> shown = texts(list);
		System.out.println(shown);
		assertTrue(shown.contains("Sights"));
		
		assertTrue(shown.contains("Museum of History"));
	}
}
