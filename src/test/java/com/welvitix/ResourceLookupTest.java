/*
 * Checks lookups in the program, ui and actions resource managers, and how CACheAction and
 * SelectionUndoableEdit take their texts from them.
 */
package com.welvitix;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

import org.junit.jupiter.api.Test;

import com.welvitix.actions.CACheAction;
import com.welvitix.actions.SelectionUndoableEdit;

class ResourceLookupTest {

	@Test
	void programLookup() {
		assertEquals("Select Calculation Server", ResourceManager.getResource("SELECT_SERVER"));
		// An unknown key comes back unchanged rather than failing.
		assertEquals("NO_SUCH_KEY", ResourceManager.getResource("NO_SUCH_KEY"));
		// A single ampersand, which marks the mnemonic, is dropped, and a doubled one becomes a
		// literal ampersand.
		assertEquals("Save & Close", ResourceManager.getResource("&Save && Close"));
		// Arguments fill the message placeholders in order; the apostrophe inside an argument
		// survives the formatting.
		assertEquals("File not found: /a/b's.csf", ResourceManager.getMessage("FILE_NOT_FOUND", new String[] { "/a/b's.csf" }));
		assertEquals("The queued task 12 ended in state FAILED", ResourceManager.getMessage("QUEUE_TASK_ERROR", new String[] { "12", "FAILED" }));
		assertEquals("The queued task for mol.csf disappeared from the server", ResourceManager.getMessage("QUEUE_TASK_DISAPPEARED", "mol.csf"));
	}

	@Test
	void uiAndActionLookups() {
		assertEquals("Browse", com.welvitix.ui.ResourceManager.getResource("BUTTON_BROWSE"));
		assertEquals("Error: disk full", com.welvitix.ui.ResourceManager.getResource("PROCESSOR_ERROR", "disk full"));
		assertEquals("3 remote experiments were stopped.", com.welvitix.ui.ResourceManager.getResource("PROCESSOR_REMOTE_BATCH_STOPPED", new String[] { "3" }));
		assertEquals("Do not show this again", com.welvitix.actions.ResourceManager.getResource("DONT_SHOW_THIS_AGAIN"));
		assertEquals("Cancel", com.welvitix.actions.ResourceManager.getResource("CANCEL"));
	}

	@Test
	void actionTakesLabelTooltipAndAccelerator() {
		// The three arguments are the label key, the tooltip key and the accelerator character, as
		// the assertions below show.
		CACheAction action = new CACheAction("BUTTON_DELETE", "SERVER_UNAVAILABLE", 's') {
			public void actionPerformed(java.awt.event.ActionEvent e) {
			}
		};
		assertEquals("Delete", action.getValue(Action.NAME));
		assertEquals("The server is not available.", action.getValue(Action.SHORT_DESCRIPTION));
		// The accelerator character becomes its key code combined with the platform's menu
		// shortcut modifier, so the expected stroke differs by platform.
		assertEquals(KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), action.getValue(Action.ACCELERATOR_KEY));
		assertEquals("BUTTON_DELETE", action.getLabelKey());
	}

	@Test
	void undoableEditNames() {
		SelectionUndoableEdit edit = new SelectionUndoableEdit("Select Atoms") {
			public void undo() {
			}

			public void redo() {
			}
		};
		// The presentation names put Undo or Redo before the edit's name.
		assertEquals("Undo Select Atoms", edit.getUndoPresentationName());
		assertEquals("Redo Select Atoms", edit.getRedoPresentationName());
	}
}
