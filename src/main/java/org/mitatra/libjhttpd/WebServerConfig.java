/*
 * Holds the server's settings, starting from built-in defaults that readConfig overwrites line by
 * line; readConfig also fills the extension-to-MIME-type map. Request handling reads the settings
 * through getters, and countUp and countDown keep a shared count of request threads under the
 * object's lock. log prints only while verbose is on, so a Verbose line in the config file decides
 * whether the directives after it are echoed.
 */
package org.mitatra.libjhttpd;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.StringTokenizer;

public class WebServerConfig implements IWebServerConfig {

	/**
	 * Only countUp and countDown change this, both holding the object's lock.
	 */
	private int runningThreads = 0;
	/**
	 * Stays 0 until a Listen directive or setPort sets it.
	 */
	private int port = 0;
	private String serverRoot = ".";
	private String defaultCharset = "ISO-8859-1";
	private String defaultType = "text/plain";
	private boolean directoryListView = false;
	/**
	 * Keys are extensions as written after AddType, values are types; a later AddType for the same
	 * extension replaces the earlier value.
	 */
	private HashMap<String, String> mimeTypes = new HashMap<String, String>();
	private String logFileName = "";

	public void log(String msg) {
		if (isVerbose()) {
			System.out.println(System.currentTimeMillis() + " - " + msg);
		}
	}

	public synchronized void countDown() {
		runningThreads--;
	}

	public synchronized void countUp() {
		runningThreads++;
	}

	public String getDefaultCharset() {
		return defaultCharset;
	}

	public String getLogFileName() {
		return logFileName;
	}

	public String getMimeType() {
		return defaultType;
	}

	/**
	 * The lookup is exact and case-sensitive, and any unmapped extension gets defaultType, so
	 * DefaultType decides the answer for unknown extensions.
	 */
	public String getMimeType(String extension) {
		if (mimeTypes.containsKey(extension)) {
			return mimeTypes.get(extension);
		} else {
			return defaultType;
		}
	}

	/**
	 * Returns the map itself, so a caller that changes it changes later lookups.
	 */
	public HashMap<String, String> getMimeTypes() {
		return mimeTypes;
	}

	public int getPort() {
		return port;
	}

	public int getRunningThreads() {
		return runningThreads;
	}

	public String getServerRoot() {
		return serverRoot;
	}

	public boolean isDirectoryListView() {
		return directoryListView;
	}

	/**
	 * Directive names match case-insensitively and unknown ones are skipped; a directive with no
	 * value throws NoSuchElementException, and a non-numeric Listen throws NumberFormatException;
	 * true is returned once the whole file has been read.
	 */
	public boolean readConfig(String configFile) throws IOException {
		BufferedReader in = new BufferedReader(new FileReader(configFile));
		String currentLine = "";
		String currentToken = "";

		while ((currentLine = in.readLine()) != null) {
			currentLine = currentLine.trim();
			// skip comments and blank lines
			if (currentLine.startsWith("#") || currentLine.length() == 0)
				continue;
			StringTokenizer tokens = new StringTokenizer(currentLine);
			currentToken = tokens.nextToken().trim();

			if (currentToken.equalsIgnoreCase("AddType")) {
				// The first token is the type and every later token is an extension, so "AddType
				// text/html html htm" maps both html and htm to text/html.
				String value = tokens.nextToken().trim();
				while (tokens.hasMoreTokens()) {
					String key = tokens.nextToken().trim();
					mimeTypes.put(key, value);
					log("AddType(" + key + ", " + value + ")");
				}
			} else if (currentToken.equalsIgnoreCase("ServerRoot")) {
				serverRoot = tokens.nextToken().trim();
				log("ServerRoot(" + serverRoot + ")");
			} else if (currentToken.equalsIgnoreCase("Listen")) {
				port = Integer.parseInt(tokens.nextToken().trim());
				log("Listen(" + port + ")");
			} else if (currentToken.equalsIgnoreCase("AddDefaultCharset")) {
				defaultCharset = tokens.nextToken().trim();
				log("AddDefaultCharset(" + defaultCharset + ")");
			} else if (currentToken.equalsIgnoreCase("DefaultType")) {
				defaultType = tokens.nextToken().trim();
				log("DefaultType(" + defaultType + ")");
			} else if (currentToken.equalsIgnoreCase("DirectoryListView")) {
				// Any value other than "yes" (in any case) turns listing off.
				if (tokens.nextToken().trim().equalsIgnoreCase("yes")) {
					directoryListView = true;
				} else {
					directoryListView = false;
				}
				log("DirectoryListView(" + directoryListView + ")");
			} else if (currentToken.equalsIgnoreCase("LogFile")) {
				logFileName = tokens.nextToken().trim();
				log("LogFile(" + logFileName + ")");
			} else if (currentToken.equalsIgnoreCase("Verbose")) {
				// Only "true" turns logging on, and it takes effect for the lines read after this
				// one.
				if (tokens.nextToken().trim().equalsIgnoreCase("true")) {
					beVerbose(true);
				} else {
					beVerbose(false);
				}
			}

		}
		in.close();
		return true;
	}

	public void setLogFileName(String logFileName) {
		this.logFileName = logFileName;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setPort(String port) {
		// Non-numeric text throws NumberFormatException and leaves the port unchanged.
		this.port = Integer.parseInt(port);
	}

	/**
	 * Off by default, so the directives read before any Verbose line are not logged.
	 */
	private boolean verbose = false;

	public void beVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	public boolean isVerbose() {
		return verbose;
	}
}
