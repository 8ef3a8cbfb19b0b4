package com.welvitix.proxy;

import java.util.ArrayList;

import com.welvitix.procedure.CACheProcedureListener;

/**
 * What a workspace offers the procedure subsystem: the listeners every procedure reports to.
 */
public class WorkspaceProxy {

	private final ArrayList<CACheProcedureListener> wellKnownListeners = new ArrayList<CACheProcedureListener>();

	/** The live list; a workspace adds its listeners to it. */
	public ArrayList<CACheProcedureListener> getWellKnownCACheProcedureListeners() {
		return wellKnownListeners;
	}
}
