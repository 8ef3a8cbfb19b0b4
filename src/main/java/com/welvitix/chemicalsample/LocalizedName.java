package com.welvitix.chemicalsample;

import com.welvitix.ResourceManager;
import com.welvitix.chemicalsample.datadictionary.NameID;

/**
 * Display names of the sample model's constants, from the program's strings.
 */
public class LocalizedName {

	public static String getLocalizedName(NameID nameID) {
		return ResourceManager.getResource(nameID.getName());
	}
}
