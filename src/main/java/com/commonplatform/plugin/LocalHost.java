package com.commonplatform.plugin;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * This machine's name.
 */
public class LocalHost {

	/** The host name, or null when it cannot be found. */
	public static String getName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			return null;
		}
	}
}
