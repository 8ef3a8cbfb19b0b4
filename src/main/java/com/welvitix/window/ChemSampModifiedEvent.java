/*
 * Event whose source is a ChemSampSharedContainer. It keeps the sample that container held at
 * construction, so a later swap inside the container leaves getChemicalSample unchanged.
 */
package com.welvitix.window;

import com.welvitix.chemicalsample.ChemicalSample;

import java.util.EventObject;

public class ChemSampModifiedEvent extends EventObject {

	private static final long serialVersionUID = 8390023382320014002L;
	private ChemicalSample m_chemicalSample;

	public ChemSampModifiedEvent(ChemSampSharedContainer chemSampSharedContainer) {
		super(chemSampSharedContainer);
		this.m_chemicalSample = ChemSampSharedContainer.getChemicalSample(chemSampSharedContainer);
	}
	
	public ChemicalSample getChemicalSample() {
		return m_chemicalSample;
	}

}
