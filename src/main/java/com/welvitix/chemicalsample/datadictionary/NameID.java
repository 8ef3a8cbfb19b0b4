package com.welvitix.chemicalsample.datadictionary;

/**
 * A named constant of the sample model (a bond type, a group type, ...). Constants are compared
 * by identity; the name is the resource key of the display name.
 */
public final class NameID {

	private final String name;

	public NameID(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
