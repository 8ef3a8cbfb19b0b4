/*
 * Abstract base for windows. Each instance fetches DataDictionary.getInstance() when constructed
 * and holds a PartRef, which stays null until setWindowPartRef assigns one.
 */
package com.welvitix.window;

import com.welvitix.chemicalsample.datadictionary.DataDictionary;
import com.welvitix.chemicalsample.datadictionary.PartRef;

public abstract class CACheWindow {
	
	private PartRef m_windowPartRef;

	/**
	 * Package-visible, so classes in this package can read the dictionary a window took at
	 * construction.
	 */
	DataDictionary m_dataDictionary = null;

	public CACheWindow(String name, boolean resizeable, boolean closeable,
			boolean maximizable, boolean iconifiable) {
		
		m_dataDictionary = DataDictionary.getInstance();
		
	}

	
	
	
	/**
	 * @return the m_windowPartRef
	 */
	public PartRef getWindowPartRef() {
		return m_windowPartRef;
	}

	/**
	 * @param windowPartRef the m_windowPartRef to set
	 */
	public void setWindowPartRef(PartRef windowPartRef) {
		m_windowPartRef = windowPartRef;
	}


	
	
	
}
