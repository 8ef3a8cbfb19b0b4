/*
 * Event that closed() sends to container listeners.
 */
package com.welvitix.window;

public class ChemicalSampleClosedEvent extends ChemSampModifiedEvent {
	public ChemicalSampleClosedEvent(ChemSampSharedContainer chemSampSharedContainer) {
		super(chemSampSharedContainer);
	}
}
