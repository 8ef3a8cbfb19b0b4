/*
 * Draws a list row as tab-separated columns with one component reused for every row.
 * getListCellRendererComponent stores the row's text and colours in fields, then Swing asks for
 * the preferred size and paints. paintComponent splits the stored text at tabs and draws each
 * column at its stop, so sizing and painting always show the row set up last.
 */
package com.welvitix;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.border.EmptyBorder;

/**
 * Draws list rows whose text has tab-separated columns, each column starting at the next of the
 * given x stops.
 */
public class TabListCellRenderer extends JComponent implements ListCellRenderer<Object> {

	private static final long serialVersionUID = 1L;

	private int[] tabs = new int[0];
	private String text = "";

	public TabListCellRenderer() {
		setBorder(new EmptyBorder(1, 2, 1, 2));
		setOpaque(true);
	}

	/** The x positions, in pixels, where the second, third, ... columns start. */
	public void setTabs(int[] xStops) {
		// A copy, so later changes to the caller's array do not move the columns.
		tabs = xStops.clone();
	}

	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		// String.valueOf turns a null value into the text "null".
		text = String.valueOf(value);
		setFont(list.getFont());
		setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
		setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
		return this;
	}

	@Override
	public java.awt.Dimension getPreferredSize() {
		FontMetrics metrics = getFontMetrics(getFont());
		Insets insets = getInsets();
		// With stops {80, 200}, the width is 200 + 60 = 260 pixels plus insets, leaving 60 pixels
		// for the last column; without stops, the width is that of the whole text.
		int width = tabs.length > 0 ? tabs[tabs.length - 1] + 60 : metrics.stringWidth(text);
		return new java.awt.Dimension(width + insets.left + insets.right, metrics.getHeight() + insets.top + insets.bottom);
	}

	@Override
	protected void paintComponent(Graphics g) {
		g.setColor(getBackground());
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(getForeground());
		g.setFont(getFont());
		FontMetrics metrics = g.getFontMetrics();
		Insets insets = getInsets();
		int y = insets.top + metrics.getAscent();
		// Limit -1 keeps trailing empty columns, so "a\t\t" gives three columns.
		String[] columns = text.split("\t", -1);
		for (int i = 0; i < columns.length; i++) {
			// Columns beyond the stops share the last stop: with {80, 200}, column 1 starts at 80,
			// and columns 2 and 3 both start at 200.
			int x = insets.left + (i == 0 ? 0 : tabs[Math.min(i, tabs.length) - 1]);
			g.drawString(columns[i], x, y);
		}
	}
}
