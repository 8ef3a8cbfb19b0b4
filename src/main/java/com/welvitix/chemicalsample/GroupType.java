/*
 * Constants for the kinds of group in a biomolecular sample. Each is a shared NameID with its own
 * GROUP_ key, and GROUP_UNKNOWN is among them as a separate kind.
 */
package com.welvitix.chemicalsample;

import com.welvitix.chemicalsample.datadictionary.NameID;

/**
 * The group types of biomolecular samples.
 */
public class GroupType {
	public static final NameID AA = new NameID("GROUP_AA");
	public static final NameID NA = new NameID("GROUP_NA");
	public static final NameID HET = new NameID("GROUP_HET");
	public static final NameID HOH = new NameID("GROUP_HOH");
	public static final NameID UNKNOWN = new NameID("GROUP_UNKNOWN");
	public static final NameID AS = new NameID("GROUP_AS");
	public static final NameID LIG = new NameID("GROUP_LIG");
	public static final NameID SAC = new NameID("GROUP_SAC");
}
