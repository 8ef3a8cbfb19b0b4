/*
 * Sent by tableChanged when the table event is a selection change.
 */
package com.welvitix.window;

public class ChemSampSelectionModifiedEvent extends ChemSampModifiedEvent {

	public ChemSampSelectionModifiedEvent(ChemSampSharedContainer chemSampSharedContainer) {
		super(chemSampSharedContainer);
	}

}
