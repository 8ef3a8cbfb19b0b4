package com.welvitix.ui;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;

/**
 * A panel that lays out components on a grid, each at a row and column spanning a width and
 * height of cells.
 */
public class GriddedPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private static final Insets GAPS = new Insets(2, 2, 2, 2);

	public GriddedPanel() {
		super(new GridBagLayout());
	}

	/** Adds the component west-anchored, filling its cells horizontally. */
	public void addComponent(Component component, int row, int column, int width, int height) {
		addComponent(component, row, column, width, height, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
	}

	public void addComponent(Component component, int row, int column, int width, int height, int anchor, int fill) {
		GridBagConstraints constraints = new GridBagConstraints(column, row, width, height, 1.0, 0.0, anchor, fill, GAPS, 0, 0);
		add(component, constraints);
	}
}
