/*
 * Text-field cell editor that can refuse all editing and restyles the field to match the table
 * each time editing starts.
 */
package com.welvitix.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * CACheCellEditor is a custom text field editor for table cells
 */
public class CACheCellEditor extends DefaultCellEditor
{
	private static Logger m_log = LogManager.getLogger( CACheCellEditor.class );
	
	private boolean m_editable;

	public CACheCellEditor( JTextField textField, boolean editable )
	{
		super( textField );
		m_editable = editable;
	}

	@Override
	public boolean isCellEditable( EventObject anEvent )
	{
		boolean result = false;

		if ( m_editable )
		{
			// Mouse events defer to DefaultCellEditor's click count for a text field; key events,
			// other events and a null event start editing at once.
			if ( anEvent instanceof MouseEvent )
			{
				result = super.isCellEditable( anEvent );
			}
			else
			{
				result = true;
			}
		}

		return result;
	}

	@Override
	public Component getTableCellEditorComponent( JTable table, Object value,
			boolean isSelected, int row, int column )
	{
		JTextField field = ( JTextField ) super.getTableCellEditorComponent(
				table, value, isSelected, row, column );

		if ( field != null )
		{
			field.setBackground( table.getBackground() );
			field.setForeground( table.getForeground() );
			field.setFont( table.getFont() );
			field.setBorder(new LineBorder(Color.BLACK));
			// Selecting all text means the first typed character replaces the old value instead of
			// being appended to it.
			field.selectAll();
		}

		return field;
	}
}
