package com.welvitix.chemicalsample;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.DefaultTableModel;

/**
 * A chemical sample held in a file: a table of its parts and their properties, with the listeners
 * that follow changes of the sample itself.
 */
public class ChemicalSample extends DefaultTableModel {

	private static final long serialVersionUID = 1L;

	private final String path;
	private boolean destroyed;
	private boolean map;
	private final List<ChemicalSampleChangeListener> changeListeners = new ArrayList<ChemicalSampleChangeListener>();

	public ChemicalSample(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	/** The file name of the sample. */
	public String getName() {
		return new File(path).getName();
	}

	public boolean isDestroyed() {
		return destroyed;
	}

	/** A destroyed sample is closed for good and cannot be used again. */
	public void destroy() {
		destroyed = true;
	}

	/** Whether the sample has a map (a dynamics trajectory or a surface) attached. */
	public boolean hasMap() {
		return map;
	}

	public void setHasMap(boolean map) {
		this.map = map;
	}

	/** A snapshot of the change listeners. */
	public synchronized ChemicalSampleChangeListener[] getChangeListeners() {
		return changeListeners.toArray(new ChemicalSampleChangeListener[changeListeners.size()]);
	}

	public synchronized void addChangeListener(ChemicalSampleChangeListener listener) {
		changeListeners.add(listener);
	}

	public synchronized void removeChangeListener(ChemicalSampleChangeListener listener) {
		changeListeners.remove(listener);
	}
}
