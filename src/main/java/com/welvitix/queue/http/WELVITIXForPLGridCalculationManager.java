/*
 * Submits procedures as batch jobs to a remote scheduler through the HTTP helpers in
 * PLGridToolbox, then tracks them and downloads their results. Each method that contacts the
 * server first gets a proxy key from the stored credentials. Submission builds a remote work
 * directory named after the procedure ID, uploads the local files, configures and runs the submit
 * script, and records the scheduler job ID in the shared ManagedProcedures registry. Status
 * polling reads numbered event files and falls back to qstat, making up stopped or failed events
 * when a job vanishes. Result download waits for the status files and reports combined progress.
 */
package com.welvitix.queue.http;

import com.commonplatform.iplugin.IComputeEngine;
import com.commonplatform.iplugin.IRemoteCalculationManager;
import com.commonplatform.plugin.EngineInfo;
import com.commonplatform.plugin.Procedure;
import com.commonplatform.plugin.ProcedureEvent;
import com.commonplatform.plugin.ProcedureEventType;
import com.commonplatform.plugin.ProcedureState;
import com.commonplatform.plugin.ProcedureStep;
import com.commonplatform.plugin.RemoteProcedureListener;
import com.commonplatform.plugin.ServerCommunicationException;
import com.commonplatform.plugin.StateDate;
import com.jcraft.jsch.JSchException;
import com.welvitix.Credentials;
import com.welvitix.CredentialsManager;
import com.welvitix.Protocol;
import com.welvitix.WELVITIXPreferences;
import com.welvitix.install.KnownEngines;
import com.welvitix.procedure.CACheProcedure;
import com.welvitix.procedure.ManagedProcedure;
import com.welvitix.procedure.ManagedProcedures;
import com.welvitix.procedure.ServerException;
import com.welvitix.queue.GrabbedFiles;
import com.welvitix.queue.Job;
import com.welvitix.queue.RemoteExecutionToolbox;
import com.welvitix.queue.RemoteFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.ObjectInputStream;
import java.net.URI;
import java.nio.channels.FileChannel;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * One instance serves one server URI, and lastCheckStatusTime is a single field, so the status
 * throttle applies across all procedures handled by this manager, not per procedure.
 */
public class WELVITIXForPLGridCalculationManager implements IRemoteCalculationManager {
	private static final Logger logger = LogManager.getLogger(WELVITIXForPLGridCalculationManager.class); 
	/**
	 * Milliseconds, compared against System.currentTimeMillis differences, so getJobStatus fetches
	 * remote status at most once every 15 seconds.
	 */
	private static final int CHECK_STATUS_THROTTLE = 15000;
	
	/** delta between multiple checks if all the files were created */
	private static final int CHECK_FOR_STATUS_FILES_DELTA = 3000;
	
	/**
	 * Formats only the time of day for queue status messages, for example "14:05:09".
	 */
	private static final SimpleDateFormat QSTAT_DATE_FORMAT = new SimpleDateFormat("HH:mm:ss");
	
	/**
	 * Returned unchanged by getServiceURI and used as the key when listing managed procedures in
	 * getJobsStatus.
	 */
	private URI url;
	/**
	 * Taken from the URI user info and appended to PLGRID_PATH_PREFIX to form the remote home
	 * directory used in absolute paths.
	 */
	private String login;
	private String hostName;
	
	/**
	 * Starts at 0, so the first getJobStatus call always passes the throttle because the elapsed
	 * time is huge.
	 */
	private long lastCheckStatusTime;
	
	public WELVITIXForPLGridCalculationManager(URI url) {
		login = url.getUserInfo();
		hostName = url.getHost(); 
		this.url = url;
	}

	@Override
	public String submitJob(Procedure procedure) throws IOException {
		try {
			String base64Key = getProxyKey();
			
			String remoteWorkdirRelativePath = "WELVITIX_server/tmp/" + procedure.getID();
			// The relative path is used for directory creation and the submit command, the
			// absolute one for uploads. For login "u" and procedure ID "p1" it is
			// PLGRID_PATH_PREFIX + "u/WELVITIX_server/tmp/p1".
			String remoteWorkdirAbsolutePath = PLGridToolbox.PLGRID_PATH_PREFIX + login + "/" + remoteWorkdirRelativePath; 
			PLGridResponse response = PLGridToolbox.createRemoteDirectory(base64Key, remoteWorkdirRelativePath, hostName);
			if (!response.isResponseOK()) {
				throw new IOException("Failed to create work directory: " + remoteWorkdirRelativePath + ":\n" + response.getCombinedOutput());
			}
			
			// serialize the procedure so it is uploaded together with its files
			RemoteExecutionToolbox.serializeProcedure(procedure, new File(procedure.getWorkDir(), "procedure.ser"));
			
			// The listing is taken after procedure.ser is written, so that file is uploaded along
			// with the rest.
			for (File procFile: procedure.getWorkDir().listFiles()) {
				response = PLGridToolbox.uploadFile(base64Key, procFile, remoteWorkdirAbsolutePath, null, null);
				if (!response.isResponseOK()) {
					throw new IOException("Failed to upload " + procFile.getName() + ":\n" + response.getCombinedOutput());
				}
			}

			// copy qsub.sh
			response = PLGridToolbox.copySubmitScript(base64Key, procedure.getID(), hostName);
			if (!response.isResponseOK()) {
				throw new IOException("Failed to copy qsub.sh script:\n" + response.getCombinedOutput());				
			}

			// A null result means no engine step matched, so no module setup is done and the
			// script is left as copied.
			String moduleName = getRequiredModule(procedure);
			if (moduleName != null) {
				PLGridResponse setupResponse = PLGridToolbox.setupLoadModule(base64Key, moduleName, procedure.getID(), hostName);
				if (!setupResponse.isResponseOK()) {
					throw new IOException("Failed to setup \"load module " + moduleName + "\":\n" + setupResponse.getCombinedOutput());				
				}
			}

			// request as many cores as the most demanding step needs
			int nCores = 1;
			for (int i=0; i<procedure.getStepCount(); i++) {
				nCores = Math.max(nCores, procedure.getStep(i).getNumberOfRequestedProcesses());
			}
			
			// The script is only changed for more than one core. Steps requesting 1, 4 and 2
			// processes give nCores 4.
			if (nCores > 1) {
				PLGridResponse setupResponse = PLGridToolbox.setupNumberOfCores(base64Key, nCores, procedure.getID(), hostName);
				if (!setupResponse.isResponseOK()) {
					throw new IOException("Failed to setup number of cores:\n" + setupResponse.getCombinedOutput());				
				}
			}
			
			String submitCommand = RemoteExecutionToolbox.createSubmitCommand(remoteWorkdirRelativePath, procedure);
			String json = PLGridToolbox.createJSON(submitCommand, hostName);
			// The cast relies on execute returning a PLGridQSubResponse for ExecuteType.QSUB.
			PLGridQSubResponse qsubResponse = (PLGridQSubResponse)PLGridToolbox.execute(base64Key, json, PLGridToolbox.ExecuteType.QSUB);
			if (!qsubResponse.isResponseOK()) {
				throw new IOException("Failed to execute '" + submitCommand + "':\n" + qsubResponse.getCombinedOutput());				
			}

			int queueJobID = 0;
			if (qsubResponse.isValidJobID()) {
				queueJobID = qsubResponse.getJobID();
				logger.debug("Detected job ID: " + queueJobID);
			} else {
				// Throwing here leaves the local work directory intact even though qsub itself
				// reported success.
				throw new IOException("Failed to retrieve job ID:\n" + qsubResponse.getCombinedOutput());
			} 
			
			// now, remove all the files from local directory
			for (File procFile: procedure.getWorkDir().listFiles()) {
				// Runs only after a valid job ID is known. The same directory later receives the
				// downloaded event files.
				procFile.delete();
			}

			// then, change the state
			ManagedProcedure manProc = ManagedProcedures.getInstance().getOrMakeManagedProcedure((CACheProcedure)procedure);
			
			manProc.setQueueJobID(queueJobID);
			
			manProc.getProcedure().setState(ProcedureState.SUBMITTED);
		} catch (JSchException je) {
			throw new IOException(je);
		} 

		return null;
	}

	
	@Override
	public void terminateJob(String jobID, IComputeEngine.TerminateMethod method) throws ServerCommunicationException {
		ManagedProcedure proc = ManagedProcedures.getInstance().getManagedProcedure(jobID);
		if (proc == null) {
			logger.warn("Requested job terminate of a non-managed procedure " + jobID);
			return;
		}
		try {
			String base64Key = getProxyKey();
			proc.setTerminateRequested();
			PLGridResponse qdelResponse = PLGridToolbox.qdel(base64Key, proc.getQueueJobID(), hostName);
			if (!qdelResponse.isResponseOK()) {
				throw new IOException("Failed to execute qdel:\n" + qdelResponse.getCombinedOutput());
			}			
		} catch (IOException ioe) {
			throw new ServerCommunicationException(ioe);
		}
	}

	@Override
	public Map<String, StateDate> getJobsStatus(String userName) {
		Map<String, StateDate> result = new HashMap<String, StateDate>();
		try {
			String base64Key = getProxyKey();
			
			PLGridQStatResponse qstatResult = PLGridToolbox.qstat(base64Key, hostName);
			
			for (ManagedProcedure manProc: ManagedProcedures.getInstance().getProcedures(url.toString(), false)) {
				Job remoteJob = qstatResult.getJob(manProc.getQueueJobID());
				if (remoteJob == null) {
					// A job missing from qstat output is reported FINISHED; getJobStatus decides
					// later whether it really succeeded.
					result.put(manProc.getProcedure().getID(), 
							new StateDate(ProcedureState.FINISHED, new Date()));
				} else if (remoteJob.getState() == Job.State.QUEUE_WAITING) {
					result.put(manProc.getProcedure().getID(), 
							new StateDate(ProcedureState.SUBMITTED, new Date()));
				} else if (remoteJob.getState().isBeingProcessed()) {
					result.put(manProc.getProcedure().getID(), 
							new StateDate(ProcedureState.BEING_PROCESSED, new Date()));
				} else {
					// Assertions only run when enabled; otherwise such a procedure is simply left
					// out of the map.
					assert false; // this should never happen
				}
			}
		} catch (JSchException je) {
			logger.error("Cannot get jobs status", je);
			throw new ServerCommunicationException("Cannot get jobs status", je); 
		} catch (IOException ioe) {
			logger.error("Cannot get jobs status", ioe);
			throw new ServerCommunicationException("Cannot get jobs status", ioe); 			
		}
				
		return result;
	}

	@Override
	public EngineInfo[] getEnginesInfo() throws RemoteException {
		PLGridQueryEnginesResponse response = null;
		try {
			String base64Key = getProxyKey();
			response = PLGridToolbox.queryAvailableEngines(base64Key, "WELVITIX_server", hostName, false);
			if (!response.isResponseOK()) {
				throw new IOException("Failed to query available engines:\n" + response.getCombinedOutput());
			}
		} catch (IOException ioe) {
			// give more specific error messages depending on the HTTP response code,
			// this may be a transient error
			logger.error("Cannot get engine info", ioe);
			// The HTTP code is read from the exception, so failures from getProxyKey and from the
			// engine query both go through this mapping.
			int httpResponseCode = PLGridToolbox.getHTTPResponseCode(ioe);
			if (PLGridToolbox.isPLGridIssue(httpResponseCode)) {
				throw new ServerException("Looks like maintenance of PLGrid. Please try again later or contact WELVITIX support.");				
			} else if (PLGridToolbox.isTemporaryProblem(httpResponseCode)) {
				throw new ServerException("Temporary PLGrid problems, please try again later.");
			} else {
				throw new ServerException(ioe);
			}
		}
		
		// Every failure path throws, so response is always non-null when this line is reached.
		return response != null ? response.getEnginesInfo() : null;
	}

	@Override
	public URI getServiceURI() {
		return url;
	}

	@Override
	public ProcedureEvent[] getJobStatus(String procID) throws ServerCommunicationException {
		ProcedureEvent[] events = new ProcedureEvent[0];
		
		// a simple implementation of throttle mechanism
		long currentTime = System.currentTimeMillis();
		if ((currentTime - lastCheckStatusTime) < CHECK_STATUS_THROTTLE) {
			return events;
		}
		lastCheckStatusTime = currentTime;
		
		ManagedProcedure proc = ManagedProcedures.getInstance().getManagedProcedure(procID);
		if (proc == null) {
			logger.warn("Requested status of a non-managed procedure " + procID);
			return events;
		}
		try {
			String base64Key = getProxyKey();
			
			String remoteWorkdirRelativePath = "WELVITIX_server/tmp/" + procID;
			String remoteWorkdirAbsolutePath = PLGridToolbox.PLGRID_PATH_PREFIX + login + "/" + remoteWorkdirRelativePath; 
			// The last processed suffix is passed back each time, and the downloaded files land in
			// the procedure's local work directory.
			GrabbedFiles result = PLGridToolbox.grabEventFiles(base64Key, 
					remoteWorkdirAbsolutePath, "events", 
					proc.getMaxEventsNumberProcessed(), proc.getProcedure().getWorkDir(), false, hostName);
			ArrayList<File> downloadedFiles = result.getDownloadedFiles();
			if (downloadedFiles.size() > 0) {
				logger.debug("Downloaded " + downloadedFiles.size() + " event files for " + procID);
			}
			
			// read the serialized events from the downloaded files
			if (downloadedFiles.size() > 0) {
				// Storing the highest suffix seen lets the next call pass it back to
				// grabEventFiles.
				proc.setMaxEventsNumberProcessed(result.getMaxSuffix());
				
				ArrayList<ProcedureEvent> downloadedEvents = new ArrayList<ProcedureEvent>();
				
				for (File eventFile: downloadedFiles) {
					FileInputStream fis = new FileInputStream(eventFile);
					FileChannel channel = fis.getChannel();
					try {
						ObjectInputStream ois = new ObjectInputStream(fis);
						// Several serialized events can share one file; objects are read until the
						// channel position gets within one byte of the file size.
						while (channel.position() < channel.size() - 1) {
							downloadedEvents.add((ProcedureEvent)ois.readObject());
						}
					} finally {
						// Closing the FileInputStream also closes its channel; the
						// ObjectInputStream wraps the same stream.
						fis.close();
					}
				}
				
				events = downloadedEvents.toArray(new ProcedureEvent[downloadedEvents.size()]);
			}
			
			// status files are present but no finishing event arrived
			if ((result.isStatusFilesPresent()) && (!isFinished(events))) {
			
				// A job that ends after terminateJob has no finishing event, so a CANCELLED event
				// is made up for it.
				if (proc.isTerminateRequested()) {
					logger.info("Experiment " + proc.getProcedure().getID() + " has been stopped.");
					events = new ProcedureEvent[] {getStoppedEvent(proc.getProcedure())};
				} else {
					logger.warn("Experiment " + proc.getProcedure().getID() + " with scheduler job ID " + proc.getQueueJobID() 
								+ " is missing in a scheduler and there are no events to be downloaded.");
					events = new ProcedureEvent[] {getFailedEvent(proc.getProcedure(), getExperimentDisappearedMessage(proc.getProcedure()))};
				}
			} else if (events.length == 0){

				// either macro is running but produces no progress events or macro waits on a queue
				Job job = PLGridToolbox.qstat(base64Key, proc, hostName).getJob(proc.getQueueJobID());
				if (job != null) {
					logger.debug("No event files for " + proc.getProcedure().getID() + ", queue status: " + job.getState().getDescription());
					events = new ProcedureEvent[] {getQstatEvent(proc.getProcedure(), job)};
				} else if (proc.isTerminateRequested()) {
					logger.info("No event files for " + proc.getProcedure().getID() + ", terminate requested, sending STOPPED event");
					events = new ProcedureEvent[] {getStoppedEvent(proc.getProcedure())};
				} else if (proc.getProcedure().getState() == ProcedureState.SUBMITTED) {
					logger.debug("No event files and no qstat for " + proc.getProcedure().getID() + ", procedure SUBMITTED but not present in a queue (yet?)");					
				} else {
					logger.warn("Experiment " + proc.getProcedure().getID() + " with scheduler job ID " + proc.getQueueJobID() 
							+ " is missing in a scheduler and there are no events to be downloaded.");
					events = new ProcedureEvent[] {getFailedEvent(proc.getProcedure(), getExperimentDisappearedMessage(proc.getProcedure()))};
				}
			}
		} catch (JSchException je) {
			logger.error("Cannot download files", je);
			throw new ServerCommunicationException("Cannot download files", je); 
		} catch (ClassNotFoundException cnfe) {
			// this should never happen unless there is a problem with library deployment
			logger.error("deployment error?", cnfe);
			throw new ServerCommunicationException("deployment error?", cnfe); 			
		} catch (IOException ioe) {
			// proc is non-null here because unknown procedures return before the try block. A
			// temporary HTTP problem yields a CE_PROGRESS event so polling continues; any other
			// IOException replaces the events with a failure event.
			int httpResponseCode = PLGridToolbox.getHTTPResponseCode(ioe);
			if (PLGridToolbox.isTemporaryProblem(httpResponseCode)) {
				// report temporary problems as progress so the procedure does not fail
				String message = "Temporary connection problem: " + httpResponseCode;
				logger.info(message);
				ProcedureEvent event = new ProcedureEvent(procID, null, ProcedureEventType.CE_PROGRESS);
				event.put("StatusLog", message);
				events = new ProcedureEvent[] {event};
			} else {
				String message = "Cannot get status for " + proc.getProcedure().getMainInputFileName() + ": " + ioe.getLocalizedMessage();
				logger.error(message, ioe);
				// report the failure as an event instead of throwing
				events = new ProcedureEvent[] {getFailedEvent(proc.getProcedure(), message)};
			}
		}
	
		return events;
	}


	@Override
	public void getJobResults(String procID, String resultFilesFolderPath, RemoteProcedureListener procListener,
			Map<File, IComputeEngine.TransferrableFiles> resultFiles) throws IOException {
		ManagedProcedure proc = ManagedProcedures.getInstance().getManagedProcedure(procID);
		if (proc == null) {
			logger.warn("Requested job results of a non-managed procedure " + procID);
			return;
		}
		if (resultFiles != null) {
			String base64Key = getProxyKey();
			
			String remoteWorkdirRelativePath = "WELVITIX_server/tmp/" + procID;
			String remoteHomeDir = PLGridToolbox.PLGRID_PATH_PREFIX + login;
			String remoteWorkdirAbsolutePath = remoteHomeDir + "/" + remoteWorkdirRelativePath;
			
			PLGridListDirResponse ldr = null;
			
			while (true) {
				// the files may still be being written, so wait until the status files are present
				ldr = PLGridToolbox.listDirectory(base64Key, remoteWorkdirRelativePath, hostName);
				if (!ldr.isResponseOK()) {
					throw new IOException("Failed to list directory '" + remoteWorkdirRelativePath + "':\n" + 
							ldr.getCombinedOutput());
				}
				if (ldr.isStatusFilesPresent()) {
					break;
				} else {
					logger.info("Status files for " + procID + " are not available, waiting another " + 
							CHECK_FOR_STATUS_FILES_DELTA/1000 + "s");
					try {
						Thread.sleep(CHECK_FOR_STATUS_FILES_DELTA);
					} catch (InterruptedException ie) {
						// The interrupt flag is restored before throwing so callers further up can
						// still see the interruption.
						Thread.currentThread().interrupt();
						throw new InterruptedIOException("Interrupted while waiting for the status files of " + procID);
					}
				}
			}
			
			// now status files are present, we will nevertheless add them to the list
			resultFiles.put(new File(remoteWorkdirAbsolutePath, PLGridToolbox.STATUS_OUT_FILE),
					IComputeEngine.TransferrableFiles.CUSTOM);			
			// Both entries are added before sizes are summed, so their sizes count towards the
			// progress total.
			resultFiles.put(new File(remoteWorkdirAbsolutePath, PLGridToolbox.STATUS_ERR_FILE),
					IComputeEngine.TransferrableFiles.CUSTOM);
			
			long totalSize = 0;
			for (File resultFile: resultFiles.keySet()) {
				// Matching is by file name only; any directory part of the map keys is ignored.
				// Missing files add 0 to the total.
				RemoteFile item = ldr.getItem(resultFile.getName());
				if (item != null) {
					totalSize += item.getSize();
				} else {
					logger.warn(resultFile.getName() + " seem to be missing on server");
				}
			}
			DownloadListener dl = new DownloadListener(procListener, totalSize, procID);
			
			for (File resultFile: resultFiles.keySet()) {
				String remotePath = remoteWorkdirAbsolutePath + "/" + resultFile.getName();
				File localFile = new File(resultFilesFolderPath, resultFile.getName());
				PLGridToolbox.download(base64Key, remotePath, localFile, dl);
				logger.info("Downloaded " + resultFile.getName() + " of type " + resultFiles.get(resultFile));
				// Cancellation is checked after each file, so the remaining files are skipped and
				// nextFile is not called.
				if (dl.isCancelled()) {
					return;
				} else {
					dl.nextFile();
				}
			}
		} else {
			logger.warn("null result files for " + procID); 
		}
	}

	@Override
	public void removeRemoteFiles(String procID) {
		// In debug mode the remote work directory is kept for inspection.
		if (WELVITIXPreferences.isDebugModeEnabled()) {
			return;
		}
		
		try {
			String base64Key = getProxyKey();
			
			String remoteWorkdirRelativePath = "WELVITIX_server/tmp/" + procID;
			String remoteWorkdirAbsolutePath = PLGridToolbox.PLGRID_PATH_PREFIX + login + "/" + remoteWorkdirRelativePath;
			PLGridResponse response = PLGridToolbox.delete(base64Key, remoteWorkdirAbsolutePath, true, hostName);
			if (!response.isResponseOK()) {
				// remote path cleaning is hidden from user, only log the failure
				logger.error("Cannot remove directory for " + procID + ":\n" + response.getCombinedOutput());
			}
		} catch (IOException ioe) {
			logger.error("Cannot remove directory", ioe);
		}
	}

	/**
	 * Retrieves proxy key, requesting a user proxy first if the certificate has yet to be retrieved.
	 */
	private String getProxyKey() throws IOException {
		CredentialsManager crm = CredentialsManager.getInstance();
		// Called before every server operation, so each one uses freshly looked-up credentials.
		Credentials cr = crm.getCredentials(Protocol.PLGRID, login, hostName, null, null, null, true);
		// this is null when credentials failed
		if (cr == null) {
			throw new IOException("Failed to obtain valid credentials");
		} else if (cr.getType() == Credentials.Type.CERTIFICATE_TO_BE_RETRIEVED) {
			// When the certificate still has to be fetched, a user proxy request must succeed
			// before the proxy is read from the same Credentials object.
			PLGridUserProxyResponse resp = PLGridToolbox.userProxy(cr);
			if (!resp.isResponseOK()) {
				throw new IOException("Failed to obtain user proxy:\n" + resp.getCombinedOutput());
			}
		}
		return cr.getCertificateProxy();
	}
	
	private String getRequiredModule(Procedure proc) {
		// The first step whose engine is known decides the module. Steps [other, GAUSSIAN, GAMESS]
		// give "gaussian"; ADF and ADFBAND both map to "adf".
		for (int i=0; i<proc.getStepCount(); i++) {
			ProcedureStep step = proc.getStep(i);
			if (step.getEngineName().equals(KnownEngines.ADF.getName())) {
				return "adf";
			} else if (step.getEngineName().equals(KnownEngines.ADFBAND.getName())) {
				return "adf";
			} else if (step.getEngineName().equals(KnownEngines.GAUSSIAN.getName())) {
				return "gaussian";
			} else if (step.getEngineName().equals(KnownEngines.GAMESS.getName())) {
				return "gamess";
			}
		}
		
		return null;
	}
	
	
	/**
	 * An empty array gives false, so a throttled or empty poll never counts as finished.
	 */
	private boolean isFinished(ProcedureEvent[] events) {
		for (ProcedureEvent event: events) {
			if (event.getType().isFinished()) {
				return true;
			}
		}
		return false;
	}

	private String getExperimentDisappearedMessage(Procedure proc) {
		String message = "Experiment for " + proc.getMainInputFileName() + " disappeared from queue without any message.\n";
		message += "Most likely, the task crashed before actual calculations started.\n";
		message += "Please inspect status files if present in .io folder.";
		
		return message;
	}
	
	/**
	 * The empty "Output files" map and the FAILED entry in the procedure log go with the
	 * APPLICATION_ERROR event.
	 */
	private ProcedureEvent getFailedEvent(Procedure proc, String message) {
		ProcedureEvent event = new ProcedureEvent(proc.getID(), null, ProcedureEventType.APPLICATION_ERROR);
		event.put("Exception", message);
		event.put("Output files", new HashMap<>());
		event.getProcedureLog().put(ProcedureState.FAILED, new Date());
		return event;
	}
	
	/**
	 * Built like the failed event, but with CANCELLED type and a STOPPED log entry.
	 */
	private ProcedureEvent getStoppedEvent(Procedure proc) {
		String message = "Experiment for " + proc.getMainInputFileName() + " has been stopped.";
		ProcedureEvent event = new ProcedureEvent(proc.getID(), null, ProcedureEventType.CANCELLED);
		event.put("StatusLog", message);
		event.put("Output files", new HashMap<>());
		event.getProcedureLog().put(ProcedureState.STOPPED, new Date());
		return event;
	}

	private ProcedureEvent getQstatEvent(Procedure proc, Job job) {
		// The TASK_STATUS channel prefix starts the message, giving for example prefix + "Queue
		// status: <description> on 14:05:09".
		String message = IComputeEngine.MessageChannel.TASK_STATUS.getChannelPrefix() + "Queue status: " + job.getState().getDescription() + " on " + 
				QSTAT_DATE_FORMAT.format(new Date());
		ProcedureEvent event = new ProcedureEvent(proc.getID(), null, ProcedureEventType.CE_PROGRESS);
		event.put("StatusLog", message);
		return event;		
	}
	
	
	
	/**
	 * Turns per-file byte counts into one running total across all result files, and records
	 * whether the listener asked to cancel.
	 */
	private class DownloadListener implements PLGridToolbox.HTTPTransferListener {
		private RemoteProcedureListener procListener;
		private long transferredInPreviousFiles;
		private long transferredInThisFile;
		private long totalSize;
		private String procedureID;
		private boolean cancelled;
		
		public DownloadListener(RemoteProcedureListener procListener, long totalSize, String procedureID) {
			this.procListener = procListener;
			this.totalSize = totalSize;
			this.procedureID = procedureID; 
		}
		
		@Override
		public boolean transferred(long bytes) {
			// bytes is stored, not added, so it is the count so far within the current file. With
			// a finished 1000-byte file and 300 bytes of the next, progress is 1300 of totalSize.
			transferredInThisFile = bytes;
			
			// no file name, no remote path and no file size, only the overall progress
			cancelled = !procListener.downloaded(procedureID, null, 0, 0, 1, 
					transferredInPreviousFiles + transferredInThisFile, totalSize);
			
			// stop the transfer if the user cancelled the download
			return !cancelled;
		}
		
		public void nextFile() {
			// Folds the last count of the finished file into the running total and resets the
			// per-file count for the next file.
			transferredInPreviousFiles += transferredInThisFile;
			transferredInThisFile = 0;
		}
		
		public boolean isCancelled() {
			return cancelled;
		}
	}
}
