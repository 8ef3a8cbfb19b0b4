/*
 * Keeps every added string in a full list. Adding an item or editing the filter field rebuilds the
 * shown model from that list and selects the first match.
 */
package com.welvitix;

import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A list of strings with a filter field: the list shows the items that contain the typed text,
 * whatever its case.
 */
public class FilterHistoryJList extends JList<String> {

	private static final long serialVersionUID = 1L;

	private final List<String> items = new ArrayList<String>();
	private final DefaultListModel<String> shown = new DefaultListModel<String>();
	/**
	 * The field's document listener re-filters this list, but callers must place the field from
	 * getFilterField themselves.
	 */
	private final FilterField filterField = new FilterField();

	/** The text field whose text filters the list. */
	public class FilterField extends JTextField implements DocumentListener {

		private static final long serialVersionUID = 1L;

		FilterField() {
			getDocument().addDocumentListener(this);
		}

		@Override
		public void insertUpdate(DocumentEvent e) {
			filter();
		}

		@Override
		public void removeUpdate(DocumentEvent e) {
			filter();
		}

		@Override
		public void changedUpdate(DocumentEvent e) {
			filter();
		}
	}

	public FilterHistoryJList() {
		setModel(shown);
	}

	public void addItem(String item) {
		items.add(item);
		filter();
	}

	public FilterField getFilterField() {
		return filterField;
	}

	private void filter() {
		String text = filterField.getText().toLowerCase();
		// The model is rebuilt from scratch each time; an empty filter text matches every item.
		shown.clear();
		for (String item : items) {
			if (item.toLowerCase().contains(text)) {
				shown.addElement(item);
			}
		}
		// Skipped on an empty model, where index 0 does not exist.
		if (!shown.isEmpty()) {
			setSelectedIndex(0);
		}
	}
}
