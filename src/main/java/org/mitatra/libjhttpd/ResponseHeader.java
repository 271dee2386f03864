/*
 * Gathers response header lines and writes them once to the stream, each ended by CRLF, then a
 * blank line.
 */
package org.mitatra.libjhttpd;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class ResponseHeader {

	OutputStream os = null;
	
	ArrayList<String> headerLines = new ArrayList<String>();
	
	private boolean isSent = false;
	
	public ResponseHeader(OutputStream os) {
		this.os = os;
	}
	
	public void addHeaderLine(String line) {
		headerLines.add(line);
	}
	
	/**
	 * Without a leading status line, a 500 line is put first; repeat calls write nothing and
	 * return false.
	 */
	public boolean sendHeader() throws IOException{
		if(isSent == false){
			
			if(getResponseCode()==0) {
				headerLines.add(0, IWebServerConfig.HTTP_STATUS_500);
			}
			
			addHeaderLine("Server: " + IWebServerConfig.SIGNATURE);
			
			for(int i=0; i < headerLines.size();i++){
				os.write((headerLines.get(i)+IWebServerConfig.CRLF).getBytes());
			}

			os.write(IWebServerConfig.CRLF.getBytes());
			isSent=true;
			return true;
		}else
			return false;
	}
	
	/**
	 * Three digits after the nine-character prefix: "HTTP/1.0 404 Not Found" gives 404.
	 */
	public int getResponseCode() {
		if(headerLines.get(0).startsWith("HTTP"))
			return Integer.parseInt(headerLines.get(0).substring("HTTP/1.0 ".length(), ("HTTP/1.0 ".length())+3));
		else
			return 0;
	}
	
	public boolean isSent() {
		return isSent;
	}
}
