/*
 * A procedure bound to the ADMET engine; the constructor hands its ID, spreadsheet file and input
 * paths to the base class unchanged.
 */
package com.welvitix.procedure;

import com.welvitix.install.KnownEngines;

import java.io.File;
import java.io.IOException;

public class ADMETProcedure extends CACheProcedure {

	private static final long serialVersionUID = -8468668895356472152L;

	public ADMETProcedure(String procedureID, File spreadsheetFile, String[] inputPaths)
			throws IOException {
		super(KnownEngines.ADMET, procedureID, spreadsheetFile, inputPaths);
	}

}
