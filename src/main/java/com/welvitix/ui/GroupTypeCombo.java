/*
 * Offers a fixed list of eight group types as a drop-down. Each entry shows the type's localized
 * name, and selections map back to the GroupType constants by position. The constructor fills the
 * model in a set order, and selectItem and getSelectedNameID both hard-code that same order, so
 * all three must be changed together.
 */
package com.welvitix.ui;

import com.welvitix.chemicalsample.GroupType;
import com.welvitix.chemicalsample.LocalizedName;
import com.welvitix.chemicalsample.datadictionary.NameID;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

public class GroupTypeCombo extends JComboBox {
	private DefaultComboBoxModel m_groupTypeList = new DefaultComboBoxModel();
	
	public GroupTypeCombo() {
		m_groupTypeList.addElement(LocalizedName.getLocalizedName(GroupType.AA));
		m_groupTypeList.addElement(LocalizedName.getLocalizedName(GroupType.NA));
		m_groupTypeList.addElement(LocalizedName.getLocalizedName(GroupType.HET));
		m_groupTypeList.addElement(LocalizedName.getLocalizedName(GroupType.HOH));
		m_groupTypeList.addElement(LocalizedName.getLocalizedName(GroupType.UNKNOWN));
		m_groupTypeList.addElement(LocalizedName.getLocalizedName(GroupType.AS));
		m_groupTypeList.addElement(LocalizedName.getLocalizedName(GroupType.LIG));
		m_groupTypeList.addElement(LocalizedName.getLocalizedName(GroupType.SAC));
		
		setModel(m_groupTypeList);
	}
	
	/**
	 * Matches by identity (==), so only the GroupType constants themselves select an entry. Null
	 * clears the selection, and any other NameID leaves the current selection unchanged.
	 */
	public void selectItem(NameID groupType) {
		if (groupType == null) {
			this.setSelectedItem(null);
		} else if (groupType == GroupType.AA) {
			this.setSelectedIndex(0);
		} else if (groupType == GroupType.NA) {
			this.setSelectedIndex(1);
		} else if (groupType == GroupType.HET) {
			this.setSelectedIndex(2);
		} else if (groupType == GroupType.HOH) {
			this.setSelectedIndex(3);
		} else if (groupType == GroupType.UNKNOWN) {
			this.setSelectedIndex(4);
		} else if (groupType == GroupType.AS) {
			this.setSelectedIndex(5);
		} else if (groupType == GroupType.LIG) {
			this.setSelectedIndex(6);
		} else if (groupType == GroupType.SAC) {
			this.setSelectedIndex(7);
		} 
	}
	
	public NameID getSelectedNameID() {
		NameID groupType = null;
		
		int item = getSelectedIndex();
		
		// Index 0 maps to AA and 7 to SAC. With nothing selected, getSelectedIndex gives -1, which
		// matches no case, so null is returned.
		switch(item) {
		case 0:
			groupType = GroupType.AA;
			break;
		case 1:
			groupType = GroupType.NA;
			break;
		case 2:
			groupType = GroupType.HET;
			break;
		case 3:
			groupType = GroupType.HOH;
			break;
		case 4:
			groupType = GroupType.UNKNOWN;
			break;
		case 5:
			groupType = GroupType.AS;
			break;
		case 6:
			groupType = GroupType.LIG;
			break;
		case 7:
			groupType = GroupType.SAC;
			break;
		}
		
		return groupType;
	}
}
