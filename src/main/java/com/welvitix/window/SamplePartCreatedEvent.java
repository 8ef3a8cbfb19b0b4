/*
 * Event that fireSamplePartAdded relays to container listeners unchanged.
 */
package com.welvitix.window;

public class SamplePartCreatedEvent extends ChemSampModifiedEvent {

	public SamplePartCreatedEvent(ChemSampSharedContainer chemSampSharedContainer) {
		super(chemSampSharedContainer);
	}

}
