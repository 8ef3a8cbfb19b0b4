/*
 * Constants for the kinds of bond between two atoms. Each is a shared NameID with its own BOND_
 * key, from BOND_IONIC to BOND_COORD.
 */
package com.welvitix.chemicalsample;

import com.welvitix.chemicalsample.datadictionary.NameID;

/**
 * The bond types.
 */
public class BondType {
	public static final NameID Ionic = new NameID("BOND_IONIC");
	public static final NameID Single = new NameID("BOND_SINGLE");
	public static final NameID Double = new NameID("BOND_DOUBLE");
	public static final NameID Triple = new NameID("BOND_TRIPLE");
	public static final NameID Weak = new NameID("BOND_WEAK");
	public static final NameID Coord = new NameID("BOND_COORD");
}
