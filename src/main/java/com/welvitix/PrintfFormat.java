package com.welvitix;

import java.util.Locale;

/**
 * Formats numbers with a C-style printf format such as "%.6f", always with '.' as the decimal
 * separator.
 */
public class PrintfFormat {
	private final String format;

	public PrintfFormat(String format) {
		this.format = format;
	}

	public String sprintf(double value) {
		return String.format(Locale.ROOT, this.format, value);
	}
}
