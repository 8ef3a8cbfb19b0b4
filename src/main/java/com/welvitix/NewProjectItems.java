package com.welvitix;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The items a procedure adds to the project, each with whether it is opened.
 */
public class NewProjectItems implements Serializable {

	private static final long serialVersionUID = 1L;

	private final List<NewProjectItem> items = new ArrayList<NewProjectItem>();
	private final List<Boolean> open = new ArrayList<Boolean>();

	public void add(NewProjectItem item, boolean open) {
		this.items.add(item);
		this.open.add(open);
	}

}
