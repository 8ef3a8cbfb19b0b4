package com.welvitix.util;

/**
 * Base64 encoding on one line, for HTTP headers.
 */
public class Base64 {

	/** The options argument is kept for callers; output never breaks lines. */
	public static String encodeBytes(byte[] source, int options) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}
}
