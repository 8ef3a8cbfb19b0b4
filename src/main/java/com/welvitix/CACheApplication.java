package com.welvitix;

import java.text.SimpleDateFormat;

/**
 * The program.
 */
public class CACheApplication {

	/** For dates older than a day: month, day and time. */
	public static SimpleDateFormat getMiddleSimpleDateFormat() {
		return new SimpleDateFormat("MM/dd HH:mm");
	}

	/** For today's dates: the time alone. */
	public static SimpleDateFormat getShortSimpleDateFormat() {
		return new SimpleDateFormat("HH:mm:ss");
	}
}
