package com.welvitix.queue.ssh;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Answers JSch with the stored password. The password is offered once, and again only after it
 * was seen to work; a host key not seen before is accepted and recorded in the known hosts file,
 * a changed one is refused.
 */
public class UserInfo implements com.jcraft.jsch.UserInfo {

	private static final Logger log = LogManager.getLogger(UserInfo.class);

	private final String password;
	private boolean passwordOK;
	private int passwordPrompts;

	public UserInfo(String password) {
		this.password = password;
	}

	/** The password has worked, so it may be offered whenever asked. */
	public void setPasswordOK() {
		passwordOK = true;
	}

	@Override
	public String getPassword() {
		return password;
	}

	@Override
	public boolean promptPassword(String message) {
		return password != null && (passwordOK || passwordPrompts++ == 0);
	}

	/** Keys are added without a passphrase, or with theirs already. */
	@Override
	public String getPassphrase() {
		return null;
	}

	@Override
	public boolean promptPassphrase(String message) {
		return false;
	}

	@Override
	public boolean promptYesNo(String message) {
		boolean changed = message.contains("IDENTIFICATION HAS CHANGED");
		log.info((changed ? "Refused: " : "Accepted: ") + message);
		return !changed;
	}

	@Override
	public void showMessage(String message) {
		log.info(message);
	}
}
