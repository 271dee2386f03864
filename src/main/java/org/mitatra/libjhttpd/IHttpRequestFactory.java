/*
 * Creates the HttpRequest handler for each accepted socket and config.
 */
package org.mitatra.libjhttpd;

import java.net.Socket;

public interface IHttpRequestFactory {

	public HttpRequest getNewHttpRequest(Socket socket,IWebServerConfig webServerConfig);
	
}
