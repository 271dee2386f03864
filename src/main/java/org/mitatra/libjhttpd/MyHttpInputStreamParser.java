/*
 * Reads one HTTP request from a stream: the header lines up to the blank line, then Content-Length
 * body bytes, then, when the header names a multipart boundary, the body split into Multipart
 * objects, and last a name-to-value map built from the query and the text parts. processData must
 * run first, since each step feeds the next and the getters only expose its results.
 */
package org.mitatra.libjhttpd;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

class MyHttpInputStreamParser {

	/**
	 * Turns each byte into one char and returns the text before a \r\n pair, without it; at end of
	 * stream it returns what was read, so an empty string also ends the callers' loops.
	 */
	private static String crlfReadline(InputStream is) throws IOException {
		
		int buffer = -1;
		String currentLine = "";
		while((buffer = is.read()) != -1) {
			if(buffer == '\r') {
				if(is.read() == '\n') { // \r\n ends the line
					return currentLine;
				}else {
					currentLine += "\n";
				}
			}else{
				currentLine += (char)buffer;
			}
		}
		return currentLine;
	}
	
	/**
	 * Collects bytes until a line that starts with the boundary, with or without a leading --,
	 * then drops the last two bytes before that line; for "abc\r\n--XYZ\r\n" and boundary XYZ it
	 * returns "abc". At end of stream it returns all bytes gathered.
	 */
	private static byte[] readToBoundary(InputStream is, String boundary)
			throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int buffer = -1;
		while ((buffer = is.read()) != -1) {
			if (buffer == '\n') {
				baos.write(buffer);
				// each following line, up to and with its \n, is compared with the boundary, so
				// the boundary line is taken from the stream with the part
				while ((buffer = is.read()) != -1) {
					line.write(buffer);
					if (buffer == '\n') {
						String cl = new String(line.toByteArray());
						
						if (cl.startsWith(boundary) || cl
								.startsWith(("--"+boundary))) {
							return Arrays.copyOf(baos.toByteArray(),
									baos.toByteArray().length - 2);
						}
						baos.write(line.toByteArray());
						line = new ByteArrayOutputStream();
					}
				}
			} else {
				baos.write(buffer);
			}
		}

		return baos.toByteArray();
	}

	private Map<String, String> arguments = new HashMap<String, String>();
	
	private int contentLength = 0;
	
	
	
	private RequestHeader header = null;
	
	private InputStream is;
	
	private Vector<Multipart> multiparts = new Vector<Multipart>();
	
	private boolean parsed = false;
	
	private byte[] rawBody = new byte[1];
	private String rawHeader = "";
	
	public MyHttpInputStreamParser(InputStream is) {
		this.is = is;
	}

	public Map<String, String> getArguments() {
		return arguments;
	}

	public Vector<Multipart> getMultiparts() {
		return multiparts;
	}

	byte[] getRawBody() {
		if (parsed) {
			return rawBody;
		} else
			throw new IllegalStateException("The Data wasn't parsed. Use processData() first!");
	}

	String getRawHeader() {
		if (parsed) {
			return rawHeader;
		} else
			throw new IllegalStateException("The Data wasn't parsed. Use processData() first!");
	}

	/**
	 * Splits the query on & and each pair on =; "A=1=2&b" gives a=1 and b empty. Query names are
	 * lowercased, part names are not, and a later pair or text part with the same name replaces
	 * the earlier value.
	 */
	private void parseArguments() {

		String getArgs = header.getArguments();
		StringTokenizer token = new StringTokenizer(getArgs, "&");
		while (token.hasMoreTokens()) {
			String ct = token.nextToken().trim();
			StringTokenizer token2 = new StringTokenizer(ct, "=");
			String name = "";
			String value = "";

			if (token2.hasMoreTokens())
				name = token2.nextToken().toLowerCase().trim();
			if (token2.hasMoreTokens())
				value = token2.nextToken().trim();
			arguments.put(name, value);
		}

		for (int i = 0; i < multiparts.size(); i++) {
			Multipart mp = multiparts.get(i);
			if (mp.getHeader().getContentType().contains("text")
					|| mp.getHeader().getContentType().length() < 1) {
				String name = mp.getHeader().getContentName();
				String value = new String(mp.getContentBody());
				value = value.trim();
				arguments.put(name, value);
			}

		}
	}

	private byte[] parseBody() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int remaining = contentLength;
		// Asks only for the bytes still owed, so no read waits past the body on the open
		// connection; 2500 bytes come as 1024, 1024 and 452.
		while (remaining > 0) {
			int read = is.read(buffer, 0, Math.min(buffer.length, remaining));
			if (read == -1)
				break;
			baos.write(buffer, 0, read);
			remaining -= read;
		}

		return baos.toByteArray();

	}

	private String parseHeader() throws IOException {

		StringBuilder sb = new StringBuilder();

		String headerLine = "";

		// Stops at the blank line or end of stream; the request line stays first.
		while ((headerLine = crlfReadline(
				is)).length() != 0) {
			sb.append(headerLine + "\n");
			// The number is cut from a fixed offset, so it reads right only when the line starts
			// with this exact, case-sensitive text; a non-numeric value throws
			// NumberFormatException, which processData does not catch.
			if (headerLine.contains("Content-Length: "))
				contentLength = Integer.parseInt(headerLine.substring(
						"Content-Length: ".length(),
						headerLine.length()));
		}

		return sb.toString();
	}

	private void parseMultiparts(String boundary) throws IOException {
		ByteArrayInputStream bais = new ByteArrayInputStream(
				rawBody);

		String cl = "";
		StringBuilder sb = new StringBuilder();
		byte[] body = null;

		// Lines before the first boundary line, and that line itself, end up in the first part's
		// header text.
		while (bais.available() > 0 && (cl = crlfReadline(bais)).length() !=0) {
			sb.append(cl);
			sb.append("\n");
			if (cl.contains(boundary)) {
				// readToBoundary takes the boundary line that ends a part, so the next part
				// starts with its header lines; the closing boundary ends the body
				do {
					while ((cl = crlfReadline(
							bais)).length() != 0) {
						sb.append(cl);
						sb.append("\n");
					}
					body = readToBoundary(bais, boundary);
					Multipart mp = new Multipart(sb.toString(),
							body);
					multiparts.add(mp);
					sb = new StringBuilder();
					body = null;
				} while (bais.available() > 0);
			}
		}

	}

	public void processData() {

		try {
			rawHeader = parseHeader();
			header = new RequestHeader(
					rawHeader);
			rawBody = parseBody();
			if (header.getContentTypeBoundary() != null)
				parseMultiparts(header
						.getContentTypeBoundary());
			parseArguments();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Set even after an IOException, so the getters then return partial results, such as the
		// initial one-byte rawBody.
		parsed = true;
	}
	
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("MyHttpInputStreamParser [ Parsed?:");
		sb.append(parsed);
		sb.append(" - Header: ");
		sb.append(header);
		sb.append(" - Multiparts: ");
		for (int i = 0; i < multiparts.size(); i++) {
			sb.append(multiparts.get(i));
		}
		
		sb.append(" ]");
		return sb.toString();
		
	}

	public RequestHeader getHeader() {
		return header;
	}
	
}
