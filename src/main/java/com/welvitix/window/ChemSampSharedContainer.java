/*
 * Wraps one ChemicalSample so several views can share it, and lets the sample underneath be
 * swapped without views re-registering. The container listens to the sample's table model and
 * turns each table change into an event for its own ChemSampSharedContainerListeners. Before doing
 * so it clears calculation results if the sample's digest has changed. A static WeakHashMap of
 * containers, valued by sample path, lets callers find a container or sample by path, and an entry
 * drops out once nothing else references its container.
 */
package com.welvitix.window;

import com.welvitix.CACheException;
import com.welvitix.CACheFileType;
import com.welvitix.chemicalsample.ChemicalSample;
import com.welvitix.chemicalsample.ChemicalSampleChangeListener;
import com.welvitix.chemicalsample.ChemicalSampleSelectionEvent;
import com.welvitix.chemicalsample.ChemicalSampleUtil;

import java.util.Iterator;
import java.util.WeakHashMap;

import javax.swing.event.EventListenerList;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public class ChemSampSharedContainer implements TableModelListener {

	private ChemicalSample m_chemicalSample;

	/**
	 * Last digest accepted as the baseline. It stays null until a swap, a call to
	 * recalculateChemicalHash or a non-selection table change sets it.
	 */
	private String chemicalHash;

	private EventListenerList listenerList = new EventListenerList();

	private static WeakHashMap<ChemSampSharedContainer, String> containers = new WeakHashMap<ChemSampSharedContainer, String>();

	public ChemSampSharedContainer(ChemicalSample chemicalSample) {
		this.m_chemicalSample = chemicalSample;
		// Requires a non-null sample. This registration routes every table change of the sample
		// into tableChanged.
		m_chemicalSample.addTableModelListener(this);
		containers.put(this, chemicalSample != null ? chemicalSample.getPath() : null);
	}

	/**
	 * Null-tolerant accessor that returns null for a null container instead of throwing.
	 */
	public static ChemicalSample getChemicalSample(ChemSampSharedContainer chemSampSharedContainer) {
		ChemicalSample chemicalSample = null;
		if (chemSampSharedContainer != null) {
			chemicalSample = chemSampSharedContainer.getChemicalSample();
		}
		return chemicalSample;
	}

	/**
	 * Returns the empty string, not null, when the container or its sample is null.
	 */
	public static String getName(ChemSampSharedContainer chemSampSharedContainer) {
		String chemicalSampleName = "";
		if (chemSampSharedContainer != null) {
			ChemicalSample chemicalSample = chemSampSharedContainer.getChemicalSample();
			if (chemicalSample != null) {
				chemicalSampleName = chemicalSample.getName();
			}
		}
		return chemicalSampleName;
	}

	public ChemicalSample getChemicalSample() {
		return m_chemicalSample;
	}

	/**
	 * A null argument is ignored. Listeners move before the field changes, then the swap event
	 * fires, and firing also resets chemicalHash to the new sample's digest.
	 */
	public void setChemicalSample(ChemicalSample chemicalSample) {
		if (chemicalSample != null) {
			// A destroyed sample is refused; state and listeners stay unchanged.
			if (chemicalSample.isDestroyed()) {
				CACheException ce = new CACheException("attempt to swap in a destroyed chemical sample is denied.");
				ce.printStackTrace();
				return;
			}

			// This moves every change and table listener, including this container itself, so
			// views keep hearing from whichever sample is current.
			transferChemicalSampleListeners(m_chemicalSample, chemicalSample);

			this.m_chemicalSample = chemicalSample;
			containers.put(this, chemicalSample.getPath());

			fireChemicalSampleSwap(new ChemicalSampleSwapEvent(this));
		}

	}

	private void transferChemicalSampleListeners(ChemicalSample previousSample, ChemicalSample newSample) {
		for (ChemicalSampleChangeListener listener : previousSample.getChangeListeners()) {
			newSample.addChangeListener(listener);
			previousSample.removeChangeListener(listener);
		}

		for (TableModelListener listener : previousSample.getTableModelListeners()) {
			newSample.addTableModelListener(listener);
			previousSample.removeTableModelListener(listener);
		}
	}

	/**
	 * Adds a shared container listener, unless it is already registered
	 * 
	 * @param l
	 */
	public void addChemSampSharedContainerListener(ChemSampSharedContainerListener l) {
		Object[] listeners = listenerList.getListenerList();
		// ...Skip the listener if it is already registered...
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == ChemSampSharedContainerListener.class && listeners[i + 1] == l) {
				return;
			}
		}
		listenerList.add(ChemSampSharedContainerListener.class, l);
	}

	/**
	 * Removes a shared container listener
	 * 
	 * @param l
	 */
	public void removeChemSampSharedContainerListener(ChemSampSharedContainerListener l) {
		listenerList.remove(ChemSampSharedContainerListener.class, l);
	}

	public ChemSampSharedContainerListener[] getChemSampSharedContainerListeners() {
		return listenerList.getListeners(ChemSampSharedContainerListener.class);
	}

	public void fireChemicalSampleSwap(ChemSampModifiedEvent e) {
		// Refreshing the digest first means the next table change compares against the new sample,
		// so the swap itself clears no results.
		this.chemicalHash = ChemicalSampleUtil.getDigest(m_chemicalSample);
		Object[] listeners = listenerList.getListenerList();
		// ...Process the listeners last to first, notifying
		// those that are interested in this event...
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == ChemSampSharedContainerListener.class) {
				((ChemSampSharedContainerListener) listeners[i + 1]).sampleChanged(e);
			}
		}

	}

	/**
	 * Shared dispatch for every event kind. Listeners run on the caller's thread, last registered
	 * first.
	 */
	public void fireChemicalSampleModified(ChemSampModifiedEvent e) {
		Object[] listeners = listenerList.getListenerList();
		// ...Process the listeners last to first, notifying
		// those that are interested in this event...
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == ChemSampSharedContainerListener.class) {
				((ChemSampSharedContainerListener) listeners[i + 1]).sampleChanged(e);
			}
		}

	}

	/**
	 * Handle the event that a change has occurred in the table
	 * 
	 * @param e The table event that happened
	 */
	@Override
	public void tableChanged(TableModelEvent e) {

		// Selection changes skip the digest check, so they never clear results.
		if (e instanceof ChemicalSampleSelectionEvent) {
			fireChemicalSampleModified(new ChemSampSelectionModifiedEvent(this));
		} else {
			// Clear stale calculation results when the sample's digest has changed
			if (!hasMap()) {
				String hash = ChemicalSampleUtil.getDigest(m_chemicalSample);
				// The first change after construction only seeds the baseline: a null hash takes
				// digest D, D equals D, and nothing is cleared.
				if (chemicalHash == null) {
					chemicalHash = hash;
				}
				if (!chemicalHash.equals(hash)) {
					// The digest is recomputed rather than reusing hash, so it reflects the sample
					// as clearing left it.
					ChemicalSampleUtil.clearCalculationResults(m_chemicalSample);
					chemicalHash = ChemicalSampleUtil.getDigest(m_chemicalSample);
				}
			}

			fireChemicalSampleModified(new ChemSampModifiedEvent(this));
		}

	}

	/**
	 * Accepts the current content as the baseline, so the next table change does not clear
	 * results.
	 */
	public void recalculateChemicalHash() {
		this.chemicalHash = ChemicalSampleUtil.getDigest(m_chemicalSample);
	}

	@Override
	public String toString() {
		return CACheFileType.trimCSFType(m_chemicalSample.getName());
	}

	/**
	 * Uses the same dispatch as modifications, so listeners tell the kind apart by event class.
	 */
	public void closed() {
		ChemicalSampleClosedEvent evt = new ChemicalSampleClosedEvent(this);
		fireChemicalSampleModified(evt);
	}

	public boolean hasMap() {
		return m_chemicalSample.hasMap();
	}

	public void fireSamplePartAdded(SamplePartCreatedEvent e) {
		fireChemicalSampleModified(e);

	}
	
	/**
	 * The first pass removes containers whose samples are destroyed. The second returns the first
	 * container whose sample path equals path, in WeakHashMap iteration order rather than
	 * insertion order, or null.
	 */
	public static ChemSampSharedContainer getChemSampSharedContainer(String path){
		// Drop containers whose samples have been destroyed
		Iterator<ChemSampSharedContainer> iter = containers.keySet().iterator();
		while(iter.hasNext()){
			
			ChemicalSample sample = iter.next().m_chemicalSample;
			if(sample.isDestroyed()){
				iter.remove();
			}
		}
		Iterator<ChemSampSharedContainer> containerIter = containers.keySet().iterator();
		while(containerIter.hasNext()){
			ChemSampSharedContainer container = containerIter.next();
			ChemicalSample sample = container.m_chemicalSample;
			if(sample.isDestroyed()){
				continue;
				
			}
			// Matching uses String.equals on the sample's current path, so a null path argument
			// matches nothing.
			if(sample.getPath().equals(path)){
				return container;
			}
			
		}
		
		return null;
	}
	
	/**
	 * Null when no registered container with a live sample has this path.
	 */
	public static ChemicalSample getChemicalSample(String path){
		ChemSampSharedContainer container = getChemSampSharedContainer(path);
		return container != null ? container.m_chemicalSample:null;
	}



}
