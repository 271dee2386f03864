/*
 * Serves one request once the base HttpRequest has parsed it, by filling in its response header
 * and body. For GET and HEAD the URL is mapped onto the server root: a readable file is streamed
 * with a 200, a directory redirects to an index file or is listed or forbidden, and anything else
 * gets a 404. POST echoes the parsed arguments as escaped HTML, and every other method gets a bare
 * 500. isInsideRoot compares canonical paths, so a URL whose "..", once resolved, points outside
 * the root gets a 404.
 */
package org.mitatra.libjhttpd.sample;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Iterator;
import java.util.Map;

import org.mitatra.libjhttpd.HttpRequest;
import org.mitatra.libjhttpd.IWebServerConfig;
import org.mitatra.libjhttpd.RequestHeader;
import org.mitatra.libjhttpd.ResponseHeader;

public class SampleHttpRequest extends HttpRequest {

	/**
	 * postRequest reads the server root, charset and listing flag from this copy.
	 */
	IWebServerConfig webServerConfig;

	public SampleHttpRequest(Socket socket, IWebServerConfig webServerConfig) {
		super(socket, webServerConfig);
		this.webServerConfig = webServerConfig;
	}

	protected void postConnect() {
	}

	protected void postRequest() {
		RequestHeader req = super.getRequestHeader();
		ResponseHeader resp = super.getResponseHeader();

		// Upper-cased so that "get" and "GET" both match the method constants.
		String httpMethod = req.getMethod().toUpperCase();
		String entityBody = "";
		String realFileName = req.getUrl();

		File root = new File(webServerConfig.getServerRoot() + "/");
		// The URL is appended to the root unchanged, so root "www" and URL "/docs/a.txt" give
		// "www/docs/a.txt".
		File file = new File(webServerConfig.getServerRoot() + realFileName);
		// Worked out once for every GET and HEAD branch, so a file outside the root that does
		// exist still ends in the 404 branch.
		boolean inRoot = isInsideRoot(root, file);

		if (httpMethod.equals(IWebServerConfig.HTTP_METHOD_GET)
				|| httpMethod.equals(IWebServerConfig.HTTP_METHOD_HEAD)) {
			if (inRoot && file.exists() && !file.isDirectory() && file.canRead()) {
				resp.addHeaderLine(IWebServerConfig.HTTP_STATUS_200);
				resp.addHeaderLine("Content-type: " + contentType(file.getName())
						+ "; charset=" + webServerConfig.getDefaultCharset());
				// Sent for HEAD too, so HEAD reports the size that GET would deliver.
				resp.addHeaderLine("Content-Length: " + file.length());
				try {
					// Only this branch sends the header itself and streams the file to the socket
					// stream; the other branches pass a body to setResponseBody.
					resp.sendHeader();

					if (!httpMethod.equals(IWebServerConfig.HTTP_METHOD_HEAD)) {
						try (FileInputStream fis = new FileInputStream(file)) {
							sendBytes(fis, super.getOs());
						}
					}

				} catch (IOException e) {
					// I/O errors are only printed and no error status follows, since the header
					// may already have been sent.
					e.printStackTrace();
				}
			} else if (inRoot && file.exists() && file.isDirectory() && file.canRead()) {

				File[] files = file.listFiles();
				// The redirect and the links are absolute paths, so they hold with or without a
				// trailing "/" on the request.
				String directoryUrl = realFileName.endsWith("/") ? realFileName
						: realFileName + "/";

				// The first entry whose name contains "index." gives a 302 to it, and nothing else.
				int index = 0;
				// The match is by substring and follows the order listFiles returns, which is not
				// defined, so with several candidates the chosen one can vary.
				while (index < files.length && !files[index].getName().contains("index."))
					index++;

				if (index < files.length) {
					resp.addHeaderLine(IWebServerConfig.HTTP_STATUS_302);
					// For example, a request for "/docs" with "index.html" inside gives Location
					// "/docs/index.html".
					resp.addHeaderLine("Location: " + directoryUrl + files[index].getName());
				} else if (webServerConfig.isDirectoryListView()) {
					resp.addHeaderLine(IWebServerConfig.HTTP_STATUS_200);
					resp.addHeaderLine("Content-type: text/html; charset="
							+ webServerConfig.getDefaultCharset());

					if (!httpMethod.equals(IWebServerConfig.HTTP_METHOD_HEAD)) {
						entityBody = "<html><head><title>Directory Index</title></head>\n";
						entityBody += "<body><h2>Directory: "
								+ file.getName() + "</h2><hr>";

						// Every entry, subdirectories included, becomes a link under directoryUrl.
						for (int i = 0; i < files.length; i++) {
							entityBody += "<a href=\"" + directoryUrl + files[i].getName()
									+ "\">" + files[i].getName()
									+ "</a><br />";
						}

						entityBody += "<br /><hr />\n" + IWebServerConfig.SIGNATURE + "</body>\n</html>";

						// This branch adds no Content-Length, unlike the file and POST branches.
						super.setResponseBody(entityBody.getBytes());
					}

				} else {
					resp.addHeaderLine(IWebServerConfig.HTTP_STATUS_403);
					resp.addHeaderLine("Content-type: text/html; charset="
							+ webServerConfig.getDefaultCharset());

					// The body is built for HEAD as well but is attached only for other methods.
					entityBody = "<html><head><title>Forbidden</title></head><body><h1>Error 403 - Forbidden</h1>" + IWebServerConfig.SIGNATURE + "</body></html>";

					if (!httpMethod.equals(IWebServerConfig.HTTP_METHOD_HEAD)) {
						super.setResponseBody(entityBody.getBytes());
					}

				}

			} else {
				// Missing paths, unreadable paths and paths outside the root all get this same
				// 404.
				resp.addHeaderLine(IWebServerConfig.HTTP_STATUS_404);
				resp.addHeaderLine("Content-type: text/html; charset="
						+ webServerConfig.getDefaultCharset());

				entityBody = "<html><head><title>Not Found</title></head><body><h1>Error 404 - Not Found</h1>" + IWebServerConfig.SIGNATURE + "</body></html>";

				if (!httpMethod.equals(IWebServerConfig.HTTP_METHOD_HEAD)) {
					super.setResponseBody(entityBody.getBytes());
				}

			}
		} else if (httpMethod.equals(IWebServerConfig.HTTP_METHOD_POST)) {

			entityBody = "<html><head><title>POST Request</title></head>";
			entityBody += "<body>";

			// Keys and values come from the request and are written back into HTML, so both are
			// escaped.
			Map<String, String> args = super.getArguments();
			Iterator<String> iter = args.keySet().iterator();
			while (iter.hasNext()) {
				String element = iter.next();
				entityBody += "<strong>" + escapeHtml(element) + "</strong> "
						+ escapeHtml(args.get(element)) + "<br />";
			}

			entityBody += "</body></html>";

			byte[] body = entityBody.getBytes();

			resp.addHeaderLine(IWebServerConfig.HTTP_STATUS_200);
			resp.addHeaderLine("Content-Type: text/html; charset="
					+ webServerConfig.getDefaultCharset());
			// Counts the bytes of the encoded body, not its characters, so it matches what
			// setResponseBody carries.
			resp.addHeaderLine("Content-Length: " + body.length);

			super.setResponseBody(body);
		} else {
			// 500 Internal Server Error
			resp.addHeaderLine(IWebServerConfig.HTTP_STATUS_500);
		}
	}

	// checks that the requested file lies within the server root
	private static boolean isInsideRoot(File root, File file) {
		// Canonical paths resolve ".", ".." and symbolic links, so "root/a/../b" is compared as
		// "root/b".
		try {
			String rootPath = root.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			// The root itself counts as inside, which lets a request for "/" reach the directory
			// branch.
			if (filePath.equals(rootPath))
				return true;
			// The separator is added so that root "/srv/www" does not accept "/srv/www2/x" on
			// prefix alone.
			String prefix = rootPath.endsWith(File.separator) ? rootPath
					: rootPath + File.separator;
			return filePath.startsWith(prefix);
		} catch (IOException e) {
			// A path that cannot be resolved counts as outside, which leads to 404.
			return false;
		}
	}

	// escapes user supplied text before echoing it into HTML
	private static String escapeHtml(String text) {
		// Null passes through, and the string concatenation then prints it as "null".
		if (text == null)
			return null;
		return text.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;");
	}

	protected void preClose() {
	}
}
