/*
 * Runs the program's local server around each test, keeping its data in a new temporary folder
 * that the TemporaryFolder rule removes after the test.
 */
package com.prisalor.myroom;

import com.prisalor.stubs.server.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/** Tests of jobs that reach the program's servers: the local server runs, with its data in a new folder. */
public abstract class ServerTestBase extends AppTestBase {
	@Rule
	public TemporaryFolder serverData = new TemporaryFolder();
	protected LocalServer server;

	@Before
	public void startServer() throws Exception {
		// The server is made in Before, after the rule has made the folder, so getRoot is ready.
		server = new LocalServer(serverData.getRoot());
		server.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}
}
