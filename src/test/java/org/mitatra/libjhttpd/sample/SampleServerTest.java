/*
 * End-to-end tests of the sample server. One server is started once, in a daemon thread on a free
 * port, to serve files from a temporary root and log to a file. Each test writes raw HTTP/1.0 over
 * a socket and reads until the server closes the connection. The tests check status lines,
 * headers, exact bytes, the access log, redirects and directory listings. Some tests start a
 * second server, run one on a port already in use, or launch SampleMain as a child process to
 * drive its terminal commands.
 */
package org.mitatra.libjhttpd.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mitatra.libjhttpd.IWebServerConfig;
import org.mitatra.libjhttpd.WebServer;
import org.mitatra.libjhttpd.WebServerConfig;

public class SampleServerTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static File root;

	private static File log;

	private static int port;

	private static String text(byte[] bytes) {
		return new String(bytes, StandardCharsets.ISO_8859_1);
	}

	private static File write(String path, byte[] content) throws IOException {
		File file = new File(root, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content);
		return file;
	}

	/**
	 * Port 0 lets the system choose a free port. The socket is closed before the port is returned,
	 * so the port is free only at that moment.
	 */
	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * The caller's directives go last, after Listen, ServerRoot, the html/htm mapping and
	 * DefaultType.
	 */
	private static String config(int listen, String more) {
		return "Listen " + listen + "\nServerRoot " + root + "\nAddType text/html html htm\n"
				+ "DefaultType application/octet-stream\n" + more;
	}

	/** Starts the server as SampleMain joins it, with this config text, and gives its port. */
	private static int start(String more) throws Exception {
		int listen = freePort();
		File file = folder.newFile();
		Files.write(file.toPath(), config(listen, more).getBytes());
		IWebServerConfig config = new WebServerConfig();
		config.readConfig(file.getPath());
		Thread thread = new Thread(new WebServer(config, new SampleHttpRequestFactory()));
		// As a daemon, the server thread does not keep the test JVM alive once the tests end.
		thread.setDaemon(true);
		thread.start();
		// The port is returned before the server may be listening, so send retries until a
		// connection is accepted.
		return listen;
	}

	/** Sends a raw request and gives the whole response, a char a byte. */
	static String send(int port, String request) throws Exception {
		// A refused connection is retried every 100 ms. The ConnectException is rethrown when
		// tries reaches 51, after about 5 seconds in all.
		for (int tries = 0;; tries++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				socket.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
				return text(socket.getInputStream().readAllBytes());
			} catch (ConnectException e) {
				if (tries > 50)
					throw e;
				Thread.sleep(100);
			}
		}
	}

	private static String get(String path) throws Exception {
		return send(port, "GET " + path + " HTTP/1.0\r\n\r\n");
	}

	@BeforeClass
	public static void startServer() throws Exception {
		root = folder.newFolder("root");
		log = new File(folder.getRoot(), "access.log");
		// outside.htm lies in the folder above root, so "/../outside.htm" would reach it only by
		// leaving the root.
		Files.write(new File(folder.getRoot(), "outside.htm").toPath(), "secret".getBytes());
		write("a.htm", "<p>a</p>".getBytes());
		write("idx/index.html", "<p>index</p>".getBytes());
		write("sub/f.txt", "f".getBytes());
		write("sub/deeper/d.htm", "d".getBytes());
		write("sub/deeper/third/t.htm", "t".getBytes());
		port = start("DirectoryListView yes\nLogFile " + log + "\n");
	}

	@Test
	public void getServesTheFileWithItsTypeAndExactBytes() throws Exception {
		// The cast wraps, so i=256 gives 0 again, and the 3000 bytes repeat every value from 0 to
		// 255.
		byte[] content = new byte[3000];
		for (int i = 0; i < content.length; i++)
			content[i] = (byte) i;
		write("b.dat", content);

		String html = get("/a.htm");
		String data = get("/b.dat");

		assertTrue(html, html.startsWith("HTTP/1.0 200 OK\r\nContent-type: text/html;"));
		assertTrue(html, html.endsWith("\r\n\r\n<p>a</p>"));
		assertTrue(data, data.startsWith("HTTP/1.0 200 OK\r\nContent-type: application/octet-stream;"));
		assertTrue(data, data.endsWith("\r\n\r\n" + text(content)));
	}

	@Test
	public void headGivesTheHeadersOfGetAndNoBody() throws Exception {
		String get = get("/a.htm");
		String head = send(port, "HEAD /a.htm HTTP/1.0\r\n\r\n");

		// The headers of the GET response, up to and including the blank line, must equal the
		// whole HEAD response.
		assertEquals(get.substring(0, get.indexOf("\r\n\r\n") + 4), head);
	}

	@Test
	public void missingFileAndPathOutOfTheRootAreNotFound() throws Exception {
		assertTrue(get("/missing.htm").startsWith("HTTP/1.0 404 "));
		assertTrue(get("/../outside.htm").startsWith("HTTP/1.0 404 "));
	}

	@Test
	public void otherMethodIsAnError() throws Exception {
		assertTrue(send(port, "PUT /a.htm HTTP/1.0\r\n\r\n").startsWith("HTTP/1.0 500 "));
	}

	@Test
	public void eachRequestAppendsOneLogLine() throws Exception {
		// The log file may not exist yet if this test runs first.
		int before = log.exists() ? Files.readAllLines(log.toPath()).size() : 0;

		send(port, "GET /a.htm?x=1 HTTP/1.0\r\nReferer: http://r/\r\nUser-Agent: tester\r\n\r\n");

		List<String> lines = Files.readAllLines(log.toPath());
		assertEquals(before + 1, lines.size());
		String line = lines.get(before);
		assertTrue(line, line.startsWith("/127.0.0.1 - - ["));
		// The expected line shows the path and the query as separate fields, then the status, 0,
		// the Referer and the User-Agent in quotes.
		assertTrue(line, line.endsWith("\"GET /a.htm x=1 HTTP/1.0 200\" 0 \"http://r/\" \"tester\""));
	}

	@Test
	public void postEchoesEachArgumentOnce() throws Exception {
		String body = "--xY7\r\nContent-Disposition: form-data; name=\"a\"\r\n\r\n1\r\n"
				+ "--xY7\r\nContent-Disposition: form-data; name=\"d\"\r\n\r\n4\r\n--xY7--\r\n";

		String response = send(port, "POST /x?b=2&c=3 HTTP/1.0\r\n"
				+ "Content-Type: multipart/form-data; boundary=xY7\r\n"
				+ "Content-Length: " + body.length() + "\r\n\r\n" + body);

		assertTrue(response, response.startsWith("HTTP/1.0 200 OK"));
		String echo = response.substring(response.indexOf("<body>") + 6, response.indexOf("</body>"));
		// Each argument ends with "<br />", and split drops the trailing empty piece. So 4 pieces
		// means the two query arguments and the two multipart arguments each appear exactly once.
		assertEquals(4, echo.split("<br />").length);
		for (String argument : new String[] { "a</strong> 1", "b</strong> 2", "c</strong> 3", "d</strong> 4" })
			assertTrue(echo, echo.contains(argument + "<br />"));
	}

	@Test
	public void directoryWithAnIndexRedirectsToItAlone() throws Exception {
		for (String path : new String[] { "/idx", "/idx/" }) {
			String response = get(path);
			// Only the part before the Server line is compared, so the line order and
			// Content-Length 0 are fixed without fixing the rest.
			assertEquals("HTTP/1.0 302 Moved Temporarily\r\nLocation: /idx/index.html\r\n"
					+ "Content-Length: 0\r\n", response.substring(0, response.indexOf("Server:")));
			assertTrue(response.endsWith("\r\n\r\n"));
		}
	}

	@Test
	public void directoryListingLinksLeadToTheirEntries() throws Exception {
		for (String path : new String[] { "/sub", "/sub/", "/sub/deeper", "/sub/deeper/third/" }) {
			String listing = get(path);
			assertTrue(listing, listing.startsWith("HTTP/1.0 200 OK"));
			Matcher link = Pattern.compile("href=\"([^\"]*)\"").matcher(listing);
			int links = 0;
			for (; link.find(); links++) {
				// Links are resolved as a browser would. From "/sub/", "f.txt" becomes
				// "/sub/f.txt", but from "/sub" it becomes "/f.txt", so the listing must give
				// links that work from both forms.
				String target = URI.create("http://127.0.0.1" + path).resolve(link.group(1)).getPath();
				assertTrue(path + " -> " + target, get(target).startsWith("HTTP/1.0 200 OK"));
			}
			assertTrue(listing, links > 0);
		}
	}

	@Test
	public void directoryWithoutIndexIsForbiddenWithoutListView() throws Exception {
		// This second server has listing turned off and writes no log file.
		int other = start("DirectoryListView no\n");

		assertTrue(send(other, "GET /sub HTTP/1.0\r\n\r\n").startsWith("HTTP/1.0 403 "));
	}

	@Test
	public void portInUseEndsTheServerAsNotRunning() throws Exception {
		// The socket stays bound while the server tries to listen, so run returns on this thread
		// instead of serving.
		try (ServerSocket taken = new ServerSocket(0)) {
			IWebServerConfig config = new WebServerConfig();
			config.setPort(taken.getLocalPort());
			WebServer server = new WebServer(config, new SampleHttpRequestFactory());

			server.run();

			assertFalse(server.isRunning());
		}
	}

	@Test
	public void sampleMainServesAndAnswersTerminalCommands() throws Exception {
		File directory = folder.newFolder();
		int argument = freePort();
		// The config file in the working directory names a different port than the argument. The
		// test expects the server to answer on the argument's port.
		Files.write(new File(directory, IWebServerConfig.CONFIG_FILE).toPath(),
				config(freePort(), "").getBytes());
		String classes = new File(SampleMain.class.getProtectionDomain().getCodeSource()
				.getLocation().toURI()).getPath();
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java")
				.getPath(), "-cp", classes, SampleMain.class.getName(), String.valueOf(argument))
				.directory(directory).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		try {
			PrintStream commands = new PrintStream(process.getOutputStream(), true);
			BufferedReader answers = new BufferedReader(new InputStreamReader(process.getInputStream()));

			assertTrue(send(argument, "GET /a.htm HTTP/1.0\r\n\r\n").startsWith("HTTP/1.0 200 OK"));
			// the request thread counts down just after it closes the connection
			Thread.sleep(300);
			commands.println("STATUS");
			assertEquals("running true, request threads 0", answers.readLine());
			commands.println("MIME");
			assertEquals("text/html", answers.readLine());
			commands.println("QUIT");
			// QUIT is expected to end the process with exit code 0.
			assertEquals(0, process.waitFor());
		} finally {
			process.destroyForcibly();
		}
	}
}
