/*
 * Drives the element combo, the user-defined atom dialog and the bond, group and hybridization
 * combos. ElementCombo shows recent symbols followed by "Periodic Table..." and "User Defined...";
 * picking either entry opens a modal dialog, so the test starts those picks through Gui.later and
 * finds each dialog by its title. The tests trace how a chosen element moves to the front of the
 * list, how Cancel or closing the window keeps the element as it was, and how a user symbol keeps
 * the current element's number. Other tests check symbol validation, the demo frame,
 * PencilActionListener, and that each combo maps every constant back to itself.
 */
package com.welvitix.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import com.welvitix.Gui;
import com.welvitix.chemicalsample.AtomHybrid;
import com.welvitix.chemicalsample.BondType;
import com.welvitix.chemicalsample.ElementChoice;
import com.welvitix.chemicalsample.GroupType;
import com.welvitix.chemicalsample.datadictionary.NameID;
import com.welvitix.dialog.UserDefinedAtomDialog;

class ElementsTest {

	static List<String> items(JComboBox<?> combo) {
		List<String> items = new ArrayList<>();
		for (int i = 0; i < combo.getItemCount(); i++)
			items.add(String.valueOf(combo.getItemAt(i)));
		return items;
	}

	static ElementCombo combo() throws Exception {
		ElementCombo[] combo = new ElementCombo[1];
		// Built on the event thread; the one-slot array carries it out of the lambda.
		SwingUtilities.invokeAndWait(() -> combo[0] = new ElementCombo(null));
		return combo[0];
	}

	@Test
	void periodicTableStartsFromThePickAndCancelReselectsIt() throws Exception {
		ElementCombo combo = combo();
		assertEquals(List.of("H", "C", "N", "O", "F", "P", "S", "Periodic Table...", "User Defined..."), items(combo));
		SwingUtilities.invokeAndWait(() -> combo.setSelectedIndex(1));

		Gui.later(() -> combo.setSelectedIndex(7));
		Dialog table = Gui.dialog("Periodic Table");
		// The current pick, C, is highlighted yellow in the periodic table.
		assertEquals(java.awt.Color.YELLOW, Gui.button(table, "C").getBackground());
		Gui.click(Gui.button(table, "Cancel"));
		Thread.sleep(100);
		// After Cancel the element is still C (6), and the list is unchanged.
		assertEquals(new ElementChoice(6), combo.getSelectedElement());
		assertEquals(List.of("H", "C", "N", "O", "F", "P", "S", "Periodic Table...", "User Defined..."), items(combo));

		Gui.later(() -> combo.setSelectedIndex(7));
		table = Gui.dialog("Periodic Table");
		Gui.click(Gui.button(table, "Fe"));
		Thread.sleep(100);
		assertEquals(new ElementChoice(26), combo.getSelectedElement());
		// Fe goes to the front and S drops off the end, so the list stays nine entries long.
		assertEquals(List.of("Fe", "H", "C", "N", "O", "F", "P", "Periodic Table...", "User Defined..."), items(combo));

		Gui.later(() -> combo.setSelectedIndex(8));
		Dialog user = Gui.dialog("User Defined Atom");
		JTextField symbol = Gui.find(user, JTextField.class, f -> true);
		SwingUtilities.invokeAndWait(() -> symbol.setText("Lp"));
		Gui.click(Gui.button(user, "OK"));
		Thread.sleep(100);
		// The user symbol keeps the current element's number, 26, with Lp as its symbol.
		assertEquals(new ElementChoice(26, "Lp"), combo.getSelectedElement());

		// closing the window is a cancel: the element stays as it was
		Gui.later(() -> combo.setSelectedIndex(8));
		Dialog closed = Gui.dialog("User Defined Atom");
		SwingUtilities.invokeAndWait(() -> {
			Gui.find(closed, JTextField.class, f -> true).setText("Q");
			closed.dispatchEvent(new java.awt.event.WindowEvent(closed, java.awt.event.WindowEvent.WINDOW_CLOSING));
		});
		SwingUtilities.invokeAndWait(() -> {}); // the pick's handling is over
		assertEquals(new ElementChoice(26, "Lp"), combo.getSelectedElement());
	}

	@Test
	void userDefinedSymbolsAreChecked() throws Exception {
		// main opens the dialog for carbon with "LP" as the suggested symbol.
		UserDefinedAtomDialog.main(new String[0]);
		Dialog dialog = Gui.dialog("User Defined Atom");
		assertTrue(Gui.hasLabel(dialog, "Carbon"));
		JTextField symbol = Gui.find(dialog, JTextField.class, f -> true);
		assertEquals("LP", symbol.getText());
		// Each pair is a refused input and the message it must raise: blank, three letters, and a
		// symbol already in use.
		String[][] refused = { { " ", "The symbol cannot be empty." }, { "Abc", "The symbol can have at most two characters." },
				{ "Na", "The symbol Na is already used by Sodium." } };
		for (String[] wrong : refused) {
			SwingUtilities.invokeAndWait(() -> symbol.setText(wrong[0]));
			Gui.later(() -> Gui.button(dialog, "OK").doClick());
			Dialog message = Gui.dialog("User Defined Atom");
			// The message shares the dialog's title, so Gui.dialog may return the dialog itself;
			// this polls up to 20 times 50 ms for another showing dialog.
			for (int i = 0; i < 20 && message == dialog; i++) {
				Thread.sleep(50);
				for (java.awt.Window w : java.awt.Window.getWindows())
					if (w != dialog && w.isShowing() && w instanceof Dialog)
						message = (Dialog) w;
			}
			assertEquals(wrong[1], Gui.message(message));
			SwingUtilities.invokeAndWait(message::dispose);
			// Each refusal leaves the dialog open for another try.
			assertTrue(dialog.isShowing());
		}
		SwingUtilities.invokeAndWait(() -> symbol.setText("X1"));
		// "X1" is accepted and the dialog closes.
		Gui.click(Gui.button(dialog, "OK"));
		assertFalse(dialog.isShowing());
	}

	@Test
	void demoAndPencilPutTheirElementInTheCombo() throws Exception {
		ElementCombo.main(new String[0]);
		// The demo frame is found by its title once it shows, and is disposed afterwards.
		Thread.sleep(300);
		Frame demo = null;
		for (Frame f : Frame.getFrames())
			if ("ComboBox Example".equals(f.getTitle()) && f.isShowing())
				demo = f;
		assertNotNull(demo);
		assertNotNull(Gui.find(demo, ElementCombo.class, c -> true));
		Frame shown = demo;
		SwingUtilities.invokeAndWait(shown::dispose);

		ElementCombo combo = combo();
		// The pencil selects chlorine (17) and puts Cl at the front of the list.
		SwingUtilities.invokeAndWait(() -> new PencilActionListener(combo, new ElementChoice(17)).actionPerformed(new ActionEvent(this, 0, "")));
		assertEquals(new ElementChoice(17), combo.getSelectedElement());
		assertEquals("Cl", items(combo).get(0));
	}

	@Test
	void combosMapEntriesToTheirConstants() {
		BondTypeCombo bonds = new BondTypeCombo();
		NameID[] bondTypes = { BondType.Ionic, BondType.Single, BondType.Double, BondType.Triple, BondType.Weak, BondType.Coord };
		for (NameID type : bondTypes) {
			bonds.setSelected(type);
			// Each constant set in the combo comes back as the same object.
			assertSame(type, bonds.getSelectedNameID());
		}
		assertEquals(List.of("Ionic", "Single", "Double", "Triple", "Weak", "Coordinate"), items(bonds));

		GroupTypeCombo groups = new GroupTypeCombo();
		NameID[] groupTypes = { GroupType.AA, GroupType.NA, GroupType.HET, GroupType.HOH, GroupType.UNKNOWN, GroupType.AS, GroupType.LIG, GroupType.SAC };
		for (NameID type : groupTypes) {
			groups.selectItem(type);
			assertSame(type, groups.getSelectedNameID());
		}
		// Eight distinct labels, one per group constant.
		assertEquals(8, new java.util.HashSet<>(items(groups)).size());

		HybridizationCombo hybrids = new HybridizationCombo();
		NameID[] hybridTypes = { AtomHybrid.S_Hybrid, AtomHybrid.SP_Hybrid, AtomHybrid.SP2_Hybrid, AtomHybrid.SP3_Hybrid, AtomHybrid.SD3_Hybrid,
				AtomHybrid.D2SP3_Hybrid, AtomHybrid.DzSP3_Hybrid, AtomHybrid.DxySP3_Hybrid, AtomHybrid.P3_Hybrid, AtomHybrid.DSP3_Hybrid,
				AtomHybrid.Unknown_Hybrid };
		for (NameID type : hybridTypes) {
			hybrids.selectItem(type);
			assertSame(type, hybrids.getSelectedNameID());
		}
		// Eleven distinct labels, one per hybridization constant.
		assertEquals(11, new java.util.HashSet<>(items(hybrids)).size());
	}
}
