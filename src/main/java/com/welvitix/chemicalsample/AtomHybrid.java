/*
 * Constants for the hybridizations an atom can have. Each is a NameID built from its own key, from
 * HYBRID_S to HYBRID_DSP3. HYBRID_UNKNOWN covers an atom whose hybridization is not one of these.
 * Callers compare against these shared instances instead of creating NameIDs of their own.
 */
package com.welvitix.chemicalsample;

import com.welvitix.chemicalsample.datadictionary.NameID;

/**
 * The hybridizations of atoms.
 */
public class AtomHybrid {
	public static final NameID S_Hybrid = new NameID("HYBRID_S");
	public static final NameID SP_Hybrid = new NameID("HYBRID_SP");
	public static final NameID SP2_Hybrid = new NameID("HYBRID_SP2");
	public static final NameID SP3_Hybrid = new NameID("HYBRID_SP3");
	public static final NameID SD3_Hybrid = new NameID("HYBRID_SD3");
	public static final NameID D2SP3_Hybrid = new NameID("HYBRID_D2SP3");
	public static final NameID DzSP3_Hybrid = new NameID("HYBRID_DZSP3");
	public static final NameID DxySP3_Hybrid = new NameID("HYBRID_DXYSP3");
	public static final NameID P3_Hybrid = new NameID("HYBRID_P3");
	public static final NameID DSP3_Hybrid = new NameID("HYBRID_DSP3");
	public static final NameID Unknown_Hybrid = new NameID("HYBRID_UNKNOWN");
}
