package com.welvitix;

/**
 * Schemes of calculation server URLs.
 */
public enum Protocol {
	SSH("ssh://"), QUEUE("queue://"), STRICTQUEUE("strictqueue://"), PLGRID("plgrid://");

	private final String prefix;

	private Protocol(String prefix) {
		this.prefix = prefix;
	}

	public String getPrefix() {
		return prefix;
	}

	/** The protocol of a prefix such as "queue://", or null. */
	public static Protocol forPrefix(String prefix) {
		for (Protocol protocol : values()) {
			if (protocol.prefix.equalsIgnoreCase(prefix)) {
				return protocol;
			}
		}
		return null;
	}

	public boolean isQueueBased() {
		return this == QUEUE || this == STRICTQUEUE;
	}
}
