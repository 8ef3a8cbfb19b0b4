package com.welvitix.ui;

import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Buttons of equal size on a grid of the given rows and columns (0 for as many as needed), the
 * given gap apart.
 */
public class ButtonPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	public ButtonPanel(int rows, int columns, int gap) {
		super(new GridLayout(rows, columns, gap, gap));
	}

	public void addButton(JButton button) {
		add(button);
	}
}
