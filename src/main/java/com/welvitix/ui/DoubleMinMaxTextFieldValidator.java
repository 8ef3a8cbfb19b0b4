package com.welvitix.ui;

import com.welvitix.ResourceManager;
import com.welvitix.Util;

import javax.swing.JTextField;

/**
 * DoubleMinMaxTextFieldValidator is a Validator for use with a JTextField
 * that requires a double value within a given range
 */
public class DoubleMinMaxTextFieldValidator implements Validator
{
	private JTextField tf;

	private double min;

	private double max;

	private String propertyName; // names the field in the returned messages

	public DoubleMinMaxTextFieldValidator( JTextField tf, double min, double max,
			String propertyName )
	{
		this.tf = tf;
		this.min = min;
		this.max = max;
		this.propertyName = propertyName;
	}
	

	/**
	 * Returns null when the text parses to a value in [min, max], bounds included. Otherwise it
	 * returns a message prefixed with propertyName. Any exception from parsing, empty text
	 * included, gives the "specify number" message.
	 */
	@Override
	public String validate()
	{
		try
		{
			double value = Util.parseDouble(tf.getText());
			if (value < min || value > max)
			{
				return propertyName+ " " + ResourceManager.getResource("VALUE_MUST_BE_IN_THE_RANGE")
						+ " (" + min + " - " + max + ")";
			} else
			{
				return null;
			}
		}
		catch (Exception pe)
		{
			return propertyName + " "+ResourceManager.getResource("SPECIFY_NUMBER");
		}
	}

}
