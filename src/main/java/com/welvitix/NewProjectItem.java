package com.welvitix;

import java.io.File;
import java.io.Serializable;

/**
 * A file a procedure produced, to be added to the project; the type is null for plain files and
 * folders.
 */
public class NewProjectItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private final File file;
	private final DocumentType type;

	public NewProjectItem(File file, DocumentType type) {
		this.file = file;
		this.type = type;
	}

}
