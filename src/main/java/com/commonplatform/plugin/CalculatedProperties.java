package com.commonplatform.plugin;

import java.io.Serializable;

/**
 * Sample properties an engine calculated, carried by partial result events.
 */
public class CalculatedProperties implements Serializable {

	private static final long serialVersionUID = 1L;
}
