/*
 * Stand-in for the servers the app talks to, which can't be had here: the content server, the news
 * feed, the image host and the lesson host over HTTP, and the framed-XML request server over TCP.
 * It serves the folder it is given on free ports of 127.0.0.1:
 * - HTTP, GET and POST alike: index.php?r=<table>/json answers <table>.json, any other path the
 *   file at that path, a missing file 404. In text files "${server}" stands for its own address.
 * - TCP: one request framed as FrgServerRequest frames it (4-byte little-endian length, then UTF-8
 *   XML, then any bytes that follow) is answered with one framed document made from the request:
 *   <answer><binaryLength>n</binaryLength><request>the request's root element</request></answer>.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class StandInServer {
	private final File folder;
	private HttpServer http;
	private ServerSocket frames;

	public StandInServer(File folder) {
		this.folder = folder;
	}

	public StandInServer start() throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", this::serve);
		http.start();
		frames = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
		Thread thread = new Thread(this::acceptFrames, "stand-in frames");
		thread.setDaemon(true);
		thread.start();
		return this;
	}

	/** The HTTP address, ending in a slash. */
	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	public int framePort() {
		return frames.getLocalPort();
	}

	public void stop() throws IOException {
		http.stop(0);
		frames.close();
	}

	private void serve(HttpExchange exchange) throws IOException {
		exchange.getRequestBody().readAllBytes();
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getQuery();
		if (path.endsWith("/index.php") && query != null && query.startsWith("r=") && query.endsWith("/json"))
			path = "/" + query.substring(2, query.length() - "/json".length()) + ".json";
		File file = new File(folder, path);
		if (!file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = Files.readAllBytes(file.toPath());
		if (path.matches(".*\\.(json|rss|xml|html)"))
			body = new String(body, StandardCharsets.UTF_8).replace("${server}", url().substring(0, url().length() - 1))
					.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private void acceptFrames() {
		while (!frames.isClosed()) {
			try (Socket socket = frames.accept()) {
				answerFrame(socket);
			} catch (IOException e) {
				// closed, or the client went away
			}
		}
	}

	private static void answerFrame(Socket socket) throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		byte[] length = new byte[4];
		in.readFully(length);
		byte[] xml = new byte[ByteBuffer.wrap(length).order(ByteOrder.LITTLE_ENDIAN).getInt()];
		in.readFully(xml);
		// Whatever follows the XML (DoWithBinary's bytes) has no length of its own: read until quiet.
		socket.setSoTimeout(300);
		int binaryLength = 0;
		try {
			for (int n; (n = in.read(new byte[4096])) > 0; )
				binaryLength += n;
		} catch (SocketTimeoutException e) {
			// no more bytes
		}
		String request = new String(xml, StandardCharsets.UTF_8).replaceFirst("^\\s*<\\?xml[^>]*\\?>", "");
		byte[] answer = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><answer><binaryLength>" + binaryLength
				+ "</binaryLength><request>" + request + "</request></answer>").getBytes(StandardCharsets.UTF_8);
		OutputStream out = socket.getOutputStream();
		out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(answer.length).array());
		out.write(answer);
		out.flush();
	}
}
