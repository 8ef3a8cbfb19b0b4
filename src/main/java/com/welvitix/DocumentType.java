package com.welvitix;

/**
 * Kind of document a new project item opens as.
 */
public enum DocumentType {
	MOLECULE, MD_MAP, MAP, MD_ANALYSIS
}
