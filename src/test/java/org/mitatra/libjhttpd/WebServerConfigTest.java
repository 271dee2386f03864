/*
 * Tests that read a configuration file written to a temporary folder. One test checks how repeated
 * AddType and Listen lines are resolved, how DefaultType is used, and what Verbose prints to the
 * console, which it captures. The other checks the exception thrown for a directive with no value.
 */
package org.mitatra.libjhttpd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.NoSuchElementException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WebServerConfigTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private WebServerConfig read(String text) throws Exception {
		File file = folder.newFile();
		Files.write(file.toPath(), text.getBytes());
		WebServerConfig config = new WebServerConfig();
		config.readConfig(file.getPath());
		return config;
	}

	@Test
	public void readConfigMapsEveryExtensionAndLetsTheLaterLineWin() throws Exception {
		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Console output is redirected to check the Verbose echo, and it is restored in the
		// finally block even when reading fails.
		System.setOut(new PrintStream(out, true));
		WebServerConfig config;
		try {
			config = read("Verbose true\nAddType text/html html htm\nListen 1\n# Listen 3\n"
					+ "Listen 2\nAddType text/x-htm htm\nDefaultType application/x-none\n");
		} finally {
			System.setOut(console);
		}

		assertEquals("text/html", config.getMimeType("html"));
		// htm is mapped twice, and the later text/x-htm line wins over the earlier text/html.
		assertEquals("text/x-htm", config.getMimeType("htm"));
		// txt has no AddType entry, so it falls back to DefaultType.
		assertEquals("application/x-none", config.getMimeType("txt"));
		assertEquals(2, config.getPort());
		assertTrue(out.toString(), out.toString().contains("Listen(2)"));
	}

	@Test(expected = NoSuchElementException.class)
	public void directiveWithoutValueThrows() throws Exception {
		read("ServerRoot\n");
	}
}
