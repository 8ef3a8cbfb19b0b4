/*
 * A check that returns an error message, or null when the input passes.
 */
package com.welvitix.ui;

public interface Validator {

	String validate();
	
	
}
