/*
 * Wraps a failure in talking to a calculation server as an unchecked exception that carries a
 * message, a cause, or both.
 */
package com.commonplatform.plugin;

/**
 * Unchecked failure to talk to a calculation server.
 */
public class ServerCommunicationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ServerCommunicationException(String message) {
		super(message);
	}

	public ServerCommunicationException(String message, Throwable cause) {
		super(message, cause);
	}

	public ServerCommunicationException(Throwable cause) {
		super(cause);
	}
}
