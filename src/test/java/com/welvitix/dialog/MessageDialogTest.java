/*
 * Exercises the message dialogs on the Swing event thread through the Gui test helpers. A dialog
 * is shown asynchronously, found by its title, driven by clicks, and its result is read
 * afterwards. The suppression test reloads preferences to check that a "do not show again" choice
 * outlives the dialog. Another test checks the label and the cancel answer of the missing-file
 * chooser.
 */
package com.welvitix.dialog;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Dialog;
import java.io.File;

import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;

import com.welvitix.Gui;
import com.welvitix.Restart;

class MessageDialogTest {

	@Test
	void dontShowAgainIsStoredAndSuppressesTheMessageAfterARestart() throws Exception {
		// A key unique to this run keeps a choice stored by an earlier run from suppressing the
		// first showing.
		String key = "suppressKey" + System.nanoTime();
		MessageDialog[] shown = new MessageDialog[1];
		// The result is stored in the array from the event thread, which leaves the test thread
		// free to find and click the dialog.
		Gui.later(() -> shown[0] = MessageDialog.showCancellableMessage(null, "Suppress", "first\nsecond", key, JOptionPane.WARNING_MESSAGE));
		Dialog dialog = Gui.dialog("Suppress");
		assertNotNull(dialog);
		assertTrue(Gui.find(dialog, JTextArea.class, t -> t.getText().contains("second")) != null);
		Gui.click(Gui.find(dialog, JCheckBox.class, c -> "Do not show this again".equals(c.getText())));
		Gui.click(Gui.button(dialog, "OK"));
		// The pause gives the event thread time to close the dialog and record its result before
		// the result is read.
		Thread.sleep(100);
		assertFalse(shown[0].isCancelled());
		assertTrue(shown[0].isDontShowMessageAgain());

		// After preferences are reloaded, every form using the same key returns without asking.
		// The cancellable form gives null, and the confirm form gives the default passed last,
		// NO_OPTION.
		Restart.preferences();
		assertNull(MessageDialog.showCancellableMessage(null, "Suppress", "again", key, JOptionPane.WARNING_MESSAGE));
		MessageDialog.showMessage(null, "Suppress", "again", key, JOptionPane.WARNING_MESSAGE);
		assertEquals(JOptionPane.NO_OPTION, MessageDialog.showConfirmMessage(null, "Suppress", "again", JOptionPane.YES_NO_OPTION, key, JOptionPane.NO_OPTION));
	}

	@Test
	void demoMainShowsACancellableWarning() throws Exception {
		MessageDialog.main(new String[0]);
		Dialog dialog = Gui.dialog("Title");
		assertNotNull(dialog);
		assertNotNull(Gui.button(dialog, "Cancel"));
		Gui.click(Gui.button(dialog, "Cancel"));
		assertFalse(dialog.isShowing());
	}

	@Test
	void missingFileChooserNamesTheMissingFile() throws Exception {
		String missing = new File("gone" + File.separator + "benzene.csf").getAbsolutePath();
		MissingFileChooser chooser = new MissingFileChooser(new File(".").getAbsolutePath(), missing);
		int[] answer = new int[1];
		Gui.later(() -> answer[0] = chooser.showOpenDialog(null));
		Dialog dialog = Gui.dialog("Locate Missing File");
		assertNotNull(dialog);
		assertTrue(Gui.hasLabel(dialog, "File not found: " + missing));
		// cancelSelection runs on the event thread and ends showOpenDialog with CANCEL_OPTION.
		javax.swing.SwingUtilities.invokeAndWait(chooser::cancelSelection);
		Thread.sleep(100);
		assertEquals(JFileChooser.CANCEL_OPTION, answer[0]);
	}
}
