package com.welvitix.window;

import java.util.EventListener;

/**
 * The event's source is the spreadsheet's document file.
 */
public interface SpreadsheetListener extends EventListener {
	/**
	 * Fires when the spreadsheet has changed.
	 * 
	 * @param event
	 */
	public void spreadsheetChanged(SpreadsheetModifiedEvent event);
}
