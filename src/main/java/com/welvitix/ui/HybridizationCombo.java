/*
 * Presents eleven hybridization states as a combo box of localized names and converts between the
 * chosen row and the AtomHybrid constant it stands for. Position is the only link between them:
 * the constructor's add order, the index chosen in selectItem and the case numbers in
 * getSelectedNameID must all agree. Inserting or reordering an entry therefore means editing all
 * three, since displayed strings are never compared back to constants.
 */
package com.welvitix.ui;

import com.welvitix.chemicalsample.AtomHybrid;
import com.welvitix.chemicalsample.LocalizedName;
import com.welvitix.chemicalsample.datadictionary.NameID;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

public class HybridizationCombo extends JComboBox {

	private DefaultComboBoxModel m_hybridizationList = new DefaultComboBoxModel();
	
	public HybridizationCombo() {
		// Rows 0 to 10 follow this add order, and each row shows the name from LocalizedName
		// rather than the constant itself.
		m_hybridizationList.addElement(LocalizedName.getLocalizedName(AtomHybrid.S_Hybrid));
		m_hybridizationList.addElement(LocalizedName.getLocalizedName(AtomHybrid.SP_Hybrid));
		m_hybridizationList.addElement(LocalizedName.getLocalizedName(AtomHybrid.SP2_Hybrid));
		m_hybridizationList.addElement(LocalizedName.getLocalizedName(AtomHybrid.SP3_Hybrid));
		m_hybridizationList.addElement(LocalizedName.getLocalizedName(AtomHybrid.SD3_Hybrid));
		m_hybridizationList.addElement(LocalizedName.getLocalizedName(AtomHybrid.D2SP3_Hybrid));
		m_hybridizationList.addElement(LocalizedName.getLocalizedName(AtomHybrid.DzSP3_Hybrid));
		m_hybridizationList.addElement(LocalizedName.getLocalizedName(AtomHybrid.DxySP3_Hybrid));
		m_hybridizationList.addElement(LocalizedName.getLocalizedName(AtomHybrid.P3_Hybrid));
		m_hybridizationList.addElement(LocalizedName.getLocalizedName(AtomHybrid.DSP3_Hybrid));
		m_hybridizationList.addElement(LocalizedName.getLocalizedName(AtomHybrid.Unknown_Hybrid));
		
		setModel(m_hybridizationList);
	}
	
	/**
	 * Compares with ==, so it only recognises the AtomHybrid constants themselves. Null clears the
	 * selection, and an unmatched NameID changes nothing, leaving whatever row was selected
	 * before.
	 */
	public void selectItem(NameID hybridization) {
		if (hybridization == null) {
			this.setSelectedItem(null);
		} else if (hybridization == AtomHybrid.S_Hybrid) {
			this.setSelectedIndex(0);
		} else if (hybridization == AtomHybrid.SP_Hybrid) {
			this.setSelectedIndex(1);
		} else if (hybridization == AtomHybrid.SP2_Hybrid) {
			this.setSelectedIndex(2);
		} else if (hybridization == AtomHybrid.SP3_Hybrid) {
			this.setSelectedIndex(3);
		} else if (hybridization == AtomHybrid.SD3_Hybrid) {
			this.setSelectedIndex(4);
		} else if (hybridization == AtomHybrid.D2SP3_Hybrid) {
			this.setSelectedIndex(5);
		} else if (hybridization == AtomHybrid.DzSP3_Hybrid) {
			this.setSelectedIndex(6);
		} else if (hybridization == AtomHybrid.DxySP3_Hybrid) {
			this.setSelectedIndex(7);
		} else if (hybridization == AtomHybrid.P3_Hybrid) {
			this.setSelectedIndex(8);
		} else if (hybridization == AtomHybrid.DSP3_Hybrid) {
			this.setSelectedIndex(9);
		} else if (hybridization == AtomHybrid.Unknown_Hybrid) {
			this.setSelectedIndex(10);
		} 
	}
	
	public NameID getSelectedNameID() {
		NameID hybridization = null;
		
		// getSelectedIndex returns -1 when no row is selected, including after selectItem(null).
		// That value falls through the switch, so the method returns null.
		int item = getSelectedIndex();
		
		switch(item) {
		case 0:
			hybridization = AtomHybrid.S_Hybrid;
			break;
		case 1:
			hybridization = AtomHybrid.SP_Hybrid;
			break;
		case 2:
			hybridization = AtomHybrid.SP2_Hybrid;
			break;
		case 3:
			hybridization = AtomHybrid.SP3_Hybrid;
			break;
		case 4:
			hybridization = AtomHybrid.SD3_Hybrid;
			break;
		case 5:
			hybridization = AtomHybrid.D2SP3_Hybrid;
			break;
		case 6:
			hybridization = AtomHybrid.DzSP3_Hybrid;
			break;
		case 7:
			hybridization = AtomHybrid.DxySP3_Hybrid;
			break;
		case 8:
			hybridization = AtomHybrid.P3_Hybrid;
			break;
		case 9:
			hybridization = AtomHybrid.DSP3_Hybrid;
			break;
		// Index 10 is the last row, the Unknown entry added last in the constructor.
		case 10:
			hybridization = AtomHybrid.Unknown_Hybrid;
			break;
		}
		
		return hybridization;
	}
}
