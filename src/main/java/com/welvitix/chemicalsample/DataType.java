package com.welvitix.chemicalsample;

/**
 * The types of sample property values.
 */
public enum DataType {
	FLOAT, HEX, INTEGER, STRING, NAME
}
