/*
 * Makes one new SampleHttpRequest per call, bound to the given socket and the shared server
 * config; SampleMain passes this factory to WebServer to use the sample request handling.
 */
package org.mitatra.libjhttpd.sample;

import java.net.Socket;

import org.mitatra.libjhttpd.HttpRequest;
import org.mitatra.libjhttpd.IHttpRequestFactory;
import org.mitatra.libjhttpd.IWebServerConfig;

public class SampleHttpRequestFactory implements IHttpRequestFactory {

	public HttpRequest getNewHttpRequest(Socket socket,
			IWebServerConfig webServerConfig) {
		return new SampleHttpRequest(socket, webServerConfig);
	}

}
