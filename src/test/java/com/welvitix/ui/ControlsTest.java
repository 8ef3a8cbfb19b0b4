/*
 * Exercises Swing controls and the desktop helper directly, without the running application. Where
 * an action opens a modal dialog, the test starts it through Gui.later, waits for the dialog with
 * Gui.dialog, inspects or answers it, and disposes it on the event thread; the range validator and
 * the folder chooser follow this pattern. The other tests call the controls' methods and compare
 * what they return.
 */
package com.welvitix.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Dialog;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.welvitix.DesktopException;
import com.welvitix.DesktopUtility;
import com.welvitix.Gui;

class ControlsTest {

	@Test
	void comboBoxListsTheValuesOfAListKey() {
		// The combo is filled from the values of this list key, and must keep their order.
		CACheComboBox types = new CACheComboBox("DEFINE_SAMPLE_PROPERTY_DATATYPES");
		List<Object> items = new ArrayList<>();
		for (int i = 0; i < types.getItemCount(); i++)
			items.add(types.getItemAt(i));
		assertEquals(List.of("float", "hex", "integer", "string", "name"), items);
	}

	@Test
	void chargeSpinnerStepsUnlessToldNotTo() {
		ChargeSpinner spinner = new ChargeSpinner();
		assertEquals("Charge", spinner.getToolTipText());
		spinner.setValue(-2);
		// Stepping from -2 gives -1, and the next value comes back as a String even when set from
		// an Integer.
		assertEquals("-1", spinner.getNextValue());
		spinner.setValue("3");
		spinner.setShouldUpdate(false);
		// With updating off, the next value equals the current one.
		assertEquals("3", spinner.getNextValue());
		spinner.setValue(null);
		// A null value is shown as a single space.
		assertEquals(" ", spinner.getValue(), "mixed charges stay blank");
	}

	/**
	 * A dialog with no owner and one validator that accepts numbers from 0 to 10.
	 */
	static class RangeDialog extends ValidableDialog {
		RangeDialog(JTextField field) {
			super(null);
			addValidator(new DoubleMinMaxTextFieldValidator(field, 0, 10, "Temperature"));
		}
	}

	@Test
	void rangeValidatorRefusesValuesOutsideItsBounds() throws Exception {
		JTextField field = new JTextField("10");
		RangeDialog dialog = new RangeDialog(field);
		// 10 is the upper bound and is accepted.
		assertTrue(dialog.checkValidators());

		field.setText("10.5");
		boolean[] ok = new boolean[1];
		// For 10.5 checkValidators shows a modal message, so it runs through Gui.later, and its
		// result is read only after the message is disposed.
		Gui.later(() -> ok[0] = dialog.checkValidators());
		Dialog message = Gui.dialog(null);
		assertTrue(Gui.hasLabel(message, "Temperature value must be in the range (0.0 - 10.0)"));
		SwingUtilities.invokeAndWait(message::dispose);

		assertEquals("Temperature must be a number.", new DoubleMinMaxTextFieldValidator(new JTextField("ten"), 0, 10, "Temperature").validate());
		// A null result means valid; " 0 " with spaces is accepted, so the text is trimmed and the
		// lower bound 0 is included.
		assertNull(new DoubleMinMaxTextFieldValidator(new JTextField(" 0 "), 0, 10, "Temperature").validate());
		assertFalse(ok[0]);
	}

	@Test
	void browsePanelsTakeTypedAndChosenFiles(@TempDir File dir) throws Exception {
		FileBrowsePanel panel = new FileBrowsePanel("Input:", new File(dir, "a.csf"), 20);
		assertEquals(new File(dir, "a.csf"), panel.getSelectedFile());
		// Typed text replaces the file given to the constructor.
		Gui.find(panel, JTextField.class, t -> true).setText(new File(dir, "typed.csf").getPath());
		assertEquals(new File(dir, "typed.csf"), panel.getSelectedFile());

		FolderBrowsePanel folders = new FolderBrowsePanel("Folder:", null, 20);
		int[] notified = new int[1];
		folders.addActionListener(e -> notified[0]++);
		assertTrue(Gui.hasLabel(folders, "Folder:"));
		// Browse... opens a modal chooser, so it is clicked through Gui.later.
		Gui.later(() -> Gui.button(folders, "Browse...").doClick());
		Dialog chooserDialog = Gui.dialog(null);
		JFileChooser chooser = Gui.find(chooserDialog, JFileChooser.class, c -> true);
		assertEquals(JFileChooser.DIRECTORIES_ONLY, chooser.getFileSelectionMode());
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(dir);
			chooser.approveSelection();
		});
		// Gives the chooser time to close and the listener time to run; the folder must be set and
		// the listener called once.
		Thread.sleep(200);
		assertEquals(dir, folders.getSelectedFolder());
		assertEquals(1, notified[0]);
	}

	@Test
	void cellEditorStartsOnlyWhenEditable() {
		JTable table = new JTable(1, 1);
		// The sixth number is the click count: 2 here, 1 in the next event.
		EventObject doubleClick = new MouseEvent(table, MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 2, false);
		EventObject singleClick = new MouseEvent(table, MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 1, false);
		CACheCellEditor editable = new CACheCellEditor(new JTextField(), true);
		assertTrue(editable.isCellEditable(doubleClick));
		assertFalse(editable.isCellEditable(singleClick));
		// An event that is not a mouse event starts editing when the editor is editable, and never
		// when it is not.
		assertTrue(editable.isCellEditable(new EventObject(table)));
		assertFalse(new CACheCellEditor(new JTextField(), false).isCellEditable(new EventObject(table)));

		JTextField field = (JTextField) editable.getTableCellEditorComponent(table, "C6H6", false, 0, 0);
		// Starting the editor selects the whole cell text.
		assertEquals("C6H6", field.getSelectedText());
	}

	@Test
	void desktopRefusesWhatItDoesNotSupport(@TempDir File dir) throws Exception {
		// Only unsupported actions are exercised, so nothing opens on the desktop.
		DesktopUtility desktop = DesktopUtility.getInstance();
		assertTrue(desktop.isSupported());
		File file = new File(dir, "notes.txt");
		if (!desktop.isEditActionSupported()) {
			DesktopException refused = assertThrows(DesktopException.class, () -> desktop.editFile(file));
			assertEquals("Edit action is not supported by the desktop", refused.getMessage());
		}
		if (!desktop.isPrintActionSupported())
			assertThrows(DesktopException.class, () -> desktop.printFile(file));
		if (!desktop.isBrowserSupported())
			desktop.launchBrowser("http://localhost/");
	}
}
