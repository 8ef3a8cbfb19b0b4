/*
 * Event fired by setChemicalSample after the new sample is installed.
 */
package com.welvitix.window;

public class ChemicalSampleSwapEvent extends ChemSampModifiedEvent {

	public ChemicalSampleSwapEvent(ChemSampSharedContainer chemSampSharedContainer) {
		super(chemSampSharedContainer);
	}

}
