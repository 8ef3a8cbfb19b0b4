package com.commonplatform.plugin;

/**
 * The states of a procedure; name() is the resource key and the token servers report.
 */
public enum ProcedureState {
	CREATED, SUBMITTED, STARTED, BEING_PROCESSED, DETACHED, STOP_REQUESTED, STOPPED, FAILED, CANCELLED, FINISHED, BATCHED, CHECKED;

	/** The procedure has ended and nothing more will happen to it. */
	public boolean isDone() {
		return this == STOPPED || this == FAILED || this == CANCELLED || this == FINISHED;
	}

	/** An engine is working on the procedure. */
	public boolean isBeingProcessed() {
		return this == STARTED || this == BEING_PROCESSED || this == STOP_REQUESTED;
	}

	/** Whether a procedure in this state can still be terminated; a detached one only remotely. */
	public boolean isTerminable(boolean remote) {
		return this == SUBMITTED || this == STARTED || this == BEING_PROCESSED || remote && this == DETACHED;
	}
}
