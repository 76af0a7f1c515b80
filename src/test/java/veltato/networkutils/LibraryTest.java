package veltato.networkutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import veltato.bashgid.AppTestBase;
import veltato.networkutils.interfaces.RemoveCallbackInterface;
import veltato.networkutils.interfaces.UpdateAndFinishCallbackInterface;

/** The calls of veltato.networkutils that a caller makes, against the stand-in server. */
public class LibraryTest extends AppTestBase {
	private Context context;

	@Before
	public void setContext() {
		context = RuntimeEnvironment.getApplication();
		ContextHolder.setContext(context);
	}

	@Test
	public void lessonDownloadFetchesTheListedFilesSkipsThoseOutsideAndWritesTheListLast() throws Exception {
		Finished finished = new Finished();
		RemoveCallbackInterface running = TextFileDownloadManager.DownloadHtmlFiles(finished);
		assertNotNull(running);
		assertNull(TextFileDownloadManager.DownloadHtmlFiles(new Finished()));
		assertTrue(finished.latch.await(10, TimeUnit.SECONDS));
		assertEquals("<html><body>Lesson one</body></html>", FileFunctions.ReadTextFromFile("lessons/one.html"));
		assertEquals("<html><body>Lesson two</body></html>", FileFunctions.ReadTextFromFile("lessons/two.html"));
		assertTrue(FileFunctions.ReadTextFromFile("lessons/list.xml").startsWith("<list>"));
		assertFalse(new File(context.getFilesDir().getParentFile(), "escape.html").exists());
	}

	@Test
	public void removedCallbackIsNotCalled() throws Exception {
		Finished removed = new Finished();
		TextFileDownloadManager.DownloadHtmlFiles(removed).RemoveCallback();
		Finished next = new Finished();
		long end = System.currentTimeMillis() + 10000;
		RemoveCallbackInterface second = null;
		while (second == null && System.currentTimeMillis() < end)
			second = TextFileDownloadManager.DownloadHtmlFiles(next);
		assertTrue(next.latch.await(10, TimeUnit.SECONDS));
		assertEquals(1, removed.latch.getCount());
	}

	@Test
	public void framedRequestsGetTheAnswerAsATree() throws Exception {
		SimplePropertyTree answer = FrgServerRequest.Do("<?xml version=\"1.0\"?><request><name>status</name></request>");
		assertEquals("status", answer.Get("answer.request.request.name"));
		assertEquals("0", answer.Get("answer.binaryLength"));
		answer = FrgServerRequest.DoWithBinary("<upload><name>photo</name></upload>", new byte[] { 1, 2, 3, 4, 5 });
		assertEquals("5", answer.Get("answer.binaryLength"));
		assertEquals("photo", answer.GetNode("answer.request").GetNode("upload").Get("name"));

		try (ServerSocket closed = new ServerSocket(0)) {
			FrgServerRequest.port = closed.getLocalPort();
		}
		assertNull(FrgServerRequest.Do("<request/>"));
	}

	@Test
	public void filesAreWrittenUnderNewFoldersAndReadBack() {
		FileFunctions.WriteTextToFile("notes/today/first.txt", "line one\nline two");
		assertEquals("line oneline two", FileFunctions.ReadTextFromFile("notes/today/first.txt"));
		assertEquals("", FileFunctions.ReadTextFromFile("notes/missing.txt"));
	}

	@Test
	public void lessonListReadsEachEntryAndNothingFromTextThatDoesNotParse() {
		ArrayList<TextFileDownloadManager.TextFileRecord> list = TextFileDownloadManager.getListFromXmlString(
				"<list><file><path>a.html</path><isLesson>true</isLesson><title>A</title></file>"
						+ "<file><path>b.html</path><isLesson>yes</isLesson><title>B</title></file></list>");
		assertEquals(2, list.size());
		assertEquals("a.html", list.get(0).path);
		assertTrue(list.get(0).isLesson);
		assertFalse(list.get(1).isLesson);
		assertEquals("B", list.get(1).title);
		assertTrue(TextFileDownloadManager.getListFromXmlString("<list><file></list>").isEmpty());
		assertTrue(TextFileDownloadManager.getListFromXmlString("<other/>").isEmpty());
	}

	private static class Finished implements UpdateAndFinishCallbackInterface {
		final CountDownLatch latch = new CountDownLatch(1);

		@Override
		public void OnUpdated(Bundle bundle) {
		}

		@Override
		public void OnFinished() {
			latch.countDown();
		}
	}
}
