package com.commonplatform.iplugin;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.rmi.RemoteException;
import java.util.Map;

import com.commonplatform.iplugin.IComputeEngine.TerminateMethod;
import com.commonplatform.iplugin.IComputeEngine.TransferrableFiles;
import com.commonplatform.plugin.EngineInfo;
import com.commonplatform.plugin.Procedure;
import com.commonplatform.plugin.ProcedureEvent;
import com.commonplatform.plugin.RemoteProcedureListener;
import com.commonplatform.plugin.StateDate;

/**
 * A calculation server reached over the network.
 */
public interface IRemoteCalculationManager {

	/** The engines the server offers. */
	EngineInfo[] getEnginesInfo() throws RemoteException;

	/** Uploads the procedure, starts it and keeps track of it; returns the server's job id. */
	String submitJob(Procedure procedure) throws IOException;

	/** The events of the job since the last call. */
	ProcedureEvent[] getJobStatus(String procedureID);

	/** The states of the user's jobs on the server, by procedure id; all managed jobs for null. */
	Map<String, StateDate> getJobsStatus(String userName);

	/** Fetches the named output files (keys, by name) and the logs into localDir. */
	void getJobResults(String procedureID, String localDir, RemoteProcedureListener listener, Map<File, TransferrableFiles> files) throws IOException;

	void terminateJob(String procedureID, TerminateMethod method);

	void removeRemoteFiles(String procedureID) throws IOException;

	URI getServiceURI();
}
