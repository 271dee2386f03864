/*
 * Tests for the request parser that feed it a complete request built in memory. They check that a
 * multipart/form-data body is split into its parts, in order, with their exact bytes, and that
 * other bodies are kept raw. Headers and bodies go through ISO-8859-1 so that every byte value
 * survives.
 */
package org.mitatra.libjhttpd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

public class MyHttpInputStreamParserTest {

	private static byte[] bytes(String text) {
		// ISO-8859-1 maps each char to exactly one byte, so the body length in bytes equals the
		// text length and any byte value can be written.
		return text.getBytes(StandardCharsets.ISO_8859_1);
	}

	private static MyHttpInputStreamParser parse(String head, byte[] body) throws Exception {
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		// Content-Length is taken from the body given, and the empty line after it ends the
		// header, so head must already end with "\r\n".
		request.write(bytes(head + "Content-Length: " + body.length + "\r\n\r\n"));
		request.write(body);
		MyHttpInputStreamParser parser = new MyHttpInputStreamParser(
				new ByteArrayInputStream(request.toByteArray()));
		parser.processData();
		return parser;
	}

	@Test
	public void multipartBodyGivesEachPartInOrderWithItsExactBytes() throws Exception {
		byte[] text = bytes("line1\r\nline2\r\n");
		// The values i % 256 + 3 cover every byte once the cast wraps them: i=253 gives 256, which
		// becomes 0, and i=257 gives 4. So the part holds CR, LF and '-' bytes that the boundary
		// search must not cut on.
		byte[] binary = new byte[258];
		for (int i = 0; i < binary.length; i++)
			binary[i] = (byte) (i % 256 + 3);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(bytes("--xY7\r\nContent-Disposition: form-data; name=\"a\"\r\n\r\n1\r\n"
				+ "--xY7\r\nContent-Disposition: form-data; name=\"b\"\r\n\r\n2\r\n"
				+ "--xY7\r\nContent-Disposition: form-data; name=\"t\"; filename=\"t.txt\"\r\n"
				+ "Content-Type: text/plain\r\n\r\n"));
		body.write(text);
		body.write(bytes("\r\n--xY7\r\nContent-Disposition: form-data; name=\"f\"; filename=\"f\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\n"));
		body.write(binary);
		// This header is in lower case, which checks that Content-Disposition is matched without
		// regard to case.
		body.write(bytes("\r\n--xY7\r\ncontent-disposition: form-data; name=\"c\"\r\n\r\n3\r\n--xY7--\r\n"));

		MyHttpInputStreamParser parser = parse("POST /?Q=Ab HTTP/1.0\r\n"
				+ "Content-Type: multipart/form-data; boundary=xY7\r\n", body.toByteArray());

		String[] names = { "a", "b", "t", "f", "c" };
		byte[][] bodies = { bytes("1"), bytes("2"), text, binary, bytes("3") };
		assertEquals(names.length, parser.getMultiparts().size());
		for (int i = 0; i < names.length; i++) {
			Multipart part = parser.getMultiparts().get(i);
			assertEquals(names[i], part.getHeader().getContentName());
			assertArrayEquals(names[i], bodies[i], part.getContentBody());
		}
		assertEquals("application/octet-stream", parser.getMultiparts().get(3).getHeader()
				.getContentType());
		// The query key "Q" is expected as "q", with its value "Ab" unchanged. The text part t is
		// expected without its final CRLF. The octet-stream part f is expected to give no
		// argument.
		Map<String, String> expected = new TreeMap<String, String>(Map.of("q", "Ab", "a", "1",
				"b", "2", "t", "line1\r\nline2", "c", "3"));
		assertEquals(expected, new TreeMap<String, String>(parser.getArguments()));
	}

	@Test
	public void otherBodyGivesNoPartsAndNoArguments() throws Exception {
		// The body contains "--B\r\n", which looks like a boundary line, yet a non-multipart type
		// must leave it unparsed.
		byte[] body = bytes("a=1&b=--B\r\n");
		MyHttpInputStreamParser parser = parse("POST / HTTP/1.0\r\n"
				+ "Content-Type: application/x-www-form-urlencoded\r\n", body);

		assertTrue(parser.getMultiparts().isEmpty());
		assertTrue(parser.getArguments().isEmpty());
		assertArrayEquals(body, parser.getRawBody());
	}
}
