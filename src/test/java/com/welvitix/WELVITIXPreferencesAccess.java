package com.welvitix;

/** Lets tests in other packages read the preferences afresh, as a new run does. */
public class WELVITIXPreferencesAccess {

	public static void restart() {
		WELVITIXPreferences.reload();
	}
}
