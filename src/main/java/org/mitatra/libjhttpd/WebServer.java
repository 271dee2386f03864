package org.mitatra.libjhttpd;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Accepts connections and hands each one to a request object from the factory, running it on its
 * own thread.
 */
public class WebServer implements Runnable {

	private IHttpRequestFactory httpRequestFactory;

	private IWebServerConfig webServerConfig;
	
	private boolean running = true;
	
	/**
	 * Create the server.
	 * 
	 * @param webServerConfig
	 *            the server config
	 * @param hrf
	 *            the factory which creates the http request handlers
	 */
	public WebServer(IWebServerConfig webServerConfig, IHttpRequestFactory hrf) {
		super();
		this.webServerConfig = webServerConfig;
		this.httpRequestFactory = hrf;
		this.webServerConfig.log("WebServer - Constructor - HttpRequestFactory: " + httpRequestFactory.getClass().getCanonicalName());
	}

	/**
	 * Main loop of the server.Each connection is handled in an own Thread.
	 * <code> </code>{@link Thread}<code>(new </code>{@link HttpRequest}<code> </code>{@link Socket} <code>);</code>
	 */

	public void run() {
		
		ServerSocket listenSocket = null;
		
		webServerConfig.log("WebServer - run() - trying to establish ListenSocket on port: " + webServerConfig.getPort());
		
		try {
			listenSocket = new ServerSocket(webServerConfig.getPort());
			webServerConfig.log("WebServer - run() - ListenSocket established on port: " + webServerConfig.getPort());
		} catch (IOException e) {
			e.printStackTrace();
			// without a listen socket there is nothing to serve
			running = false;
			return;
		}

		// While running is false the loop keeps turning without accepting. Setting it to true
		// again resumes accepting.
		while (true) {
			
			if(running) {
				Socket connectionSocket = null;
				// new connection
	
				try {
					connectionSocket = listenSocket.accept();
				} catch (IOException e) {
					e.printStackTrace();
					continue;
				}
				
				HttpRequest request = null;
				
				try {
					// An exception from the factory is printed here, and the loop still goes on to
					// start the thread.
					request = httpRequestFactory.getNewHttpRequest(connectionSocket,
							webServerConfig);
					
					webServerConfig.log("WebServer - run() - new http request class instantiated: " + request.getClass().getCanonicalName());
					
				} catch (Exception e) {
					e.printStackTrace();
				}
	
				// establish thread
				Thread thread = new Thread(request);
				// Counted before start so the thread is included before it runs. HttpRequest
				// counts down when it finishes.
				webServerConfig.countUp();
				thread.start();
				
			}
		}
	}

	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}
	
	

}
