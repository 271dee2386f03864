package org.mitatra.libjhttpd;

/**
 * One part of a multipart/form-data body: its header and its exact body bytes.
 */
public class Multipart {

	private MultipartHeader header;

	private byte[] contentBody;

	public Multipart(String header, byte[] body) {
		this.header = new MultipartHeader(header);
		// The array is stored, not copied, so getContentBody hands out this same array.
		this.contentBody = body;
	}

	public MultipartHeader getHeader() {
		return header;
	}

	public byte[] getContentBody() {
		return contentBody;
	}
}
