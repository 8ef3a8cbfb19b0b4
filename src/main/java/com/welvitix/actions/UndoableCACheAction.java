package com.welvitix.actions;

/**
 * This class provides a template for any Action in the system that needs
 * to provide a post event UndoableEdit state with SelectionUndoableEdit's.
 */
public abstract class UndoableCACheAction
extends CACheAction {
	/**
	 * Only the four-argument icon constructor sets this true. The other constructors leave it
	 * false.
	 */
	protected boolean m_alive;
	
	public UndoableCACheAction(String name, String unSelectedIconName, String selectedIconName, String toolTip) {
		super(name, unSelectedIconName, selectedIconName, toolTip);
		
		m_alive = true;
	}
	
	public UndoableCACheAction(String labelKey, String toolTipKey) {
		super(labelKey, toolTipKey);
	}
	public UndoableCACheAction(String name, String unSelectedIconName,
	                           String selectedIconName, String toolTip, char acceleratorKey) {
		super(name, unSelectedIconName, selectedIconName, toolTip, acceleratorKey);
	}
	
	public UndoableCACheAction(String labelKey, String toolTipKey, char acceleratorKey) {
		super(labelKey, toolTipKey, acceleratorKey);
	}
	
}
