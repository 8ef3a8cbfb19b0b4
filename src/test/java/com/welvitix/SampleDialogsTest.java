/*
 * Drives the sample dialogs through their Swing components: defining a property, choosing
 * properties a part lacks, picking entries from a zip, filtering a fragment library, and a
 * plug-in's file filter. Each modal dialog is opened with Gui.later because setVisible blocks
 * until it closes, and Gui.dialog then waits for it by title. Component changes then run on the
 * event thread.
 */
package com.welvitix;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Dialog;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.welvitix.chemicalsample.DataType;
import com.welvitix.chemicalsample.SamplePart;
import com.welvitix.chemicalsample.datadictionary.DataDictionary;

class SampleDialogsTest {

	static List<JTextField> fields(Dialog dialog) {
		// Editable combo boxes hold a text field of their own, so those are skipped; this leaves
		// the name, digits and vector length fields at indexes 0, 1 and 2.
		return Gui.all(dialog, JTextField.class, f -> !(f.getParent() instanceof JComboBox));
	}

	static void fill(Dialog dialog, String name, String digits, String vector) throws Exception {
		List<JTextField> fields = fields(dialog);
		SwingUtilities.invokeAndWait(() -> {
			fields.get(0).setText(name);
			fields.get(1).setText(digits);
			fields.get(2).setText(vector);
		});
	}

	@Test
	void definedPropertyComesBackAndNegativeSizesAreRefused() throws Exception {
		DefineSampleProperty[] dialog = new DefineSampleProperty[1];
		Gui.later(() -> {
			dialog[0] = new DefineSampleProperty();
			dialog[0].setVisible(true);
		});
		Dialog shown = Gui.dialog("Define Sample Property");
		@SuppressWarnings("unchecked")
		List<JComboBox> combos = Gui.all(shown, JComboBox.class, c -> true);
		SwingUtilities.invokeAndWait(() -> {
			combos.get(0).setSelectedItem("eV");
			combos.get(1).setSelectedItem("integer");
		});
		fill(shown, "Band Gap", "-1", "2");
		// The click goes through Gui.later because the refusal message box, titled Message, blocks
		// the handler until it is disposed.
		Gui.later(() -> Gui.button(shown, "OK").doClick());
		Dialog refusal = Gui.dialog("Message");
		assertEquals("The number of digits after the decimal point cannot be negative.", Gui.message(refusal));
		SwingUtilities.invokeAndWait(refusal::dispose);
		fill(shown, "Band Gap", "2", "-3");
		Gui.later(() -> Gui.button(shown, "OK").doClick());
		refusal = Gui.dialog("Message");
		assertEquals("The vector length cannot be negative.", Gui.message(refusal));
		SwingUtilities.invokeAndWait(refusal::dispose);
		fill(shown, "Band Gap", "2", "3");
		// The valid values let OK close the dialog, so invokeAndWait returns with the results
		// ready to read.
		Gui.click(Gui.button(shown, "OK"));

		assertFalse(dialog[0].isCancelled());
		assertEquals("Band Gap", dialog[0].getPropertyName());
		assertEquals("eV", dialog[0].getUnits());
		assertEquals(DataType.INTEGER, dialog[0].getDataType());
		assertEquals(2, dialog[0].getDigitsAfterDecimal());
		assertEquals(3, dialog[0].getVectorLength());

		Gui.later(() -> DefineSampleProperty.main(new String[0]));
		Dialog demo = Gui.dialog("Define Sample Property");
		Gui.click(Gui.button(demo, "Cancel"));

		Gui.later(() -> {
			dialog[0] = new DefineSampleProperty();
			dialog[0].setVisible(true);
		});
		Dialog closed = Gui.dialog("Define Sample Property");
		// A window-closing event with no button pressed must also count as a cancel.
		SwingUtilities.invokeAndWait(() -> closed.dispatchEvent(new java.awt.event.WindowEvent(closed, java.awt.event.WindowEvent.WINDOW_CLOSING)));
		assertTrue(dialog[0].isCancelled(), "closing the window cancels");
	}

	@Test
	void chooserListsMissingPropertiesAndDefinesNewOnes() throws Exception {
		SamplePart part = new SamplePart();
		// The part already has Energy, so the chooser lists only properties the part lacks; the
		// expected list also holds no system property such as ID.
		part.put("Energy", 1.5);
		SamplePropertyChooser[] chooser = new SamplePropertyChooser[1];
		Gui.later(() -> {
			chooser[0] = new SamplePropertyChooser(null, "water.csf", part);
			chooser[0].setVisible(true);
		});
		Dialog shown = Gui.dialog("Add Property");
		JList<?> list = Gui.find(shown, JList.class, l -> true);
		assertEquals(List.of("Atomic Charge", "Dipole Moment", "Heat of Formation", "Label"), names(list));
		// Each row is tab-separated: name, units, digits after the decimal point, data type and
		// vector length.
		assertEquals("Dipole Moment\tdebye\t3\tfloat\t3", list.getModel().getElementAt(1));

		// DataDictionary is one instance for the whole JVM and refuses a name it already holds, so
		// the name is made unique per run.
		String name = "Polarity " + System.nanoTime();
		Gui.later(() -> Gui.button(shown, "Define...").doClick());
		Dialog define = Gui.dialog("Define Sample Property");
		fill(define, name, "1", "1");
		Gui.click(Gui.button(define, "OK"));
		Thread.sleep(200);
		assertTrue(names(list).contains(name));
		// The units combo was left untouched, so the new property gets noUnit.
		assertEquals("noUnit", DataDictionary.getInstance().getSamplePropertyHeader(name).getUnits());
		SwingUtilities.invokeAndWait(() -> list.setSelectedIndices(new int[] { 0, 2 }));
		Gui.click(Gui.button(shown, "Add"));
		assertFalse(chooser[0].cancelled());
		assertArrayEquals(new String[] { "Atomic Charge", "Heat of Formation" }, chooser[0].getSelectedEntries());
	}

	static List<String> names(JList<?> list) {
		List<String> names = new java.util.ArrayList<>();
		for (int i = 0; i < list.getModel().getSize(); i++)
			names.add(String.valueOf(list.getModel().getElementAt(i)).split("\t")[0]);
		return names;
	}

	static File zip(File dir, String... entries) throws Exception {
		File zip = new File(dir, "library.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (String entry : entries) {
				out.putNextEntry(new ZipEntry(entry));
				out.write("C 0 0 0\n".getBytes());
				out.closeEntry();
			}
		}
		return zip;
	}

	@Test
	void samplesArePickedFromAZip(@TempDir File dir) throws Exception {
		File zip = zip(dir, "benzene.csf", "notes.txt", "rings/Toluene.CSF");
		ZipFileChooser[] chooser = new ZipFileChooser[1];
		Gui.later(() -> {
			chooser[0] = new ZipFileChooser(null, zip.getPath());
			chooser[0].setVisible(true);
		});
		Dialog shown = Gui.dialog("Insert");
		JList<?> list = Gui.find(shown, JList.class, l -> true);
		// Only .csf entries are listed, matched regardless of case and with their folder path
		// kept; notes.txt is left out.
		assertEquals(List.of("benzene.csf", "rings/Toluene.CSF"), names(list));
		SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(1));
		Gui.click(Gui.button(shown, "Open"));
		assertFalse(chooser[0].cancelled());
		assertArrayEquals(new String[] { "rings/Toluene.CSF" }, chooser[0].getSelectedEntries());
		// A missing archive fails in the constructor, before any dialog is shown.
		assertThrows(CACheException.class, () -> new ZipFileChooser(null, new File(dir, "missing.zip").getPath()));
	}

	@Test
	void fragmentsAreFoundWithTheFilterBox(@TempDir File dir) throws Exception {
		File zip = zip(dir, "benzene.csf", "toluene.csf", "methane.csf", "readme.txt");
		FragmentChooser[] chooser = new FragmentChooser[1];
		Gui.later(() -> {
			chooser[0] = new FragmentChooser(null, zip.getPath());
			chooser[0].setVisible(true);
		});
		Dialog shown = Gui.dialog("Insert from Library");
		JList<?> list = Gui.find(shown, JList.class, l -> true);
		assertEquals(List.of("benzene.csf", "toluene.csf", "methane.csf"), names(list));
		JTextField filter = Gui.find(shown, FilterHistoryJList.FilterField.class, f -> true);
		SwingUtilities.invokeAndWait(() -> filter.setText("EN"));
		// The filter matches case-insensitively anywhere in the name: EN matches benzene and
		// toluene but not methane.
		assertEquals(List.of("benzene.csf", "toluene.csf"), names(list));
		SwingUtilities.invokeAndWait(() -> filter.setText("tol"));
		// With no row selected, Insert still returns toluene, the only entry the filter leaves.
		Gui.click(Gui.button(shown, "Insert"));
		assertArrayEquals(new String[] { "toluene.csf" }, chooser[0].getSelectedEntries());
	}

	@Test
	void fileFilterTakesFoldersAndTheListedExtensions(@TempDir File dir) {
		FileAdaptorPlugin plugin = new FileAdaptorPlugin() {
			public void openFile(File[] files) {
			}

			public com.welvitix.chemicalsample.ChemicalSample[] readFile(File[] files) {
				return null;
			}
		};
		// Extensions come as one comma-separated string with spaces; the description repeats it in
		// parentheses after the name.
		plugin.init("Molecules", "csf, mol");
		javax.swing.filechooser.FileFilter filter = plugin.getFileFilter();
		// Folders are accepted so the file chooser can still navigate, and extensions match
		// regardless of case.
		assertTrue(filter.accept(dir));
		assertTrue(filter.accept(new File(dir, "a.CSF")));
		assertTrue(filter.accept(new File(dir, "b.mol")));
		assertFalse(filter.accept(new File(dir, "c.txt")));
		assertEquals("Molecules (csf, mol)", filter.getDescription());
	}
}
