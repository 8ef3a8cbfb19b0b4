/*
 * Checks that a ChemSampSharedContainer passes its sample's table changes on to its own listeners,
 * and clears computed results when an atom moves. It also checks that the container can be found
 * by the sample's path, and that swapping in another sample moves the listeners across. water
 * builds a two-atom sample whose last column, Energy, holds the results. Each path carries
 * System.nanoTime() because the path lookup is static and keeps containers from earlier tests.
 */
package com.welvitix.window;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.welvitix.chemicalsample.ChemicalSample;
import com.welvitix.chemicalsample.ChemicalSampleChangeListener;
import com.welvitix.chemicalsample.ChemicalSampleSelectionEvent;
import com.welvitix.chemicalsample.datadictionary.PartRef;

class ChemSampSharedContainerTest {

	/**
	 * The five columns are Element (0), X (1), Y (2), Z (3) and Energy (4). Only the first row has
	 * a result.
	 */
	static ChemicalSample water(String path) {
		ChemicalSample sample = new ChemicalSample(path);
		for (String column : new String[] { "Element", "X", "Y", "Z", "Energy" })
			sample.addColumn(column);
		sample.addRow(new Object[] { "O", 0.0, 0.0, 0.0, -76.0 });
		sample.addRow(new Object[] { "H", 0.96, 0.0, 0.0, null });
		return sample;
	}

	@Test
	void sampleChangesReachTheListenersAndStructureChangesClearResults() {
		String path = "/p/water" + System.nanoTime() + ".csf";
		ChemicalSample sample = water(path);
		ChemSampSharedContainer container = new ChemSampSharedContainer(sample);
		List<ChemSampModifiedEvent> heard = new ArrayList<>();
		container.addChemSampSharedContainerListener(heard::add);
		// The name is the path without its leading "/p/" and its ".csf", so "/p/water42.csf" shows
		// as "water42".
		assertEquals(path.substring(3).replace(".csf", ""), container.toString());

		// A selection event reaches the listener as a ChemSampSelectionModifiedEvent.
		sample.fireTableChanged(new ChemicalSampleSelectionEvent(sample));
		assertTrue(heard.get(0) instanceof ChemSampSelectionModifiedEvent);

		// Changing Energy gives a plain modification, and the value set stays.
		sample.setValueAt(-75.5, 0, 4);
		assertFalse(heard.get(1) instanceof ChemSampSelectionModifiedEvent);
		assertEquals(-75.5, sample.getValueAt(0, 4), "a new result keeps the results");

		// Changing X of the second atom gives the third event, and it empties Energy in the first
		// row while the edited coordinate stays.
		sample.setValueAt(0.5, 1, 1);
		assertEquals(3, heard.size());
		assertNull(sample.getValueAt(0, 4), "a moved atom clears the results");
		assertEquals(0.5, sample.getValueAt(1, 1));

		assertSame(container, ChemSampSharedContainer.getChemSampSharedContainer(path));
		assertSame(sample, ChemSampSharedContainer.getChemicalSample(path));
		assertNull(ChemSampSharedContainer.getChemicalSample("/p/none.csf"));
	}

	@Test
	void swapMovesTheListenersToTheNewSample() {
		ChemicalSample old = water("/p/a" + System.nanoTime() + ".csf");
		ChemSampSharedContainer container = new ChemSampSharedContainer(old);
		// The empty body compiles only because the listener type declares no abstract methods.
		ChemicalSampleChangeListener follower = new ChemicalSampleChangeListener() {
		};
		old.addChangeListener(follower);
		List<ChemSampModifiedEvent> heard = new ArrayList<>();
		container.addChemSampSharedContainerListener(heard::add);

		String newPath = "/p/b" + System.nanoTime() + ".csf";
		ChemicalSample fresh = water(newPath);
		// The swap is announced with the new sample. The change listener moves over, and the old
		// sample is left with no listeners at all, so it no longer feeds the container.
		container.setChemicalSample(fresh);
		assertTrue(heard.get(0) instanceof ChemicalSampleSwapEvent);
		assertSame(fresh, heard.get(0).getChemicalSample());
		assertArrayEquals(new ChemicalSampleChangeListener[] { follower }, fresh.getChangeListeners());
		assertEquals(0, old.getChangeListeners().length);
		assertEquals(0, old.getTableModelListeners().length);

		// An edit to the new sample reaches the container as its second event.
		fresh.setValueAt("N", 0, 0);
		assertEquals(2, heard.size());
		assertSame(container, ChemSampSharedContainer.getChemSampSharedContainer(newPath));

		ChemicalSample destroyed = water("/p/d" + System.nanoTime() + ".csf");
		// A sample destroyed beforehand is refused, and the container keeps the current one.
		destroyed.destroy();
		container.setChemicalSample(destroyed);
		assertSame(fresh, container.getChemicalSample(), "a destroyed sample is not swapped in");
		// Destroying the current sample removes its path from the lookup. The container still
		// accepts a live sample afterwards.
		fresh.destroy();
		assertNull(ChemSampSharedContainer.getChemSampSharedContainer(newPath));
		ChemicalSample live = water("/p/c" + System.nanoTime() + ".csf");
		container.setChemicalSample(live);
		assertSame(live, container.getChemicalSample(), "a destroyed sample is swapped out");
	}

	@Test
	void windowHoldsItsPartReference() {
		CACheWindow window = new CACheWindow("Atoms", true, true, true, true) {
		};
		// A new window has no part reference until one is set, and it returns the same object it
		// was given.
		assertNull(window.getWindowPartRef());
		PartRef atoms = new PartRef("Atom");
		window.setWindowPartRef(atoms);
		assertSame(atoms, window.getWindowPartRef());
	}
}
