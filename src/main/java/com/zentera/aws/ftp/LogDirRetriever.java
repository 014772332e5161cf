/*
 * Downloads one machine's log files over FTP and returns how many it fetched, so a caller can run
 * it through an executor. The session takes these steps in order: connect, log in, use passive
 * binary transfers, list the login directory and fetch each plain file. Files land in a local
 * directory named from the load-generator name and the address. A failed login, directory creation
 * or transfer throws IOException, which ends the whole call.
 */
package com.zentera.aws.ftp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Callable;
import java.util.logging.Logger;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

/**
 * Downloads the log files of one machine from its FTP server into logDir/lgName_ipAddress and
 * returns how many it downloaded. A failed connection, login or transfer throws.
 */
public class LogDirRetriever implements Callable<Integer> {

	private static final int FTP_PORT = 21;
	private static Logger log = Logger.getLogger(LogDirRetriever.class.getName());

	private final String ipAddress;
	private final String lgName;
	private final String userName;
	private final String password;
	private final String logDir;

	public LogDirRetriever(String ipAddress, String lgName, String userName, String password, String logDir) {
		this.ipAddress = ipAddress;
		this.lgName = lgName;
		this.userName = userName;
		this.password = password;
		this.logDir = logDir;
	}

	@Override
	public Integer call() throws IOException {
		FTPClient ftp = new FTPClient();
		// connect runs before the try, so a failed connection throws without ever reaching the
		// finally.
		ftp.connect(ipAddress, FTP_PORT);
		try {
			// login returns false rather than throwing on rejected credentials. The server's reply
			// is added to the message.
			if (!ftp.login(userName, password)) {
				throw new IOException("FTP login to " + ipAddress + " failed: " + ftp.getReplyString());
			}
			// Passive mode makes the client open the data connections. Binary type keeps the bytes
			// of the logs unchanged.
			ftp.enterLocalPassiveMode();
			ftp.setFileType(FTP.BINARY_FILE_TYPE);
			// For example, name a and host h give the directory logDir/a_h. An existing directory
			// is reused.
			File targetDir = new File(logDir, lgName + "_" + ipAddress);
			if (!targetDir.isDirectory() && !targetDir.mkdirs()) {
				throw new IOException("Could not create " + targetDir);
			}
			int downloaded = 0;
			// Only the entries of the login directory are fetched; subdirectories are skipped and
			// not descended into.
			for (FTPFile file : ftp.listFiles()) {
				if (!file.isFile()) {
					continue;
				}
				// An existing local file of the same name is overwritten. The stream is closed
				// before the count goes up, even when the transfer fails.
				try (OutputStream out = new FileOutputStream(new File(targetDir, file.getName()))) {
					if (!ftp.retrieveFile(file.getName(), out)) {
						throw new IOException("FTP download of " + file.getName() + " from " + ipAddress + " failed: " + ftp.getReplyString());
					}
				}
				downloaded++;
			}
			log.info(downloaded + " log files downloaded from " + ipAddress + " to " + targetDir);
			ftp.logout();
			return downloaded;
		} finally {
			// Runs after a successful logout, and also after any exception thrown once connected.
			ftp.disconnect();
		}
	}
}
