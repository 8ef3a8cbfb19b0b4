/*
 * Opens and keeps one JSch SSH session for a login and host, built from stored credentials with an
 * optional private key, known-hosts file and SOCKS5 proxy. A constructor loads the credentials and
 * prepares the JSch instance, and getSession then connects lazily, rebuilding the session whenever
 * the previous one has dropped. When monitoring is on, getSession also starts a background thread
 * that closes the session after five minutes without activity; tackle and tackleAndSendKeepAlive
 * push that deadline back. Callers, the monitor thread and the disconnector thread all share the
 * session and sessionMonitor fields, and the two threads reset both to null after closing.
 */
package com.welvitix.queue.ssh;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.ProxySOCKS5;
import com.jcraft.jsch.Session;
import com.welvitix.Credentials;
import com.welvitix.CredentialsManager;
import com.welvitix.Protocol;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SSHSessionManager {

	private static final Logger log = LogManager.getLogger(SSHSessionManager.class);
	private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss.SSS").withZone(ZoneId.systemDefault());

	private Credentials cr;
	private JSch jsch;
	private String login, hostname;
	private Integer connectTimeout;
	private Session session;
	private boolean monitored;
	private SessionMonitor sessionMonitor;

	/**
	 * Looks the credentials up through the CredentialsManager singleton and turns a null result
	 * into a JSchException, so a cancelled prompt aborts construction. Only this constructor turns
	 * monitoring on.
	 */
	public SSHSessionManager(Protocol protocol, String login, String hostname, File knownHosts) throws JSchException {
		this.login = login;
		this.hostname = hostname;
		monitored = true;

		CredentialsManager cm = CredentialsManager.getInstance();
		// try to get credentials
		cr = cm.getCredentials(protocol, login, hostname);
		if (cr == null) {
			throw new JSchException("Authorization cancelled");
		}

		processCredentials(cr, knownHosts);
	}

	/**
	 * Here monitored stays false, so sessions built through this constructor are never closed for
	 * inactivity. JSch.setConfig is static, so the "ask" setting applies to every JSch instance in
	 * the process.
	 */
	public SSHSessionManager(Credentials cr, File knownHosts, Integer connectTimeout) throws JSchException {
		this.login = cr.getLogin();
		this.hostname = cr.getHostName();
		// host keys are checked: UserInfo records a new one and refuses a changed one
		JSch.setConfig("StrictHostKeyChecking", "ask");
		processCredentials(cr, knownHosts);
		this.connectTimeout = connectTimeout;
	}

	/**
	 * A key path that does not exist fails here, before any connection is attempted. The
	 * passphrase is converted with the platform default charset.
	 */
	private void processCredentials(Credentials cr, File knownHosts) throws JSchException {
		this.cr = cr;
		jsch = new JSch();

		if (cr.getPrivateKeyPath() != null) {
			// use a private key if one was specified
			// (a path to the private key, possibly with a passphrase)
			if (!new File(cr.getPrivateKeyPath()).exists()) {
				throw new JSchException(String.format("Requested a private key that does not exist %s", cr.getPrivateKeyPath()));
			}
			log.info(String.format("Will be using private key %s", cr.getPrivateKeyPath()));
			// check if there is a passphrase (can be null)
			String privateKeyPassphrase = cr.getPrivateKeyPassphrase();
			if (privateKeyPassphrase != null) {
				log.info("Will use the specified private key passphrase");
				jsch.addIdentity(cr.getPrivateKeyPath(), privateKeyPassphrase.getBytes());
			} else {
				jsch.addIdentity(cr.getPrivateKeyPath());
			}
			log.info("Key format accepted");
		}

		if (knownHosts != null) {
			try {
				if (!knownHosts.exists()) {
					// An empty known-hosts file is created when missing, so setKnownHosts always
					// has a file to read.
					knownHosts.createNewFile();
				}
			} catch (IOException ioe) {
				throw new JSchException("Cannot create a requested file: " + knownHosts.getAbsolutePath(), ioe);
			}
			jsch.setKnownHosts(knownHosts.getAbsolutePath());
		}
	}

	public Session getSession() throws JSchException {
		// Captured before a dropped session is cleared, so the log below can tell a first
		// connection from a reconnection.
		boolean alreadyExisted = session != null;
		// drop the session if it has been disconnected
		if (session != null && !session.isConnected()) {
			log.info("Session disconnected, reconnecting to " + login + "@" + hostname);
			session = null;
		}

		if (session == null) {
			// The port is always 22, and the credentials offer no way to change it.
			session = jsch.getSession(login, hostname, 22);

			// using a proxy server if it was specified
			String socksProxyHost = cr.getProxyHostName();
			if (socksProxyHost != null) {
				// SSH proxy setup
				Integer socksProxyPort = cr.getProxyPort();
				ProxySOCKS5 sshProxy = null;
				// Without a port, ProxySOCKS5 falls back to the library's default SOCKS port.
				if (socksProxyPort != null) {
					sshProxy = new ProxySOCKS5(socksProxyHost, socksProxyPort);
					log.info(String.format("Using SOCKS5 proxy @ %s:%d", socksProxyHost, socksProxyPort));
				} else {
					sshProxy = new ProxySOCKS5(socksProxyHost);
					log.info(String.format("Using SOCKS5 proxy @ %s", socksProxyHost));
				}
				String socksProxyUsername = cr.getProxyLogin();
				String socksProxyPassword = cr.getProxyPassword();
				// Proxy authentication is set only when both the username and the password are
				// present.
				if (socksProxyUsername != null && socksProxyPassword != null) {
					sshProxy.setUserPasswd(socksProxyUsername, socksProxyPassword);
					log.info("Using SOCKS5 proxy with the specified username and password");
				}

				log.info("Trying to use the specified SSH proxy");
				session.setProxy(sshProxy);
			} else {
				log.info("Proxy for SSH not specified");
			}

			UserInfo ui = new UserInfo(cr.getPassword());
			session.setUserInfo(ui);

			try {			
				if (connectTimeout == null) {
					session.connect();
				} else {
					session.connect(connectTimeout);
				}
			} catch (IllegalStateException ise) {
				throw new JSchException("Failed to connect due to: " + ise.getMessage(), ise);
			}
			// Reached only after connect returns; a failed connect throws first, so this call is
			// skipped.
			ui.setPasswordOK();
			if (!alreadyExisted) {
				log.info("Created initial session for " + login + "@" + hostname);
			} else {
				log.info("Re-created session for " + login + "@" + hostname);
			}
		}

		// get a session monitor started if one is
		// not already running
		if (monitored && sessionMonitor == null) {
			sessionMonitor = new SessionMonitor();
			new Thread(sessionMonitor, "Session Monitor for " + login + "@" + hostname).start();
		}

		// tackle
		if (monitored) {
			// Every getSession call counts as activity, even when it reuses an existing session.
			sessionMonitor.tackle();
		}

		return session;
	}

	public void tackle() {
		if (monitored && sessionMonitor != null) {
			sessionMonitor.tackle();
		}
	}

	public void tackleAndSendKeepAlive() {
		if (monitored && sessionMonitor != null) {
			sessionMonitor.tackleAndSendKeepAlive();
		}
	}

	public SessionDisconnector getSessionDisconnector() {
		return new SessionDisconnector();
	}

	private class SessionMonitor implements Runnable {

		/**
		 * That is 300,000 ms of inactivity.
		 */
		private static final long MAX_INACTIVITY = 5 * 60 * 1000; // 5 minutes
		private volatile long lastActivity;

		/**
		 * Default constructor
		 */
		private SessionMonitor() {
			tackle();
		}

		/**
		 * Tackles the monitored object by updating the last activity time - prevents from disconnection due to inactivity
		 */
		public void tackle() {
			lastActivity = System.currentTimeMillis();
		}

		/**
		 * Tackles the monitored object and additionally sends a keep-alive message over the session
		 */
		public void tackleAndSendKeepAlive() {
			try {
				// A failed keep-alive is only logged, and the activity time is still refreshed.
				session.sendKeepAliveMsg();
			} catch (Exception ex) {
				log.error("Failed to send keep-alive", ex);
			}
			lastActivity = System.currentTimeMillis();
		}

		@Override
		public void run() {
			long currentTime;
			// Polls every 200 ms; lastActivity is volatile, so tackle calls from other threads are
			// seen. If the last activity was at time t, the loop ends on the first check at or
			// after t + 300,000 ms, so the close comes up to about 200 ms late.
			while ((currentTime = System.currentTimeMillis()) - lastActivity < MAX_INACTIVITY) {
				try {
					// not a lot of time - just to save on the overhead
					Thread.sleep(200);
				} catch (InterruptedException e) {
					// don't care
				}
			}

			// close the session
			if (session != null) {
				SSHToolbox.closeSession(session);
			}
			// Both fields are cleared, so the next getSession reconnects and starts a fresh
			// monitor.
			session = null;
			sessionMonitor = null;
			log.info("Detaching ssh session to " + login + "@" + hostname + " due to inactivity between " + DATE_FORMAT.format(Instant.ofEpochMilli(lastActivity)) + " and "
					+ DATE_FORMAT.format(Instant.ofEpochMilli(currentTime)));
		}
	}

	/**
	 * The caller decides when to start this Thread. It closes whatever session is current at that
	 * moment and clears both fields, as the monitor does.
	 */
	private class SessionDisconnector extends Thread {
		@Override
		public void run() {
			if (session != null) {
				log.info("Detaching ssh session to " + login + "@" + hostname + " due to shutdown");
				SSHToolbox.closeSession(session);
				session = null;
				sessionMonitor = null;
			} else {
				log.debug("ssh session to " + login + "@" + hostname + " is detached");
			}
		}
	}
}
