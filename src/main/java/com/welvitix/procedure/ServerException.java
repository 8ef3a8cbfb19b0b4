/*
 * A RemoteException whose message is the text given at construction, otherwise the cause's
 * message, otherwise the superclass message; it keeps that text and cause in its own fields.
 */
package com.welvitix.procedure;

import java.rmi.RemoteException;

public class ServerException extends RemoteException {

	private static final long serialVersionUID = 5271057427764904540L;
	private String exactErrorMessage;
	private Throwable cause;

	public ServerException(String exactErrorMessage) {
		super(exactErrorMessage);
		this.exactErrorMessage = exactErrorMessage;
	}

	public ServerException(Throwable cause) {
		super(null, cause);
		this.cause = cause;
	}

	@Override
	public String getMessage() {

        if(exactErrorMessage != null) {
            return exactErrorMessage;
        }

        if (cause != null) {
            return cause.getMessage();
        }

        return super.getMessage();

    }

}
