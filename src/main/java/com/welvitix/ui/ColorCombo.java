/*
 * Combo box of Color values whose drop-down entries are painted as solid swatches through a single
 * renderer panel.
 */
package com.welvitix.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.MatteBorder;

@SuppressWarnings("serial")
public class ColorCombo extends JComboBox
{
	protected static Border m_noFocusBorder = new LineBorder(Color.gray);
	
	protected static Border m_focusBorder;
	
	public ColorCombo(Color[] userColors)
	{
		super(userColors);
		
		// Both borders are static, so every ColorCombo shares them, and building any instance
		// reassigns the focus border for all of them.
		m_focusBorder = new CompoundBorder(new MatteBorder(1, 1, 1, 1,
                Color.black), new LineBorder(Color.black));
		
		colorListCellRenderer = new ColorComboRenderer();
		
		setRenderer(colorListCellRenderer);		
	}
	

	public Color getSelectedColor()
	{
		return (Color)getSelectedItem();
	}
	 
	private class ColorComboRenderer extends JPanel implements
	ListCellRenderer
	{
		public Component getListCellRendererComponent(JList list,
				Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			setBorder((cellHasFocus || isSelected) ? m_focusBorder
					: m_noFocusBorder);
			
			setPreferredSize(new Dimension(30, 20));
		
			// A value that is not a Color keeps the swatch color from the previous call, because
			// m_color lives on the combo rather than on each cell.
			if (value instanceof Color)
				m_color = (Color) value;
						
			return this;
		}

		public void paintComponent(Graphics g)
		{
			// The background is set just before painting, so the panel fill shows the color of the
			// cell prepared last.
			setBackground(m_color);
			super.paintComponent(g);
		}
		
		public boolean isOpaque()
		{
			return true;
		}
	}
	
	private Color m_color;
	private ColorComboRenderer colorListCellRenderer;

}
