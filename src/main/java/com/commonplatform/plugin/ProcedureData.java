package com.commonplatform.plugin;

import java.io.Serializable;

/**
 * A procedure definition: its library id and its steps, in order.
 */
public class ProcedureData implements Serializable {

	private static final long serialVersionUID = 1L;

	private final ProcedureStep[] steps;
	private final String procedureID;

	public ProcedureData(ProcedureStep[] steps, String procedureID) {
		this.steps = steps;
		this.procedureID = procedureID;
	}

	public ProcedureStep[] getSteps() {
		return steps;
	}

	String getProcedureID() {
		return procedureID;
	}
}
