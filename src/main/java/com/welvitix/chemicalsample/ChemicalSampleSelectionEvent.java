package com.welvitix.chemicalsample;

import javax.swing.event.TableModelEvent;

/**
 * Tells the sample's table listeners that the selection of its parts changed, not its contents.
 */
public class ChemicalSampleSelectionEvent extends TableModelEvent {

	private static final long serialVersionUID = 1L;

	public ChemicalSampleSelectionEvent(ChemicalSample sample) {
		super(sample);
	}
}
