/*
 * Shows all 118 elements as buttons in periodic-table layout and records which one the user
 * clicks. The constructor makes one button per atomic number and asks position for its grid cell;
 * empty labels fill the remaining cells of the 10 by 18 grid. A click stores the atomic number,
 * clears cancelled and disposes the modal dialog, so isCancelled and getSelectedElement give the
 * outcome once setVisible returns.
 */
package com.welvitix.dialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import com.welvitix.ResourceManager;
import com.welvitix.chemicalsample.PeriodicTable;

/**
 * Modal periodic table: a click on an element picks it and closes the table; Cancel closes it
 * without a pick. The element given at the start is highlighted.
 */
public class PeriodicTableDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	/** Row and column of each element in the usual layout, lanthanides and actinides below. */
	private static final int ROWS = 10;
	private static final int COLUMNS = 18;

	/**
	 * Starts true, so Cancel or closing the window reports a cancel, and selectedElement then
	 * keeps the number passed in.
	 */
	private boolean cancelled = true;
	private int selectedElement;

	public PeriodicTableDialog(Window owner, int atomicNumber) {
		super(owner, "Periodic Table", ModalityType.APPLICATION_MODAL);
		selectedElement = atomicNumber;
		JButton[][] cells = new JButton[ROWS][COLUMNS];
		for (int anum = 1; anum <= 118; anum++) {
			int[] position = position(anum);
			JButton button = new JButton(PeriodicTable.getSymbol(anum));
			button.setMargin(new Insets(2, 2, 2, 2));
			button.setToolTipText(PeriodicTable.getElementName(anum));
			if (anum == atomicNumber) {
				button.setBackground(Color.YELLOW);
			}
			int picked = anum;
			button.addActionListener(e -> {
				selectedElement = picked;
				cancelled = false;
				dispose();
			});
			cells[position[0]][position[1]] = button;
		}
		JPanel table = new JPanel(new GridLayout(ROWS, COLUMNS, 1, 1));
		for (JButton[] row : cells) {
			for (JButton cell : row) {
				// GridLayout fills the grid row by row, so every empty cell needs a placeholder to
				// keep later elements in their columns.
				table.add(cell != null ? cell : new JLabel());
			}
		}
		JButton cancel = new JButton(ResourceManager.getResource("BUTTON_CANCEL"));
		cancel.addActionListener(e -> dispose());
		JPanel buttons = new JPanel();
		buttons.add(cancel);
		getContentPane().add(table, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
	}

	/**
	 * Row 7 stays empty and rows 8 and 9 hold the f-block. For example, carbon (6) is period 1
	 * with offset 3, giving column 13; lutetium (71) has offset 16, giving column 16 - 14 = 2 in
	 * row 5.
	 */
	private static int[] position(int anum) {
		int[] periodStarts = { 1, 3, 11, 19, 37, 55, 87, 119 };
		int period = 0;
		while (anum >= periodStarts[period + 1]) {
			period++;
		}
		int offset = anum - periodStarts[period];
		if (period == 0) {
			return new int[] { 0, anum == 1 ? 0 : 17 };
		}
		if (period <= 2) {
			return new int[] { period, offset < 2 ? offset : offset + 10 };
		}
		if (period <= 4) {
			return new int[] { period, offset };
		}
		// periods 6 and 7: the f-block goes to rows 8 and 9
		if (offset >= 2 && offset < 16) {
			return new int[] { period + 3, offset + 1 };
		}
		return new int[] { period, offset < 2 ? offset : offset - 14 };
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public int getSelectedElement() {
		return selectedElement;
	}
}
