package com.welvitix.chemicalsample;

import java.util.EventListener;

/**
 * Follows a chemical sample through swaps of the container that shares it.
 */
public interface ChemicalSampleChangeListener extends EventListener {
}
