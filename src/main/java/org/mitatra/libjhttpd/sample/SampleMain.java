package org.mitatra.libjhttpd.sample;

import java.io.IOException;

import org.mitatra.libjhttpd.IWebServerConfig;
import org.mitatra.libjhttpd.WebServer;
import org.mitatra.libjhttpd.WebServerConfig;

public class SampleMain {

	public static void main(String[] args) {

		IWebServerConfig config = new WebServerConfig();

		try {
			// The file is read from the working directory; if it cannot be read, the defaults stay
			// and startup continues.
			config.readConfig("libjhttpd.conf");
		} catch (IOException e) {
			e.printStackTrace();
		}

		// A port given as the first argument overrides Listen from the file.
		if (args.length > 0) {
			config.setPort(args[0]);
		}

		WebServer ws = new WebServer(config, new SampleHttpRequestFactory());
		Thread t = new Thread(ws);
		t.start();

	}

}
