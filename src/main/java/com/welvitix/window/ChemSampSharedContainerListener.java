package com.welvitix.window;

import java.util.EventListener;

/**
 * Every event kind arrives here: swap, selection, closed and part created. Use instanceof to tell
 * them apart.
 */
public interface ChemSampSharedContainerListener extends EventListener {
	/**
	 * Fires when the current sample has changed.
	 * 
	 * @param event
	 */
	public void sampleChanged(ChemSampModifiedEvent event);
}
