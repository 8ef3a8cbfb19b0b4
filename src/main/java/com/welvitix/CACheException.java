package com.welvitix;

/**
 * Unchecked failure of a program operation.
 */
public class CACheException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public CACheException(String message) {
		super(message);
	}
}
