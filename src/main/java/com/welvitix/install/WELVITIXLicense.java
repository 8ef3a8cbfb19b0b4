package com.welvitix.install;

/**
 * The licence state of this installation.
 */
public class WELVITIXLicense {

	/**
	 * True unless a valid licence is installed. This build reads no licence, so it always runs in
	 * demo mode.
	 */
	public static boolean isDemoMode() {
		return true;
	}
}
