package com.zentera.aws.ftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogDirRetrieverTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void downloadsLogsAndFailsOnWrongPassword() throws Exception {
		File home = folder.newFolder("home");
		Files.writeString(new File(home, "a.log").toPath(), "first");
		Files.writeString(new File(home, "b.log").toPath(), "second");
		FtpServerFactory serverFactory = new FtpServerFactory();
		ListenerFactory listenerFactory = new ListenerFactory();
		listenerFactory.setPort(21);
		serverFactory.addListener("default", listenerFactory.createListener());
		BaseUser user = new BaseUser();
		user.setName("log");
		user.setPassword("log");
		user.setHomeDirectory(home.getPath());
		serverFactory.getUserManager().save(user);
		FtpServer server = serverFactory.createServer();
		server.start();
		try {
			File logDir = folder.newFolder("logs");
			assertEquals(2, (int) new LogDirRetriever("127.0.0.5", "lg1", "log", "log", logDir.getPath()).call());
			assertEquals("second", Files.readString(new File(logDir, "lg1_127.0.0.5/b.log").toPath()));
			try {
				new LogDirRetriever("127.0.0.5", "lg1", "log", "wrong", logDir.getPath()).call();
				fail("logged in with a wrong password");
			} catch (IOException e) {
				assertTrue(e.getMessage().contains("login"));
			}
		} finally {
			server.stop();
		}
	}
}
