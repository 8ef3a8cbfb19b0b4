/*
 * Adds a selected flag to a table column, false until setSelected changes it. The column itself
 * does not act on the flag.
 */
package com.welvitix.ui;

import javax.swing.table.TableColumn;

public class SelectableColumn extends TableColumn {
	private boolean m_isSelected = false;
	
	public SelectableColumn(int index) {
		super(index);
	}
	
	public boolean isSelected() {
		return m_isSelected;
	}

	public void setSelected(boolean b) {
		m_isSelected = b;	
	}
}
