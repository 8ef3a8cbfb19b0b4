package com.commonplatform.plugin;

/**
 * Hears how the download of a remote procedure's output files goes.
 */
public interface RemoteProcedureListener {

	/**
	 * Reports the bytes done of the current file and of all files; returns false to cancel the
	 * download.
	 */
	boolean downloaded(String procedureID, String fileName, long fileDone, long fileSize, int attempt, long totalDone, long total);
}
