/*
 * Starts the sample server: it loads the config file, lets the first command-line argument
 * override the port, runs WebServer on its own thread with the sample factory, and then reads
 * console commands. Those commands print the shared config and the server state while requests are
 * being served.
 */
package org.mitatra.libjhttpd.sample;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.TreeSet;

import org.mitatra.libjhttpd.IWebServerConfig;
import org.mitatra.libjhttpd.WebServer;
import org.mitatra.libjhttpd.WebServerConfig;

public class SampleMain {

	public static void main(String[] args) {

		IWebServerConfig config = new WebServerConfig();

		try {
			// A missing or unreadable file is only printed, and the server still starts on the
			// defaults, with port 0 unless an argument sets it.
			config.readConfig(IWebServerConfig.CONFIG_FILE);
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (args.length > 0) {
			// Runs after readConfig, so the argument wins over Listen; text that is not a number
			// throws NumberFormatException and ends main before the server starts.
			config.setPort(args[0]);
		}

		WebServer ws = new WebServer(config, new SampleHttpRequestFactory());
		Thread t = new Thread(ws);
		t.start();

		// Terminal commands, one a line; the end of the input leaves the server serving.
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String command = null;
		try {
			// Commands match case-insensitively after trimming, and unknown lines are ignored.
			while ((command = in.readLine()) != null) {
				command = command.trim();
				if (command.equalsIgnoreCase(IWebServerConfig.CMD_QUIT)) {
					// Ends the whole JVM, and the server thread with it.
					System.exit(0);
				} else if (command.equalsIgnoreCase(IWebServerConfig.CMD_MIME)) {
					// Prints the mapped types, not the extensions, sorted and with duplicates
					// dropped by the TreeSet.
					System.out.println(String.join(" ",
							new TreeSet<String>(config.getMimeTypes().values())));
				} else if (command.equalsIgnoreCase(IWebServerConfig.CMD_CONFIG)) {
					// Printed under the same directive names that readConfig accepts.
					System.out.println("Listen " + config.getPort());
					System.out.println("ServerRoot " + config.getServerRoot());
					System.out.println("DefaultType " + config.getMimeType());
					System.out.println("AddDefaultCharset " + config.getDefaultCharset());
					System.out.println("DirectoryListView " + (config.isDirectoryListView() ? "yes" : "no"));
					System.out.println("LogFile " + config.getLogFileName());
					System.out.println("Verbose " + config.isVerbose());
				} else if (command.equalsIgnoreCase(IWebServerConfig.CMD_STATUS)) {
					// The thread count comes from the config's shared counter, not from the server
					// object.
					System.out.println("running " + ws.isRunning() + ", request threads "
							+ config.getRunningThreads());
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

}
