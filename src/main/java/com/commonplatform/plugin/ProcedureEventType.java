package com.commonplatform.plugin;

/**
 * What a procedure event reports. POISON only ends event loops.
 */
public enum ProcedureEventType {
	POISON, STARTED, FINISHED, CANCELLED, APPLICATION_ERROR, DETACHED, CE_PROGRESS, CE_COORDS_UPDATE, CE_UPDATE_CHEM_SAMP,
	CE_PARTIAL_RESULT, CE_PARTIAL_RESULT_FAILED, CE_FAILED, CE_DIED, CE_COMMUNICATION_ERROR, OUTPUT_FILE_TRANSFER,
	OUTPUT_FILE_TRANSFER_FAILED;

	/** A cancelled procedure's files are discarded, so its remote folder goes too. */
	public boolean isDeleteResults() {
		return this == CANCELLED;
	}

	/** The procedure ends with this event. */
	public boolean isFinished() {
		return this == FINISHED || this == CANCELLED || this == APPLICATION_ERROR || this == CE_FAILED || this == CE_DIED
				|| this == CE_COMMUNICATION_ERROR;
	}
}
