/*
 * Runs LogDirRetriever against the FTP server that Ec2StandIn starts on the stubs/ftp directory.
 * The test checks the count, the local path and the contents of a downloaded file, then checks
 * that a rejected password ends the call with an IOException.
 */
package com.zentera.aws.ftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zentera.stubs.Ec2StandIn;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.ftpserver.FtpServer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogDirRetrieverTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void downloadsLogsAndFailsOnWrongPassword() throws Exception {
		FtpServer server = Ec2StandIn.startFtp("stubs/ftp");
		try {
			File logDir = folder.newFolder("logs");
			// Two files are expected, saved under the directory named lg1 joined by an underscore
			// to the address.
			assertEquals(2, (int) new LogDirRetriever("127.0.0.5", "lg1", "log", "log", logDir.getPath()).call());
			assertEquals("agent connected\n", Files.readString(new File(logDir, "lg1_127.0.0.5/agent.log").toPath()));
			try {
				new LogDirRetriever("127.0.0.5", "lg1", "log", "wrong", logDir.getPath()).call();
				fail("logged in with a wrong password");
			} catch (IOException e) {
				// Relies on the message LogDirRetriever builds for a failed login, which contains
				// the word "login".
				assertTrue(e.getMessage().contains("login"));
			}
		} finally {
			server.stop();
		}
	}
}
