package veltato.bashgid;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.StandInServer;
import veltato.bashgid.core.DatabaseDownloadTask;
import veltato.bashgid.core.NewsManager;
import veltato.networkutils.FrgServerRequest;
import veltato.networkutils.TextFileDownloadManager;

/**
 * Starts the stand-in server on the tests' content and points every address setting at it, then
 * starts MainActivity as the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static final File CONTENT = new File("src/test/resources/content");
	protected StandInServer server;
	protected MainActivity activity;

	@Before
	public void pointSettingsAtStandIn() throws Exception {
		Locale.setDefault(Locale.US);
		serve(CONTENT);
	}

	protected void serve(File folder) throws Exception {
		if (server != null)
			server.stop();
		server = new StandInServer(folder).start();
		DatabaseDownloadTask.address = server.url();
		TextFileDownloadManager.address = server.url();
		NewsManager.urlArr[0] = server.url() + "news.rss";
		FrgServerRequest.address = "127.0.0.1";
		FrgServerRequest.port = server.framePort();
	}

	@After
	public void stopStandIn() throws Exception {
		waitFor(() -> true);
		server.stop();
	}

	protected MainActivity startApp() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		return activity;
	}

	/** Starts the app, taps the English flag and waits for both downloads to finish. */
	protected MainActivity startWithContent() {
		startApp();
		activity.findViewById(R.id.image_flag_usa).performClick();
		waitFor(() -> activity.GetDatabaseDownloadProgress() == 100 && activity.GetNewsDownloadProgress() == 100);
		return activity;
	}

	/**
	 * Runs the main looper until the condition holds and the app is quiet: no background task and
	 * no message for a tenth of a second, as a task just handed to the pool may not show yet.
	 */
	protected static void waitFor(BooleanSupplier condition) {
		ThreadPoolExecutor executor = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long end = System.currentTimeMillis() + 30000;
		for (int quiet = 0; quiet < 10; ) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			boolean idle = executor.getActiveCount() == 0 && executor.getQueue().isEmpty();
			quiet = idle && condition.getAsBoolean() ? quiet + 1 : 0;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	protected Fragment screen() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	/** One field of each item, in order. */
	protected static <T> List<String> each(List<T> items, Function<T, String> field) {
		List<String> result = new ArrayList<>();
		for (T item : items)
			result.add(field.apply(item));
		return result;
	}

	/** Every text under the view that is not hidden, depth first. */
	protected static List<String> texts(View view) {
		List<String> result = new ArrayList<>();
		if (view.getVisibility() != View.VISIBLE)
			return result;
		if (view instanceof TextView)
			result.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				result.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return result;
	}
}
