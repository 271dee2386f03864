package org.mitatra.libjhttpd;

import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * The parsed header of an incoming request: the request line and the header fields, one per line.
 */
public class RequestHeader {

	/**
	 * The value of a parameter such as boundary=... or name="..." in a header field value, without
	 * quotes, or null when the field or the parameter is absent.
	 */
	static String getParameter(String fieldValue, String name) {
		// Tokens are split on ";" and the first starting with name= wins. The name must be lower
		// case, as only the token is lowered. Every quote is removed, so name="a" gives a.
		if (fieldValue != null) {
			StringTokenizer tokens = new StringTokenizer(fieldValue, ";");
			while (tokens.hasMoreTokens()) {
				String token = tokens.nextToken().trim();
				if (token.toLowerCase().startsWith(name + "="))
					return token.substring(name.length() + 1).replace("\"", "");
			}
		}
		return null;
	}

	private String method = null;

	private String url = null;

	private String arguments = "";

	private String httpVersion = null;

	/**
	 * The header fields, keyed by their name in lower case
	 */
	private HashMap<String, String> fields = new HashMap<String, String>();

	/**
	 * @param rawHeader
	 *            the request line, then one header field per line
	 */
	public RequestHeader(String rawHeader) {
		StringTokenizer lines = new StringTokenizer(rawHeader, "\n");

		if (lines.hasMoreTokens()) {
			// The default delimiters include "\r", so a CRLF request line still gives "HTTP/1.0"
			// as the version.
			StringTokenizer tokens = new StringTokenizer(lines.nextToken());
			if (tokens.hasMoreTokens())
				method = tokens.nextToken();
			if (tokens.hasMoreTokens()) {
				url = tokens.nextToken();
				// The first '?' splits path from query: "/a.htm?x=1" gives url "/a.htm" and
				// arguments "x=1".
				int query = url.indexOf('?');
				if (query >= 0) {
					arguments = url.substring(query + 1);
					url = url.substring(0, query);
				}
			}
			if (tokens.hasMoreTokens())
				httpVersion = tokens.nextToken();
		}

		while (lines.hasMoreTokens()) {
			String line = lines.nextToken();
			int colon = line.indexOf(':');
			// Lines without a colon, such as the lone "\r" of the blank line, are skipped. A
			// repeated field keeps its last value.
			if (colon > 0)
				fields.put(line.substring(0, colon).trim().toLowerCase(),
						line.substring(colon + 1).trim());
		}
	}

	public String getMethod() {
		return method;
	}

	/**
	 * @return the path of the request, without the query
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * @return the query after "?", empty when there is none
	 */
	public String getArguments() {
		return arguments;
	}

	public String getHttpVersion() {
		return httpVersion;
	}

	public String getReferer() {
		return fields.get("referer");
	}

	public String getUserAgent() {
		return fields.get("user-agent");
	}

	/**
	 * @return the boundary of a multipart Content-Type, or null when there is none
	 */
	public String getContentTypeBoundary() {
		return getParameter(fields.get("content-type"), "boundary");
	}
}
