package com.welvitix.chemicalsample;

import java.util.HashMap;

/**
 * One part of a chemical sample (an atom, a bond, a group, ...): its property values by property
 * name; a property the part lacks has no value.
 */
public class SamplePart extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;
}
