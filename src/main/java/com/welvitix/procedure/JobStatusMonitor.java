/*
 * Polls one remote calculation service on its own thread and turns the job events it reports into
 * calls on the procedure manager. Each pass first fetches all remote job states in one call and
 * stores them on the managed procedures. It then queries, oldest check first, the procedures whose
 * remote state is being processed or done, queues their new events in ManagedProcedure, persists
 * them, and drains the queue by event type. Finished, failed and partial-result events download
 * output files first. Every remote call shares one throttle timestamp, and the caller's
 * downloadCancelled set is read and cleared here.
 */
package com.welvitix.procedure;

import com.commonplatform.iplugin.IComputeEngine.TransferrableFiles;
import com.commonplatform.iplugin.IRemoteCalculationManager;
import com.commonplatform.plugin.ProcedureEvent;
import com.commonplatform.plugin.ProcedureEventType;
import com.commonplatform.plugin.ProcedureManager;
import com.commonplatform.plugin.ProcedureState;
import com.commonplatform.plugin.RemoteProcedureListener;
import com.commonplatform.plugin.StateDate;
import com.welvitix.Protocol;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JobStatusMonitor extends Thread {

	private static Logger m_log = LogManager.getLogger(JobStatusMonitor.class);

	private IRemoteCalculationManager rcm;
	private ProcedureManager procMgr;
	/**
	 * Job IDs whose download was cancelled; a FINISHED event for such a job is held back once and
	 * its ID removed, and downloads for them are not attached to events.
	 */
	private Set<String> downloadCancelled;
	
	/**
	 * Volatile so a stopMonitoring call from another thread is seen; it is checked before each
	 * pass and before each procedure.
	 */
	volatile boolean stop = false;
	
	/**
	 * Epoch ms before which per-job queries are skipped; starting at construction time means
	 * nothing is skipped at first.
	 */
	private long suspendUntil;
	private boolean suspended;
	/**
	 * Minimum gap between consecutive remote calls: 3000 ms for queue-based protocols, 300 ms
	 * otherwise.
	 */
	private long throttleTimeMS;
	/**
	 * Epoch ms at which the last remote call returned; 0 until the first throttle call, which only
	 * records the time.
	 */
	private long lastCheckStatusTime;

	public JobStatusMonitor(IRemoteCalculationManager rcm, ProcedureManager procMgr, Set<String> downloadCancelled) {
		super("job status monitor for " + rcm.getServiceURI().toString());
		this.rcm = rcm;
		this.procMgr = procMgr;
		this.downloadCancelled = downloadCancelled;

		this.suspendUntil = System.currentTimeMillis();

		Protocol protocol = Protocol.forPrefix(rcm.getServiceURI().getScheme() + "://");
		this.throttleTimeMS =  protocol.isQueueBased() ? 3000 : 300;
	}

	public void run() {
		while (!this.stop) {
			try {

				updateRemoteStatus();
				
				List<ManagedProcedure> procedures = getProceduresToQuery();
				for (ManagedProcedure procedure : procedures) {
					if (stop)
						break;

					String jobID = procedure.getProcedure().getID();

					// The managed set can change while this list is processed, so jobs dropped
					// since getProceduresToQuery are skipped.
					if (!this.procMgr.isProcedureManaged(jobID))
						continue;

					// While suspended, every procedure is skipped, but updateRemoteStatus still
					// makes its bulk call on each pass.
					if (System.currentTimeMillis() < this.suspendUntil)
						continue;

					if (this.suspended) {
						this.suspended = false;
						m_log.info("Monitoring has been resumed");
					}

					// Waits out the gap before the call and records the time after it, so the gap
					// is measured from the end of the previous call.
					throttleCheckStatus(this.throttleTimeMS, false);

					ProcedureEvent[] events = rcm.getJobStatus(jobID);

					throttleCheckStatus(null, true);

					// store all events in ManagedProcedure for further processing
					if (events.length > 0) {
						// The new events are serialized before any of them is dispatched.
						procedure.addNonProcessedEvents(events);
						ManagedProcedures.getInstance().serializeProcedures();
					}

					ProcedureEvent event = null;
					// getNonProcessedEvent returns the same head event until eventProcessed
					// removes it; the loop also stops once a handler makes the job unmanaged.
					while (this.procMgr.isProcedureManaged(jobID) && (event = procedure.getNonProcessedEvent()) != null) {
						this.procMgr.updateProcedureLog(event);

						if (event.getType().equals(ProcedureEventType.STARTED)) {
							this.procMgr.procedureStarted(event);
						} else
						if (event.getType().equals(ProcedureEventType.CANCELLED)) {
							rcm.removeRemoteFiles(jobID);
							this.procMgr.procedureCancelled(event);
						} else
						if (event.getType().equals(ProcedureEventType.CE_COMMUNICATION_ERROR)	||
							event.getType().equals(ProcedureEventType.CE_DIED)					||
							event.getType().equals(ProcedureEventType.APPLICATION_ERROR)		||
							event.getType().equals(ProcedureEventType.CE_FAILED))				{

							try {
								Map<File,TransferrableFiles> resultFiles = downloadResults(event, jobID, true);
								if(resultFiles != null && !this.downloadCancelled.contains(jobID))
									event.put("Output files", resultFiles);
							}
							catch (IOException ioe) {
								// ignore exceptions for failed procedures
							}

							this.procMgr.procedureFailed(event);
						} else
						if (event.getType().equals(ProcedureEventType.FINISHED)) {
							
							try {
								Map<File,TransferrableFiles> resultFiles =
										downloadResults(event, jobID, true);

								// A null result means no download was attempted (cancelled in the
								// log, unmanaged, or output files not requested), so the job
								// finishes without files.
								if(resultFiles == null && !this.downloadCancelled.contains(jobID))
	        						this.procMgr.procedureFinished(event);
	        					else {
	        						//canceled procedure detected
		        					if(this.downloadCancelled.contains(jobID)) {
		        						m_log.info("Detected CANCELLED download, re-detaching procedure " + jobID);
		        						this.downloadCancelled.remove(jobID);
		        						// The break leaves this event at the head of the queue, so
		        						// a later pass handles it again with the cancel flag
		        						// already cleared.
		        						break;
		        					}

		        					event.put("Output files", resultFiles);
		        					this.procMgr.procedureFinished(event);
	        					}
							} catch (IOException ioe) {
								// A failed download turns a FINISHED job into a failure carrying
								// the exception.
								ProcedureEvent newEvent = new ProcedureEvent(event.getProcedureID(), event.getPluginName(), ProcedureEventType.OUTPUT_FILE_TRANSFER_FAILED);

								newEvent.put("Exception", ioe);
	
								this.procMgr.procedureFailed(newEvent);
							}
			        	} else
			        	if (event.getType().equals(ProcedureEventType.CE_PARTIAL_RESULT) ||
			        		event.getType().equals(ProcedureEventType.CE_PARTIAL_RESULT_FAILED)){

							try	{
								Map<File,TransferrableFiles> resultFiles =
										downloadResults(event, jobID, true);

								// Partial results are reported only when files came back and no
								// cancel is recorded; a null result with no cancel reports
								// nothing, yet the event is still marked processed below.
								if(resultFiles != null || this.downloadCancelled.contains(jobID)) {
		        					if(!this.downloadCancelled.contains(jobID)) {
			        					event.put("Output files", resultFiles);
			        					this.procMgr.procedureProgressed(event);
		        					}
		        					else
			        					m_log.error("Download of partial results cannot be cancelled, right?");
								}	
							} catch (IOException ioe) {
								ProcedureEvent newEvent = new ProcedureEvent(event.getProcedureID(), event.getPluginName(), ProcedureEventType.OUTPUT_FILE_TRANSFER_FAILED);

								newEvent.put("Exception", ioe);
								// A failed transfer of partial results is reported as progress,
								// not as a failure.
								this.procMgr.procedureProgressed(newEvent);
							}
			        	} else
			        	if (event.getType().equals(ProcedureEventType.CE_PROGRESS)) {
			        		this.procMgr.procedureProgressed(event);
			        	} else
			        	if (event.getType().equals(ProcedureEventType.CE_COORDS_UPDATE)) {
			        		this.procMgr.procedureProgressed(event);
			        	} else
			        	if (event.getType().equals(ProcedureEventType.CE_UPDATE_CHEM_SAMP)) {
			        		this.procMgr.procedureProgressed(event);
			        	} else
			        		m_log.error("Don't know how to process event type " + event.getType());

						// Moves the event from the pending queue to the processed list; skipping
						// this would make the loop see the same event forever.
						procedure.eventProcessed(event);
					}

					ManagedProcedures.getInstance().serializeProcedures();
				}
			} catch (Exception e) {
				m_log.error("Error in monitoring", e);
				// Logged, and the next pass tries again once the throttle gap has passed.
				throttleCheckStatus(null, true);
			}

		}

		m_log.info("Stopped monitoring " + this.rcm.getServiceURI().toString());
	}

	public void stopMonitoring() {
		this.stop = true;
	}

	public void suspendJobStatusMonitoring(int suspendTime) {
		// suspendTime is in seconds; run logs the resume message on the first procedure it reaches
		// after this time.
		this.suspendUntil = System.currentTimeMillis() + (suspendTime * 1000);

		if (!this.suspended)
			m_log.info("Monitoring suspended until " + new Date(this.suspendUntil).toString());

		this.suspended = true;
	}

	private void updateRemoteStatus() {
		throttleCheckStatus(this.throttleTimeMS, false);

		// One bulk status call, keyed by job ID, replaces per-job calls for state tracking.
		Map<String,StateDate> remoteStates = this.rcm.getJobsStatus(null);

		throttleCheckStatus(null, true);

		Set<String> jobIDs = this.procMgr.getManagedProcedureIDs();
		for (String jobID : jobIDs) {

			ManagedProcedure procedure = ManagedProcedures.getInstance().getManagedProcedure(jobID);
			if (procedure == null) {
				m_log.warn("Procedure " + jobID + " is not managed");
				continue;
			}

			StateDate remoteState = remoteStates.get(jobID);
			// Jobs absent from the remote map keep their previous remote state.
			if (remoteState != null)
				procedure.getProcedure().setRemoteState(remoteState);
		}
	}

	/**
	 * returns managed procedures whose remote state is being processed or done
	 * procedures are sorted by last status check time
	 * @return list of ManagedProcedure ordered by their last status check time
	 */
	private List<ManagedProcedure> getProceduresToQuery() {
		ArrayList<ManagedProcedure> procedures = new ArrayList<ManagedProcedure>();

		Set<String> jobIDs = this.procMgr.getManagedProcedureIDs();
		for (String jobID : jobIDs) {
			ManagedProcedure procedure = ManagedProcedures.getInstance().getManagedProcedure(jobID);
			if (procedure == null)
				continue;

			StateDate remoteState = procedure.getProcedure().getRemoteState();
			if (remoteState == null)
				continue;

			// Procedures with no remote state yet, or one that is neither being processed nor
			// done, are never queried individually.
			if (remoteState.getState().isBeingProcessed() || remoteState.getState().isDone())
				procedures.add(procedure);
		}

		// Ascending order puts the procedure checked longest ago first.
		Collections.sort(procedures, new LastCheckStatusComparator());

		return procedures;
	}

	/**
	 * Performs throttling of queries servers `Qstat` by client
	 * (don't spam!)
	 *
	 * @param checkStatusDeltaMS - timeout in miliseconds between check
	 * @param justTouch - true - just record current timestamp
	 * 					  false - initiate throttling
	 */
	private void throttleCheckStatus(Long checkStatusDeltaMS, boolean justTouch) {
		// justTouch returns before checkStatusDeltaMS is unboxed, so null is passed only with
		// justTouch true. Example: gap 3000, last touch 1000 ms ago, so the wait is 2000 ms.
		if (this.lastCheckStatusTime == 0 || justTouch)
		{
			this.lastCheckStatusTime = System.currentTimeMillis();
			return;
		}
		
		long elapsedMiliseconds = System.currentTimeMillis() - this.lastCheckStatusTime;
		long waitMiliseconds = checkStatusDeltaMS - elapsedMiliseconds;

		if (waitMiliseconds > 0)
		{
			try {
				// An interruption is logged and the rest of the wait is dropped.
				Thread.sleep(waitMiliseconds);
			} catch (InterruptedException ie){
				m_log.info("Why???", ie);
			}
		}

	}
	
	private class LastCheckStatusComparator implements Comparator<ManagedProcedure> {

		@Override
		public int compare(ManagedProcedure o1, ManagedProcedure o2) {
			return Long.compare(o1.getLastCheckStatusTime(), o2.getLastCheckStatusTime());
		}

	}

	private Map<File,TransferrableFiles> downloadResults(ProcedureEvent event, String jobID, boolean removeRemoteFiles) throws IOException {

		boolean fileDownloadAttempt =
			!event.getProcedureLog().containsKey(ProcedureState.CANCELLED)				&&				// not cancelled and...
			this.procMgr.getManagedProcedure(event.getProcedureID()) != null     		&& 	// managed procedure and
			this.procMgr.getManagedProcedure(event.getProcedureID()).isReturnOutputFiles();		// return output files requested

		if (!fileDownloadAttempt) {
			// Even without a download, remote files are removed when asked, so a cancelled or
			// unmanaged job leaves nothing remote.
			if (removeRemoteFiles)
				rcm.removeRemoteFiles(jobID);
			return null;
		}


		RemoteProcedureListener fileTransferListener = null;
		if (this.procMgr instanceof RemoteProcedureListener)
			fileTransferListener = (RemoteProcedureListener) this.procMgr;

		// An existing "Output files" map on the event is reused and filled by getJobResults.
		Map<File,TransferrableFiles> resultFiles = (Map<File,TransferrableFiles>)event.get("Output files");
		if (resultFiles == null)
			resultFiles = new HashMap<File,TransferrableFiles>();

		File workDir = this.procMgr.getWorkDirectory(jobID);
		this.rcm.getJobResults(jobID, workDir.getPath(), fileTransferListener, resultFiles);

		Map<File,TransferrableFiles> fullPathResultFiles = new HashMap<File,TransferrableFiles>();
		// If the download was cancelled meanwhile, an empty non-null map is returned and the
		// remote files are kept.
		if(!this.downloadCancelled.contains(jobID)) {
			for (File result : resultFiles.keySet())
			{
				// Keys keep only the file name under workDir: a key a/b/out.log becomes
				// workDir/out.log, so same-named files in different folders overwrite each other.
				fullPathResultFiles.put(new File(workDir, result.getName()), resultFiles.get(result));
			}

			event.put("Output files", fullPathResultFiles);
			if (removeRemoteFiles)
				rcm.removeRemoteFiles(jobID);
		}

		return fullPathResultFiles;
	}
}
