package org.mitatra.libjhttpd;

import java.util.StringTokenizer;

/**
 * The header lines of one part of a multipart body.
 */
public class MultipartHeader {

	private String contentType = "";

	private String contentName = null;

	public MultipartHeader(String rawHeader) {
		StringTokenizer lines = new StringTokenizer(rawHeader, "\n");
		while (lines.hasMoreTokens()) {
			// Lines are split on "\n" only, and trim drops the "\r" of CRLF line ends.
			String line = lines.nextToken().trim();
			String lowerLine = line.toLowerCase();
			// The match uses the lower-case copy, but the value is cut from the original line so
			// its case is kept.
			if (lowerLine.startsWith("content-type:"))
				contentType = line.substring("content-type:".length()).trim();
			else if (lowerLine.startsWith("content-disposition:"))
				contentName = RequestHeader.getParameter(line, "name");
		}
	}

	/**
	 * @return the Content-Type of the part, empty when it has none
	 */
	public String getContentType() {
		return contentType;
	}

	/**
	 * @return the name="..." of the part's Content-Disposition
	 */
	public String getContentName() {
		return contentName;
	}
}
