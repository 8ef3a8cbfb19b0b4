package com.welvitix.ui;

import com.welvitix.ResourceManager;

import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * CACheComboBox is a special JComboBox that accepts the values of the resources
 * that are separated by '::'
 */
public class CACheComboBox extends JComboBox
{
	private Vector m_options;
	public CACheComboBox( String resourceKey )
	{

		// StringTokenizer treats each ':' as a delimiter and drops empty tokens, so "A::B" yields
		// A and B, and so does "A:B".
		StringTokenizer tokens = new StringTokenizer( ResourceManager
				.getResource( resourceKey ), "::" );
		
		m_options = new Vector();
		
		while (tokens.hasMoreTokens())
		{
			m_options.add(tokens.nextToken());
		}
		
		super.setModel(new DefaultComboBoxModel(m_options));

	}
	
	/**
	 * The given vector becomes the model's contents directly.
	 */
	public CACheComboBox(Vector options)
	{
		super(options);
	}

}
