package veltato.networkutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.ImageView;

import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import veltato.bashgid.AppTestBase;
import veltato.networkutils.interfaces.NetworkActionInterface;
import veltato.networkutils.interfaces.RemoveCallbackInterface;
import veltato.networkutils.interfaces.UpdateAndFinishCallbackInterface;

/** The calls of veltato.networkutils that a caller makes, against the stand-in server. */
public class LibraryTest extends AppTestBase {
	private Context context;

	@Before
	public void setContext() {
		context = RuntimeEnvironment.getApplication();
		// The library calls below take no context of their own, so the holder is set before each
		// test.
		ContextHolder.setContext(context);
	}

	@Test
	public void lessonDownloadFetchesTheListedFilesSkipsThoseOutsideAndWritesTheListLast() throws Exception {
		Finished finished = new Finished();
		RemoveCallbackInterface running = TextFileDownloadManager.DownloadHtmlFiles(finished);
		assertNotNull(running);
		// While the first download is still running, a second call is refused with null and not
		// queued.
		assertNull(TextFileDownloadManager.DownloadHtmlFiles(new Finished()));
		assertTrue(finished.latch.await(10, TimeUnit.SECONDS));
		assertEquals("<html><body>Lesson one</body></html>", FileFunctions.ReadTextFromFile("lessons/one.html"));
		assertEquals("<html><body>Lesson two</body></html>", FileFunctions.ReadTextFromFile("lessons/two.html"));
		assertTrue(FileFunctions.ReadTextFromFile("lessons/list.xml").startsWith("<list>"));
		// A listed file whose path leads out of the files folder must not be written into its
		// parent.
		assertFalse(new File(context.getFilesDir().getParentFile(), "escape.html").exists());
	}

	@Test
	public void removedCallbackIsNotCalled() throws Exception {
		Finished removed = new Finished();
		TextFileDownloadManager.DownloadHtmlFiles(removed).RemoveCallback();
		Finished next = new Finished();
		long end = System.currentTimeMillis() + 10000;
		RemoveCallbackInterface second = null;
		// The removed run must end before a new one is accepted, so the call is retried until it
		// returns non-null or ten seconds pass.
		while (second == null && System.currentTimeMillis() < end)
			second = TextFileDownloadManager.DownloadHtmlFiles(next);
		assertTrue(next.latch.await(10, TimeUnit.SECONDS));
		// Waiting on next first means the earlier run has surely ended. A count still at 1 shows
		// OnFinished never reached the removed callback.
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

		// Binding port 0 gets a free port, and closing the socket leaves nothing listening there,
		// so Do's connection fails and it returns null.
		try (ServerSocket closed = new ServerSocket(0)) {
			FrgServerRequest.port = closed.getLocalPort();
		}
		assertNull(FrgServerRequest.Do("<request/>"));
	}

	@Test
	public void aReplyWhoseLengthArrivesInPiecesIsReadWhole() throws Exception {
		try (ServerSocket replying = new ServerSocket(0)) {
			Thread server = new Thread(() -> {
				try (Socket socket = replying.accept()) {
					DataInputStream in = new DataInputStream(socket.getInputStream());
					// readInt is big-endian, and reverseBytes turns the little-endian frame length
					// into the count of XML bytes to skip.
					in.readFully(new byte[Integer.reverseBytes(in.readInt())]);
					byte[] reply = "<answer><name>split</name></answer>".getBytes("UTF-8");
					byte[] length = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(reply.length).array();
					OutputStream out = socket.getOutputStream();
					// The reply is 35 bytes, sent as 0x23 0 0 0. Sending 0x23 alone and pausing
					// before the other three bytes makes the client's first read return part of
					// the length, which it must keep reading until it has all four.
					out.write(length, 0, 1);
					out.flush();
					Thread.sleep(200);
					out.write(length, 1, 3);
					out.write(reply);
					out.flush();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			server.start();
			FrgServerRequest.port = replying.getLocalPort();
			assertEquals("split", FrgServerRequest.Do("<request/>").Get("answer.name"));
			// join waits for the server thread to finish writing before the listening socket is
			// closed.
			server.join();
		}
	}

	@Test
	public void aRunThatRestartsForAQueuedCallKeepsItsNameBusy() throws Exception {
		Semaphore started = new Semaphore(0);
		Semaphore gate = new Semaphore(0);
		// Each start of the action releases one permit on started and then blocks until the gate
		// lets it through.
		NetworkActionInterface action = (input, callbacks) -> {
			started.release();
			gate.acquireUninterruptibly();
		};
		UniversalActionWithCallback.PerformAction(action, null, new Finished(), "twice");
		UniversalActionWithCallback.PerformAction(action, null, new Finished(), "twice");
		gate.release();
		// Each permit stands for one start of the action, and all three must arrive within ten
		// seconds before the busy check.
		assertTrue(started.tryAcquire(3, 10, TimeUnit.SECONDS));
		// A run under "twice" is still blocked on the gate, so the name counts as busy and the
		// call returns null.
		assertNull(UniversalActionWithCallback.PerformActionIfNotPerforming(action, null, new Finished(), "twice"));
		// Three starts used one gate permit between them, so two more let the remaining runs end.
		gate.release(2);
	}

	@Test
	public void picturesWhoseAddressEncodesASlashAreStoredAndShown() {
		// Three '?' in a row always put a '/' into the standard Base64 of the address.
		String url = server.url() + "images/red.png?v=???.png";
		ImageManager.getInstance().AddImageToLibrary(url);
		ImageView view = new ImageView(context);
		ImageManager.getInstance().ApplyImageToImageView(view, url);
		// The served picture is 8 pixels wide, so a width of 8 shows that the stored picture was
		// found again under the same address.
		assertEquals(8, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void filesAreWrittenUnderNewFoldersAndReadBack() {
		FileFunctions.WriteTextToFile("notes/today/first.txt", "line one\nline two");
		// Nested folders are created on write, and line breaks are dropped when the text is read
		// back.
		assertEquals("line oneline two", FileFunctions.ReadTextFromFile("notes/today/first.txt"));
		// A file that does not exist reads as an empty string.
		assertEquals("", FileFunctions.ReadTextFromFile("notes/missing.txt"));
	}

	@Test
	public void lessonListReadsEachEntryAndNothingFromTextThatDoesNotParse() {
		ArrayList<TextFileDownloadManager.TextFileRecord> list = TextFileDownloadManager.getListFromXmlString(
				"<list><file><path>a.html</path><isLesson>true</isLesson><title>A</title></file>"
						+ "<file><path>b.html</path><isLesson>yes</isLesson><title>B</title></file>"
						+ "<file><path>c.html</path><title>C</title></file>"
						+ "<file><path>d.html</path><isLesson/><title>D</title></file></list>");
		assertEquals(4, list.size());
		assertEquals("a.html", list.get(0).path);
		assertTrue(list.get(0).isLesson);
		// Only the literal text "true" sets isLesson. "yes", a missing element and an empty
		// element all read as false.
		assertFalse(list.get(1).isLesson);
		assertEquals("B", list.get(1).title);
		assertFalse(list.get(2).isLesson);
		assertFalse(list.get(3).isLesson);
		// Text that does not parse and a root other than list both give an empty list.
		assertTrue(TextFileDownloadManager.getListFromXmlString("<list><file></list>").isEmpty());
		assertTrue(TextFileDownloadManager.getListFromXmlString("<other/>").isEmpty());
	}

	private static class Finished implements UpdateAndFinishCallbackInterface {
		/**
		 * Starts at 1, so one OnFinished call is enough to release a waiting test.
		 */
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
