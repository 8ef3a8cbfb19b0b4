package com.welvitix.procedure;

import com.commonplatform.iplugin.IComputeEngine;
import com.commonplatform.iplugin.IRemoteCalculationManager;
import com.commonplatform.plugin.EngineInfo;
import com.commonplatform.plugin.ProcedureEvent;
import com.commonplatform.plugin.ProcedureEventType;
import com.commonplatform.plugin.ProcedureState;
import com.commonplatform.plugin.RemoteProcedureListener;
import com.commonplatform.plugin.StateDate;
import com.welvitix.proxy.WorkspaceProxyContainer;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This implementation of ProcedureManager makes experiment calculations using remote
 * calculation engines. These engines may be local or remote.
 *
 */
public class RemoteProcedureManager extends CACheProcedureManager implements RemoteProcedureListener,
        Thread.UncaughtExceptionHandler {

    private static Logger m_log = LogManager.getLogger(RemoteProcedureManager.class);

    private IRemoteCalculationManager rcm;
    
    private JobStatusMonitor statusMonitor;
    private SubmitJobThread submitThread;
    
    // IDs (keys of managedProcedures) of experiments where
    // the download is not required. They are added
    // to this Set by calling the cancelDownload method
    private Set<String> downloadCancelled;

    /**
     * This constructor leaves rcm, both threads and downloadCancelled null; close() checks the
     * threads for null.
     */
    public RemoteProcedureManager() {
        super(null, 0);
    }
    
    public RemoteProcedureManager(IRemoteCalculationManager rcm) {
        super(null, 0);
        this.rcm = rcm;
        // This Set instance is shared with the monitor thread, and with any monitor restarted
        // later, so cancellations survive a restart.
        downloadCancelled = Collections.synchronizedSet(new HashSet<String>());
        // TODO: only create the thread if it's needed
        submitThread = new SubmitJobThread(rcm, this);
        submitThread.setUncaughtExceptionHandler(this);
        // Daemon threads do not keep the JVM alive at exit.
        submitThread.setDaemon(true);
        submitThread.start();
        statusMonitor = new JobStatusMonitor(rcm, this, downloadCancelled);
        statusMonitor.setUncaughtExceptionHandler(this);
        statusMonitor.setDaemon(true);
        statusMonitor.start();
    }

    /**
     * Submits the procedure in the calling thread, suspending job status
     * monitoring before and after the submission.
     * @param jobMonitoringSuspendTime time in seconds to suspend job status monitoring
     */
    public void submit(CACheProcedure procedure, int jobMonitoringSuspendTime) throws IOException {
        // Monitoring is suspended both before and after the submission, which runs in the calling
        // thread.
        statusMonitor.suspendJobStatusMonitoring(jobMonitoringSuspendTime);
        submit(procedure, false);
        statusMonitor.suspendJobStatusMonitoring(jobMonitoringSuspendTime);
    }

    public void submit(CACheProcedure procedure, boolean inSeparateThread) throws IOException {
        if(inSeparateThread){
            submitThread.submit(procedure);
        }else{
            // If submitJob throws, super.submit is never reached, so the procedure never comes
            // under local management.
            rcm.submitJob(procedure);
            super.submit(procedure);
        }
    }

    /**
     * Registers the well-known CACheProcedureListeners on the procedure
     * and puts it under management for retrieving.
     * @param procedure
     */
    public void retrieve(CACheProcedure procedure){
        // The same listeners that submitted procedures get are added, so a retrieved procedure
        // reports to the GUI like any other.
        for(CACheProcedureListener listener:WorkspaceProxyContainer.getWorkspaceProxy().getWellKnownCACheProcedureListeners()){
            procedure.addProcedureListener(listener);
        }
        managedProcedures.put(procedure.getID(), procedure); 
        m_log.debug("Procedure " + procedure.getID() + " submitted for retrieving");
    }

    protected boolean isProxy(){
        return true;
    }

    public void cancelDownload(String procedureID){
        // Only IDs currently managed can be cancelled; a repeated request is ignored.
        if(managedProcedures.keySet().contains(procedureID)){
            if(!downloadCancelled.contains(procedureID)){
                downloadCancelled.add(procedureID);
                m_log.debug("Cancelled download of job results of " + procedureID);
            }
        }else{
            m_log.error("Procedure " + procedureID + " requested to cancel result downloading" +
                        " but not managed!");
        }
    }

    public void close(){
        if(statusMonitor != null){
            // The flag asks the loop to end, and the interrupt wakes a thread blocked in a sleep
            // or wait so it sees the flag.
            statusMonitor.stop = true;
            statusMonitor.interrupt();
        }
        if(submitThread != null){
            submitThread.stop = true;
            submitThread.interrupt();
        }
    }

    /**
     * Stops managing the procedure, marks it as DETACHED and
     * notifies its listeners.
     */
    public void detach(String procedureID){
        // Removing the ID first means any later download callback for it is logged as not managed.
        CACheProcedure procedure = (CACheProcedure)managedProcedures.remove(procedureID);
        if(procedure != null){
            procedure.setState(ProcedureState.DETACHED);
            // Notify all listeners
            ProcedureEvent info = new ProcedureEvent(procedureID, null, ProcedureEventType.DETACHED);
            try{
                procedure.propagateToGUI(info, MESSAGE_PIPELINE_MAX_WAIT, true);
            }catch(InterruptedException ie){
                assert false : "This shouldn't have happened";
            }
        }else{
            m_log.error("Procedure " + procedureID + " detached but not managed!");
        }
    }

    @Override
    public void terminateProcedure(String procedureID, IComputeEngine.TerminateMethod method){
        rcm.terminateJob(procedureID, method);
    }

    /**
     * Reports download progress of the output files of a procedure.
     * @param procedureID CACheProcedure identifier
     * @param downloadedFileSize number of bytes downloaded of the file currently downloaded
     * @param fileSize total size of the file currently downloaded
     * @param downloadedTotalSize number of bytes downloaded for all files that are to be downloaded
     * @param totalSize total number of bytes that are to be downloaded
     * @return false if the download of this procedure was cancelled
     */
    @Override
    public boolean downloaded(String procedureID, String fileName,
            long downloadedFileSize, long fileSize, int attempt,
            long downloadedTotalSize, long totalSize) {
        CACheProcedure procedure = (CACheProcedure)managedProcedures.get(procedureID);
        if(procedure != null){
            ProcedureEvent info = new ProcedureEvent(
                    procedureID, null, ProcedureEventType.OUTPUT_FILE_TRANSFER);
            info.put("File size downloaded", downloadedTotalSize);
            info.put("File size total", totalSize);
            info.put("File name", fileName);
            info.put("File download attempt", attempt);
            info.put("File size downloaded (file)", downloadedFileSize);
            info.put("File size total (file)", fileSize);
            try{
                procedure.propagateToGUI(info, MESSAGE_PIPELINE_MAX_WAIT, false);
            }catch(InterruptedException ie){
                assert false : "This shouldn't have happened";
            }
        }else{
            m_log.error("Procedure " + procedureID + " downloading output files but not managed!");
        }
        // The cancel answer is returned even for unmanaged IDs, so a download that was cancelled
        // stops either way.
        return !downloadCancelled.contains(procedureID);
    }

    public Map<String, StateDate> getProcedureStatus(String userName) throws RemoteException {
        return rcm.getJobsStatus(userName);
    }

    public EngineInfo[] getEnginesInfo() throws RemoteException {
        return rcm.getEnginesInfo();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        if(t instanceof JobStatusMonitor){
            m_log.error("Error in monitor thread, restarting it", e);
            // The field is replaced, so close() stops the new thread rather than the dead one.
            statusMonitor = new JobStatusMonitor(rcm, this, downloadCancelled);
            statusMonitor.setUncaughtExceptionHandler(this);
            statusMonitor.setDaemon(true);
            statusMonitor.start();
        }else if(t instanceof SubmitJobThread){
            m_log.error("Error in submit thread, restarting it", e);
            submitThread = new SubmitJobThread(rcm, this);
            submitThread.setUncaughtExceptionHandler(this);
            submitThread.setDaemon(true);
            submitThread.start();
        }
    }
}
