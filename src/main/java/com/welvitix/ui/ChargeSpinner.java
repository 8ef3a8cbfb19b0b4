package com.welvitix.ui;

import com.welvitix.ResourceManager;

import javax.swing.AbstractSpinnerModel;
import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.SwingConstants;

/**
 * A JSpinner that allows the user to modify the charge value of an atom.
 *
 * @see JSpinner
 */
public class ChargeSpinner extends JSpinner
{

	private ChargeSpinnerModel m_chargeModel = new ChargeSpinnerModel();
	private boolean m_shouldUpdate;

	public ChargeSpinner()
	{
		super();
		setModel(m_chargeModel);
		
		setToolTipText(ResourceManager.getResource("STYLE_CHARGE_TOOLTIP"));
		
		JSpinner.DefaultEditor editor = (JSpinner.DefaultEditor) getEditor(); 
		JFormattedTextField ftf = editor.getTextField();
		ftf.setEditable(true);		
		ftf.setHorizontalAlignment(SwingConstants.RIGHT);
		// Stepping is enabled only once construction is done.
		m_shouldUpdate = true;
	}

	/**
	 * Values are Strings. A null value shows as a blank, and stepping from blank starts at 0.
	 */
	private class ChargeSpinnerModel extends AbstractSpinnerModel
	{
		private int currentCharge;
		private boolean isNull = false;
		
		public ChargeSpinnerModel()
		{
			currentCharge = 0;
		}

		public Object getValue()
		{
			if ( isNull)
				return " ";
			else
			return "" + currentCharge;
		}

		/**
		 * Stepping changes currentCharge here, not only in setValue. When m_shouldUpdate is false,
		 * the current charge is returned unchanged.
		 */
		public Object getPreviousValue()
		{
			if (isNull)
				currentCharge = 0;
			else if (m_shouldUpdate)
				currentCharge--;
			
			return "" + currentCharge;
		}

		public Object getNextValue()
		{
			if (isNull)
				currentCharge = 0;
			else if (m_shouldUpdate)
				currentCharge++;
			
			
			return "" + currentCharge;
		}

		/**
		 * Non-Integer values are parsed from their text, so "-2" gives -2. Text that is not an
		 * integer throws NumberFormatException.
		 */
		public void setValue(Object value)
		{
			if (value == null)
			{
				isNull = true;
				currentCharge = 0;
			}
			else if (value instanceof Integer)
			{
				isNull = false;
				currentCharge = (Integer) value;
			}
			else
			{
				// Parsed first, so a blank handed back by the editor leaves a blank spinner blank.
				currentCharge = Integer.parseInt(value.toString());
				isNull = false;
			}
			fireStateChanged();
		}
	}

	/**
	 * By default the ChargeSpinner steps the charge up or down. When set to <code>false</code>,
	 * the previous and next values keep the current charge.
	 * @return whether the spinner steps the charge
	 */
	public boolean shouldUpdate()
	{
		return m_shouldUpdate;
	}

	public void setShouldUpdate(boolean update)
	{
		m_shouldUpdate = update;
	}

}
