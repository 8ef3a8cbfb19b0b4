package com.welvitix.procedure;

import com.commonplatform.plugin.ProcedureEvent;
import com.commonplatform.plugin.ProcedureState;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Tracks procedure attributes needed to manage its life
 *
 */
public class ManagedProcedure implements Serializable {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Shared threshold: both the failed and the deaf query counters report final once they reach
	 * 5.
	 */
	private static final int MAX_FAILED_QSTATS = 5;
		
	private CACheProcedure m_procedure;
	private boolean m_enabled = true;
	
	private int queueJobID;
	
	private int maxEventsNumberProcessed;
	
	private int failedQstatCount;
	
	/**
	 * Unlike failedQstatCount, this counter has no reset, so it only grows.
	 */
	private int deafQstatCount;
	
	//if Terminate Request was sent to server and not processed through procedure events
	private boolean terminateRequested;
	
	//epoch MS timestamp of last performed status check
	private long lastCheckStatusTime;
	
	//procedure events, which should be processed
	private ArrayList<ProcedureEvent> nonProcessedEvents;
	//procedure events, which were already processed
	private ArrayList<ProcedureEvent> processedEvents;
	
	/**
	 * Both event lists stay null until the first add or get.
	 */
	public ManagedProcedure(CACheProcedure proc, boolean enabled) {
		m_procedure = proc;
		m_enabled = enabled;
	}

	public boolean getEnabled() {
		return m_enabled;
	}

	public void setEnabled(boolean enabled) {
		m_enabled = enabled;
	}

	public CACheProcedure getProcedure() {
		return m_procedure;
	}
	
	public int getMaxEventsNumberProcessed() {
		return maxEventsNumberProcessed;
	}

	public void setMaxEventsNumberProcessed(int maxEventsNumberProcessed) {
		this.maxEventsNumberProcessed = maxEventsNumberProcessed;
	}

	public int getQueueJobID() {
		return queueJobID;
	}

	public void setQueueJobID(int queueJobID) {
		this.queueJobID = queueJobID;
	}
	
	public void incrementFailedQstatCount() {
		this.failedQstatCount++;
	}
	
	public void resetFailedQstatCount() {
		this.failedQstatCount = 0;
	}
	
	/**
	 * True once five increments have happened since the last reset.
	 */
	public boolean isQstatFinallyFailed() {
		return this.failedQstatCount >= MAX_FAILED_QSTATS;
	}
	
	public void incrementDeafQstatCount() {
		this.deafQstatCount++;
	}
	
	public boolean isQstatFinallyDeaf() {
		return this.deafQstatCount >= MAX_FAILED_QSTATS;
	}
	
	public void setTerminateRequested()	{
		this.terminateRequested = true;
	}
	
	public boolean isTerminateRequested() {
		return this.terminateRequested;
	}
	
	/**
	 * Only active (SUBMITTED, STOP_REQUESTED and BEING PROCESSED) procedures
	 * or procedures whose remote state was explicitly checked are queried
	 * 
	 * @return true if procedure should be queried on status
	 */
	public boolean isQueryStatusNeeded() {

		boolean isProcedureActive =
			this.m_procedure.getState() == ProcedureState.SUBMITTED ||
			this.m_procedure.getState() == ProcedureState.STOP_REQUESTED ||
			this.m_procedure.getState().isBeingProcessed();
			
		// A CHECKED remote state marks a status request that was asked for explicitly.
		boolean checkStateRequested =
				this.m_procedure.getRemoteState() != null &&									// procedure is known on the server
				this.m_procedure.getRemoteState().getState() == ProcedureState.CHECKED;			// and its state was asked explicitly
		
		return isProcedureActive || checkStateRequested;
	}
	
	/**
	 * adds events stored from server for further processing
	 */
	public synchronized void addNonProcessedEvents(ProcedureEvent[] events) {
		createLazilyEventsStorage();
		
		for (ProcedureEvent event : events)
			this.nonProcessedEvents.add(event);
	}

	/**
	 * Peeks without removing, so every call returns the same event until eventProcessed takes it
	 * off. Synchronized like add and eventProcessed.
	 */
	public synchronized ProcedureEvent getNonProcessedEvent() {
		createLazilyEventsStorage();
		if (this.nonProcessedEvents.size() > 0)
			return this.nonProcessedEvents.get(0);
		else
			return null;
	}
	
	/**
	 * marks event as already processed
	 * upon processing event log is removed from event to save a bit of storage
	 */
	public synchronized void eventProcessed(ProcedureEvent event) {
		// Removes the first equal element; an event that is not queued leaves both lists
		// unchanged. The lists must already exist through an earlier add or get.
		boolean known = this.nonProcessedEvents.remove(event);
		
		if (known) {
			// Processed events stay for the life of this object, without their log.
			this.processedEvents.add(event);
			//save some storage by killing event log if not needed
			event.setProcedureLog(null);
		}
	}
	
	public long getLastCheckStatusTime() {
		return lastCheckStatusTime;
	}

	public void setLastCheckStatusTime(long lastCheckStatusTime) {
		this.lastCheckStatusTime = lastCheckStatusTime;
	}

	@Override
	public String toString() {
		return String.format("Managed %s", this.m_procedure.toString());
	}
	
	//delayed creation of events storage
	private void createLazilyEventsStorage() {
		// Each list starts with a capacity of 500.
		if (this.nonProcessedEvents == null)
			this.nonProcessedEvents = new ArrayList<ProcedureEvent>(500);
		
		if (this.processedEvents == null)
			this.processedEvents = new ArrayList<ProcedureEvent>(500);
	}
}
