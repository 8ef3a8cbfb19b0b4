/*
 * Supplies the fixed parts of an UndoableEdit for selection operations, leaving undo and redo to
 * subclasses. Each edit is always significant, is never merged with other edits, and always
 * reports that undo and redo are possible.
 */
package com.welvitix.actions;

import javax.swing.undo.UndoableEdit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * SelectionUndoableEdit provides an interface for classes that implement
 * an UndoableEdit on a selection-type operation in the system.
 *
 */
public abstract class SelectionUndoableEdit
implements UndoableEdit {
	private static Logger m_log = LogManager.getLogger(SelectionUndoableEdit.class);
	private boolean m_alive;
	private String m_label;
	
	public SelectionUndoableEdit(String label) {
		super();
		
		m_alive = true;
		m_label = label;
	}
	
	/**
	 * Marks this edit as no longer alive.
	 */
	public void die() {
		m_alive = false;
	}
	
	public boolean isSignificant() {
		return true;
	}
	
	public String getPresentationName() {
		return m_label;
	}
	
	public String getRedoPresentationName() {
		// The resource text is placed directly before the label, and a missing key makes the key
		// itself the prefix.
		return ResourceManager.getResource("MENU_REDO_WITH_BLANK") +
		       getPresentationName();
	}
	
	public String getUndoPresentationName() {
		return ResourceManager.getResource("MENU_UNDO_WITH_BLANK") +
		       getPresentationName();
	}
	
	/**
	 * Returning false from both merge methods keeps each edit a separate entry in an undo manager.
	 */
	public boolean addEdit(UndoableEdit anEdit) {
		return false;
	}
	
	public boolean replaceEdit(UndoableEdit anEdit) {
		return false;
	}
	
	public boolean canUndo() {
		return true;
	}
	
	public boolean canRedo() {
		return true;
	}
}
