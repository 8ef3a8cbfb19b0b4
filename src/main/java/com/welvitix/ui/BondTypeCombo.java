/*
 * Offers six bond types as localized names and converts between a list position and the matching
 * BondType constant. The constructor's add order, the index chain in setSelected and the switch in
 * getSelectedNameID all encode the same position mapping. Reordering one without the others breaks
 * the round trip.
 */
package com.welvitix.ui;

import com.welvitix.ResourceManager;
import com.welvitix.chemicalsample.BondType;
import com.welvitix.chemicalsample.LocalizedName;
import com.welvitix.chemicalsample.datadictionary.NameID;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

public class BondTypeCombo extends JComboBox
{
	private DefaultComboBoxModel m_bondOrderList;
	
	public BondTypeCombo()
	{
		m_bondOrderList = new DefaultComboBoxModel();
		
		// Position 0 here must match index 0 in setSelected and case 0 in getSelectedNameID, and
		// each later add fixes its own index in the same way.
		m_bondOrderList.addElement(LocalizedName.getLocalizedName(BondType.Ionic));
		m_bondOrderList.addElement(LocalizedName.getLocalizedName(BondType.Single));
		m_bondOrderList.addElement(LocalizedName.getLocalizedName(BondType.Double));
		m_bondOrderList.addElement(LocalizedName.getLocalizedName(BondType.Triple));
		m_bondOrderList.addElement(LocalizedName.getLocalizedName(BondType.Weak));
		m_bondOrderList.addElement(LocalizedName.getLocalizedName(BondType.Coord));
		
		setToolTipText(ResourceManager.getResource("VIEW_BONDSTYLE_TOOLTIP"));
		setModel(m_bondOrderList);
	}
	
	public void setSelected(NameID bondType)
	{
		if (bondType != null)
		{
			// Matching is by identity, so only the BondType constants themselves select an entry;
			// any other non-null NameID leaves the current selection unchanged.
			if (bondType == BondType.Ionic)
				setSelectedIndex(0);
			else if (bondType == BondType.Single)
				setSelectedIndex(1);
			else if (bondType == BondType.Double)
				setSelectedIndex(2);
			else if (bondType == BondType.Triple)
				setSelectedIndex(3);
			else if (bondType == BondType.Weak)
				setSelectedIndex(4);
			else if (bondType == BondType.Coord)
				setSelectedIndex(5);
		}
		else
		{
			setSelectedItem(null);
		}
			
	}
	
	public NameID getSelectedNameID()
	{
		NameID bondType = null;
		
		// With no selection the index is -1, which matches no case, so null is returned.
		int item = getSelectedIndex();
				
		switch (item)
		{
		case 0: bondType = BondType.Ionic; break;
		case 1: bondType = BondType.Single; break;
		case 2: bondType = BondType.Double; break;
		case 3: bondType = BondType.Triple; break;
		case 4: bondType = BondType.Weak; break;
		case 5: bondType = BondType.Coord; break;
		}
		
		return bondType;
	}
}
