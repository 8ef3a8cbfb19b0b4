package com.welvitix.install;

/**
 * Limits of the client licence.
 */
public class License {

	/** Cores a client may use for local calculations unless its licence allows more. */
	public static final int DEFAULT_CLIENT_CORE_LIMIT = 2;
}
