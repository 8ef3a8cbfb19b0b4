/*
 * Decides which element an action applies to: a fixed element choice is used directly. The
 * periodic-table choice instead re-selects the combo's current element and then takes the element
 * returned by showPeriodicTable. Either way the result is selected in the combo, and an item event
 * is fired so listeners see it.
 */
package com.welvitix.ui;

import com.welvitix.chemicalsample.ElementChoice;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;

public class PencilActionListener implements ActionListener {
	private final ElementChoice elementChoice;
	private ElementCombo elementCombo;
	
	public PencilActionListener(ElementCombo elementCombo, 
			                    ElementChoice elementChoice) {
		this.elementCombo = elementCombo;
		this.elementChoice = elementChoice;
		
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		ElementChoice selected = null;
		
		if (elementChoice.getAtomicNumber() != ElementChoice.PERIODIC_TABLE) {
			selected = elementChoice;
		} else {
			elementCombo.selectElement(new ElementChoice(elementCombo.getSelectedElement().getAtomicNumber()));
			selected = elementCombo.showPeriodicTable();
		}
		
		elementCombo.selectElement(selected);
		elementCombo.fireItemStateChanged(new ItemEvent(elementCombo, 1313, selected,
				ItemEvent.SELECTED));
	}

}
