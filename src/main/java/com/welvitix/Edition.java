package com.welvitix;

/**
 * The product edition, which decides the interesting output files and what is sent to servers.
 */
public enum Edition {
	EU, JP
}
