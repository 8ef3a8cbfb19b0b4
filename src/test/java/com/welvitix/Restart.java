package com.welvitix;

import java.io.File;
import java.lang.reflect.Field;

/** Lets tests read the stored state afresh, as a new run of the program does. */
public class Restart {

	/** The master password every test's stored credentials are sealed with. */
	public static final String MASTER = "master password";

	public static void preferences() throws Exception {
		Field preferences = WELVITIXPreferences.class.getDeclaredField("preferences");
		preferences.setAccessible(true);
		preferences.set(null, null);
	}

	/** Forgets the master password and the loaded credentials, then takes the given password. */
	public static void credentials(String masterPassword) throws Exception {
		Field instance = CredentialsManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		Field password = MasterPassword.class.getDeclaredField("password");
		password.setAccessible(true);
		password.set(null, masterPassword);
	}

	/**
	 * Stores a server's credentials in a user folder of its own, sealed with MASTER, as a user who
	 * added the server would, for a program run in a JVM of its own.
	 */
	public static File userWithServer(File user, Protocol protocol, String login, String password, String certificatePassword)
			throws Exception {
		String before = System.getProperty("welvitix.user");
		System.setProperty("welvitix.user", user.getPath());
		try {
			credentials(MASTER);
			CredentialsManager.getInstance().getCredentials(protocol, login, "localhost", password, null, certificatePassword, true);
		} finally {
			System.setProperty("welvitix.user", before);
			credentials(MASTER);
		}
		return user;
	}
}
