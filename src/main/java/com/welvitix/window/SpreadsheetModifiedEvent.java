/*
 * Event whose source is the spreadsheet's File, paired with a modified flag. getDocumentPath casts
 * the source back to File.
 */
package com.welvitix.window;

import java.io.File;
import java.util.EventObject;

public class SpreadsheetModifiedEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private boolean isModified;

	public SpreadsheetModifiedEvent(File doc, boolean isModified) {
		super(doc);
		this.isModified = isModified;
	}

	public boolean isModified() {
		return isModified;
	}

	public File getDocumentPath() {
		return (File) getSource();
	}

}
