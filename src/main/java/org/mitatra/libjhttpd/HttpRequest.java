package org.mitatra.libjhttpd;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Calendar;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Base class for the handling of a single http connection
 */
public abstract class HttpRequest implements Runnable {

	/**
	 * Copies the file stream to the output stream to serve static content
	 * 
	 * @param fis
	 * @param os
	 * @throws IOException
	 */
	protected static void sendBytes(FileInputStream fis, OutputStream os)
			throws IOException {
		/*
		 * write the file to the output to serve static content
		 */
		byte[] buffer = new byte[1024];
		// The loop copies in 1024-byte chunks until read returns -1. Neither stream is closed
		// here, so the caller keeps ownership of both.
		int bytes = 0;
		while ((bytes = fis.read(buffer)) != -1) // read until EOF
			os.write(buffer, 0, bytes);
	}

	/**
	 * A Socket which holds the new connection
	 */
	private Socket socket;
	/**
	 * The server config class
	 */
	private IWebServerConfig webServerConfig;

	/**
	 * The header of the incoming data (from the client/browser)
	 */
	private RequestHeader requestHeader = null;

	/** 
	 * The header of the outgoing data (to the client/browser)
	 */
	private ResponseHeader responseHeader = null;

	/**
	 * The body of the outgoing data (to the client/browser)
	 */
	private byte[] responseBody = null;
	
	/**
	 * The raw body of the incoming data (from the client/browser)
	 */
	private byte[] requestBody = null;
	
	/**
	 * The remote InetSocketAddess of the client
	 */
	private InetSocketAddress remoteInetSocketAddress = null;
	
	
	/**
	 * Stays null until processRequest has parsed the request, so it is still null during
	 * postConnect.
	 */
	private Map<String, String> arguments = null;
	
	/**
	 * Filled at the same point as arguments, with the parts of a multipart body in the order they
	 * were read.
	 */
	private Vector<Multipart> multiparts = null;
	
	/**
	 * Constructor for every new http request
	 * 
	 * @param socket
	 *            the socket which is used as the connection to the client
	 * @param webServerConfig
	 *            the server config
	 */
	public HttpRequest(Socket socket, IWebServerConfig webServerConfig) {
		this.socket = socket;
		this.webServerConfig = webServerConfig;
	}

	/**
	 * Looks up the mime type by the last suffix of the file name, for example: .jpg = image/jpeg
	 * 
	 * @param fileName
	 *            the file name
	 * @return the mime type of the file
	 */
	protected String contentType(String fileName) {
		// Only the text after the last dot is used, e.g. "archive.tar.gz" gives "gz". A name with
		// no dot is passed on whole as the extension.
		StringTokenizer tokens = new StringTokenizer(fileName, ".");
		String currentToken = "";
		while (tokens.hasMoreTokens()) {
			currentToken = tokens.nextToken();
		}

		return webServerConfig.getMimeType(currentToken);
	}
	
	
	
	
	public Map<String, String> getArguments() {
		return arguments;
	}


	public Vector<Multipart> getMultiparts() {
		return multiparts;
	}


	/**
	 * The remote address is looked up once and cached. getRemotePort shares the same cached value.
	 */
	public InetAddress getRemoteAddress() {
		if(remoteInetSocketAddress==null) {
			SocketAddress sa = socket.getRemoteSocketAddress();
			if(sa instanceof InetSocketAddress) {
				remoteInetSocketAddress = (InetSocketAddress) sa;
			}
		}
		
		return remoteInetSocketAddress.getAddress();
	}
	
	
	public int getRemotePort() {
		if(remoteInetSocketAddress==null) {
			SocketAddress sa = socket.getRemoteSocketAddress();
			if(sa instanceof InetSocketAddress) {
				remoteInetSocketAddress = (InetSocketAddress) sa;
			}
		}
		
		return remoteInetSocketAddress.getPort();
		
	}
	
	//// built in getters / setters /////////////////////////////



	/**
	 * getter for request header
	 * 
	 * @return the RequestHeader of the connection
	 */
	public RequestHeader getRequestHeader() {
		return requestHeader;
	}

	/**
	 * getter for response body
	 * 
	 * @return the response body
	 */
	public byte[] getResponseBody() {
		return responseBody;
	}

	/**
	 * getter for response header
	 * 
	 * @return the response header
	 */
	public ResponseHeader getResponseHeader() {
		return responseHeader;
	}

	/**
	 * a private logging method
	 */
	private void logRequest() {
		
		// Logging is on only when a log file name of non-zero length is set. The file is opened in
		// append mode for each request, so every request adds one line.
		if(webServerConfig.getLogFileName().length()>0) {
			
			try {
				FileWriter fw = new FileWriter(webServerConfig.getLogFileName(), true);
				BufferedWriter bw = new BufferedWriter(fw);
				StringBuilder sb = new StringBuilder();
				sb.append(getRemoteAddress().toString());
				sb.append(" - - ");
				
				Calendar rightNow = Calendar.getInstance();

					// apache common log format
					sb.append("[");
					sb.append(rightNow.get(Calendar.DAY_OF_MONTH));
					sb.append("/");
					// Calendar.MONTH is zero based
					sb.append(rightNow.get(Calendar.MONTH) + 1);
					sb.append("/");
					sb.append(rightNow.get(Calendar.YEAR)+ ":");
					sb.append(rightNow.get(Calendar.HOUR_OF_DAY));
					sb.append(":");
					sb.append(rightNow.get(Calendar.MINUTE));
					sb.append(":");
					sb.append(rightNow.get(Calendar.SECOND));
					sb.append(" ");

					// ZONE_OFFSET is in milliseconds and is turned into minutes, then printed as a
					// sign, two hour digits and two minute digits. For example, 330 minutes gives
					// "+0530" and -210 minutes gives "-0330".
					int zoneMinutes = rightNow.get(Calendar.ZONE_OFFSET) / (1000*60);
					sb.append(String.format("%+03d%02d", zoneMinutes / 60, Math.abs(zoneMinutes % 60)));
					sb.append("] ");
				
				
			
	
				sb.append("\"");
			
				// Each missing request field is written as "-" so the line keeps a fixed number of
				// fields. With no request header at all, a placeholder request line is written
				// instead.
				if(requestHeader != null) {
					if(requestHeader.getMethod() != null) {
						sb.append(requestHeader.getMethod());
					}else
						sb.append("-");
					
					sb.append(" ");
					
					if(requestHeader.getUrl() != null) {
						sb.append(requestHeader.getUrl());
					}else 
						sb.append("-");
					
					sb.append(" ");
					
					if(requestHeader.getArguments() != null) {
						sb.append(requestHeader.getArguments());
					}else 
						sb.append("-");
					
					sb.append(" ");
						
					
					if(requestHeader.getHttpVersion() != null) {
						sb.append(requestHeader.getHttpVersion());
					}else
						sb.append("-");
							
					sb.append(" ");
				}else
					sb.append("UNKNOWN HTTP/X.X ");
				
				
				// "000" marks a request that ended without any response header.
				if(responseHeader!=null)
					sb.append(responseHeader.getResponseCode());
				else
					sb.append("000");
					
					sb.append("\" ");
					
					// Only the length of responseBody is counted. Bytes a handler wrote straight
					// to getOs() do not show up here.
					if(responseBody!=null)
						sb.append(responseBody.length);
					else 
						sb.append("0"); 
					
					sb.append(" \"");
					
					if(requestHeader!=null) {
						if(requestHeader.getReferer() != null) {
							sb.append(requestHeader.getReferer());
						}else
							sb.append("-");
						
						sb.append("\" \"");
						
						if(requestHeader.getUserAgent() != null) {
							sb.append(requestHeader.getUserAgent() + "\"");
						}else
							sb.append("-\"");
					}else
						sb.append("-\" \"-\"");
					
				sb.append("\n");
				
				bw.write(sb.toString());
				
				sb = null;
				
				bw.close();
			
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Called once the streams are open and the default response header exists, but before the
	 * request is read, so requestHeader and arguments are still null.
	 */
	protected abstract void postConnect();
	
	/**
	 * Called after the request is parsed. It may fill responseHeader and responseBody, or send the
	 * response itself through getOs().
	 */
	protected abstract void postRequest();

	/**
	 * Called after the response is sent and logged, while the socket is still open.
	 */
	protected abstract void preClose();
	
	
	/**
	 * Set in processRequest and exposed through getOs, so handlers can write to the client
	 * directly.
	 */
	private OutputStream os = null;

	
	/**
	 * The main processing method for the connection and request
	 * 
	 * @throws Exception
	 *             Generic exception in case of failure.
	 */
	private void processRequest() throws Exception {

		InputStream is = null;
		
		MyHttpInputStreamParser mhs = null;
		
		try {
			is = socket.getInputStream();
			os = socket.getOutputStream();

			webServerConfig.log("HttpRequest - processRequest() - new Request from: " + socket.getRemoteSocketAddress());

			//create a default http header, to be filled up from upstairs
			responseHeader = new ResponseHeader(os);
			
			//////// POST CONNECT AREA
			
			postConnect();
			
			// processData blocks until the blank line ending the header and Content-Length bytes
			// of body have been read.
			mhs = new MyHttpInputStreamParser(is);
			
			mhs.processData();
			
			webServerConfig.log("HttpRequest - processRequest() - request line: " + mhs.getHeader().getMethod() + " " + mhs.getHeader().getUrl() + " " + mhs.getHeader().getHttpVersion());
			
			//// POST REQUEST AREA
			// set the parsed request header & body to this http request
			
			requestHeader = mhs.getHeader();
			arguments = mhs.getArguments();
			multiparts = mhs.getMultiparts();
			requestBody = mhs.getRawBody();
			
			postRequest();
			
			
			// if somebody forgot to write the header to the connection, lets
			// handle it here
			if (responseHeader.isSent() == false) {
				// send the header if its not sent by somebody else before
				if (responseBody == null)
					responseHeader.addHeaderLine("Content-Length: 0");
				else
					responseHeader.addHeaderLine("Content-Length: "
							+ responseBody.length);

				// Content-Length is added only on this path. A handler that sends the header
				// itself has to add its own.
				responseHeader.sendHeader();

				// send the content (if not null)
				if (responseBody != null)
					os.write(responseBody);

			}
			
			// Logging comes after the response is sent, so the status code in the log is the one
			// that went out.
			logRequest();

			preClose();
			
		} finally {
			// cleanup ..
			is.close();
			os.close();
			socket.close();
			// Sits in finally to balance the countUp that WebServer makes before starting this
			// thread.
			webServerConfig.countDown();
		}
	}

	/**
	 * Class entry point during thread execution
	 */
	public void run() {
		// Exceptions end the thread after their stack trace is printed. Nothing is sent to the
		// client from here.
		try {
			processRequest();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * setter for request header
	 * 
	 * @param requestHeader
	 *            the request header of the connection
	 */
	public void setRequestHeader(RequestHeader requestHeader) {
		this.requestHeader = requestHeader;
	}
	
	/**
	 * setter for response body
	 * 
	 * @param responseBody
	 *            the response body of the connection
	 */
	public void setResponseBody(byte[] responseBody) {
		this.responseBody = responseBody;
	}

	/**
	 * setter for response header
	 * 
	 * @param responseHeader
	 *            the response header of the connection
	 */
	public void setResponseHeader(ResponseHeader responseHeader) {
		this.responseHeader = responseHeader;
	}

	public OutputStream getOs() {
		return os;
	}

	public byte[] getRequestBody() {
		return requestBody;
	}


}
