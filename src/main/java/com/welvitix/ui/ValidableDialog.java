/*
 * Dialog that runs every registered Validator and shows all failure messages together in one
 * message box.
 */
package com.welvitix.ui;

import java.awt.Window;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class ValidableDialog extends JDialog {
	
	private static final long serialVersionUID = 1L;

	public ValidableDialog(Window dialog) {
		super(dialog);
	}

	private Set<Validator> validators = new HashSet<Validator> ();
	
	protected void addValidator(Validator v)
	{
		validators.add(v);
	}
	
	/**
	 * Returns true only when each validator returns null. With errors, it shows them one per array
	 * element and returns false. The HashSet gives messages no fixed order, and an instance added
	 * twice runs once.
	 */
	protected boolean checkValidators()
	{
		LinkedList<Object> errorsList = new LinkedList<Object> ();
		
		for(Validator v: validators)
		{
			String message = v.validate();
			
			if( message != null)
			{
				errorsList.add(message);
			}
		}
		
		if(errorsList.size() > 0)
		{
			JOptionPane.showMessageDialog(this, errorsList.toArray());
			
			return false;
		}
		
		return true;
	}
}
