package com.welvitix.chemicalsample.datadictionary;

/**
 * Refers to a part of a chemical sample (atoms, bonds, groups, ...) by the name of the part.
 */
public class PartRef {

	private final String partName;

	public PartRef(String partName) {
		this.partName = partName;
	}

	@Override
	public String toString() {
		return partName;
	}
}
