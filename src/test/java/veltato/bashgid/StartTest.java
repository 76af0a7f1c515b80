package veltato.bashgid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

import org.junit.Test;

public class StartTest extends AppTestBase {

	@Test
	public void welcomeShowsThreeFlagsAndLocksTheDrawer() {
		startApp();
		waitFor(() -> true);
		assertTrue(screen() instanceof WelcomeFragment);
		assertTrue(texts(screen().getView()).containsAll(java.util.Arrays.asList("English", "Русский", "中文")));
		DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.START));
	}
}
