package org.mitatra.libjhttpd;

import java.io.IOException;
import java.util.HashMap;

/**
 * Holds the server settings, the running-thread counter, logging, and the HTTP constants shared by
 * the classes of this package.
 */
public interface IWebServerConfig {
	
	//return the server root / document directory
	//which documents are visible to the clients
	public String getServerRoot();

	// return the port which is the server listening on
	public int getPort();
	
	//set the port where the server is listening on
	public void setPort(int port);
	
	//set the port where the server is listening on
	public void setPort(String port);

	// get the default mime type, for extensions without their own
	public String getMimeType();

	// get the mime type of a given file extension (e.g. image/jpeg for jpg)
	public String getMimeType(String extension);
	
	// get all mime types (filextension, mimetype)
	public HashMap<String,String> getMimeTypes();

	// read the configuration from the given file
	public boolean readConfig(String cfgFilename) throws IOException;

	// count the running request threads up..
	public void countUp();

	// ..count down and set the free space for run()
	public void countDown();

	/**
	 * The number of request threads between countUp and countDown.
	 */
	public int getRunningThreads();

	public boolean isDirectoryListView();
	
	public String getDefaultCharset();
	
	/**
	 * A name of length zero turns request logging off in HttpRequest.
	 */
	public String getLogFileName();
	
	public void setLogFileName(String logFileName);
	
	public boolean isVerbose();
	
	public void beVerbose(boolean verbose);
	
	public void log(String message);

	
	/**
	 * Ends every header line, and on its own ends the header block in ResponseHeader.
	 */
	String CRLF = "\r\n";

	
	//terminal commands
	/*
	 * exit program
	 */
	String CMD_QUIT = "QUIT";
	/*
	 * return supported mime types seperated by spaces
	 */
	String CMD_MIME = "MIME";
	/*
	 * return current configuration
	 */
	String CMD_CONFIG = "CONFIG";
	
	// name of the configuration file
	String CONFIG_FILE = "libjhttpd.conf";


	
	String HTTP_METHOD_OPTIONS = "OPTIONS";
	String HTTP_METHOD_GET = "GET";
	String HTTP_METHOD_HEAD = "HEAD";
	String HTTP_METHOD_POST= "POST";
	String HTTP_METHOD_PUT= "PUT";
	String HTTP_METHOD_DELETE= "DELETE";
	String HTTP_METHOD_TRACE= "TRACE";
	String HTTP_METHOD_CONNECT = "CONNECT";
	
	///////HTTP RESPONSE HANDLERS /////////////
	// http definitions
	// http status codes
	String PRODUCT_NAME = "libjhttpd";
	String PRODUCT_VERSION = "0.2";
	/**
	 * Sent as the Server header line with every response header.
	 */
	String SIGNATURE = PRODUCT_NAME + " " + PRODUCT_VERSION + " HTTP 1.0 Server";
	/**
	 * Every status line keeps the form "HTTP/1.0 " plus a three-digit code.
	 * ResponseHeader.getResponseCode reads the code from characters 9 to 11, so new constants must
	 * keep this layout.
	 */
	String HTTP_STATUS_100 = "HTTP/1.0 100 Continue";
	String HTTP_STATUS_101 = "HTTP/1.0 101 Switching Protocols";
	String HTTP_STATUS_200 = "HTTP/1.0 200 OK";
	String HTTP_STATUS_201 = "HTTP/1.0 201 Created";
	String HTTP_STATUS_202 = "HTTP/1.0 202 Accepted";
	String HTTP_STATUS_203 = "HTTP/1.0 203 Non-Authoritative Information";
	String HTTP_STATUS_204 = "HTTP/1.0 204 No Content";
	String HTTP_STATUS_205 = "HTTP/1.0 205 Reset Content";
	String HTTP_STATUS_206 = "HTTP/1.0 206 Partial Content";
	String HTTP_STATUS_300 = "HTTP/1.0 300 Multiple Choices";
	String HTTP_STATUS_301 = "HTTP/1.0 301 Moved Permanently";
	String HTTP_STATUS_302 = "HTTP/1.0 302 Moved Temporarily";
	String HTTP_STATUS_303 = "HTTP/1.0 303 See Other";
	String HTTP_STATUS_304 = "HTTP/1.0 304 Not Modified";
	String HTTP_STATUS_305 = "HTTP/1.0 305 Use Proxy";
	String HTTP_STATUS_306 = "HTTP/1.0 306 (Unused)";
	String HTTP_STATUS_307 = "HTTP/1.0 307 Temporary Redirect";
	String HTTP_STATUS_400 = "HTTP/1.0 400 Bad Request";
	String HTTP_STATUS_401 = "HTTP/1.0 401 Unauthorized";
	String HTTP_STATUS_402 = "HTTP/1.0 402 Payment Required";
	String HTTP_STATUS_403 = "HTTP/1.0 403 Forbidden";
	String HTTP_STATUS_404 = "HTTP/1.0 404 Not Found";
	String HTTP_STATUS_405 = "HTTP/1.0 405 Method Not Allowed";
	String HTTP_STATUS_406 = "HTTP/1.0 406 Not Acceptable";
	String HTTP_STATUS_407 = "HTTP/1.0 407 Proxy Authentication Required";
	String HTTP_STATUS_408 = "HTTP/1.0 408 Request Timeout";
	String HTTP_STATUS_409 = "HTTP/1.0 409 Conflict";
	String HTTP_STATUS_410 = "HTTP/1.0 410 Gone";
	String HTTP_STATUS_411 = "HTTP/1.0 411 Length Required";
	String HTTP_STATUS_412 = "HTTP/1.0 412 Precondition Failed";
	String HTTP_STATUS_413 = "HTTP/1.0 413 Request Entity Too Large";
	String HTTP_STATUS_414 = "HTTP/1.0 414 Request-URI Too Long";
	String HTTP_STATUS_415 = "HTTP/1.0 415 Unsupported Media Type";
	String HTTP_STATUS_416 = "HTTP/1.0 416 Requested Range Not Satisfiable";
	String HTTP_STATUS_417 = "HTTP/1.0 417 Expectation Failed";
	String HTTP_STATUS_500 = "HTTP/1.0 500 Internal Server Error";
	String HTTP_STATUS_501 = "HTTP/1.0 501 Not Implemented";
	String HTTP_STATUS_502 = "HTTP/1.0 502 Bad Gateway";
	String HTTP_STATUS_503 = "HTTP/1.0 503 Service Unavailable";
	String HTTP_STATUS_504 = "HTTP/1.0 504 Gateway Timeout";
	String HTTP_STATUS_505 = "HTTP/1.0 505 HTTP Version Not Supported";
	
	/*
	 * return current web server status
	 */
	String CMD_STATUS = "STATUS";
}
