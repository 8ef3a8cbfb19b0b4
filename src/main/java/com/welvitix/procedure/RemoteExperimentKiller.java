/*
 * Stops a batch of remote experiments on a Swing background thread and shows progress in a
 * ProgressMonitor. doInBackground resolves one remote manager from the first experiment's server
 * and merges server-reported states with local ones. It picks the experiments to stop, terminates
 * each one, and registers the server-known ones for silent retrieval. process passes each
 * published Progress to the monitor and to the worker's progress property. done then shows either
 * the captured error or how many experiments were stopped.
 */
package com.welvitix.procedure;

import com.commonplatform.iplugin.IComputeEngine;
import com.commonplatform.plugin.ProcedureState;
import com.commonplatform.plugin.StateDate;
import com.welvitix.dialog.MessageDialog;
import com.welvitix.ui.ResourceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.swing.SwingWorker;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Objects of this class terminate remote calculation jobs.
 * It is intended for long running operation and therefore
 * uses a background task.
 */

public class RemoteExperimentKiller extends SwingWorker<Integer, RemoteExperimentKiller.Progress>{

    private static final Logger log = LogManager.getLogger(RemoteExperimentKiller.class);
    private static final int QUERY_COST = 5;

    private List<CACheProcedure> experimentList;
    /**
     * Built by doInBackground and read by done to report the count.
     */
    private List<CACheProcedure> toBeKilledList;
    private JFrame parent;
    private ProgressMonitor progressMonitor;
    /**
     * Failures are stored here instead of thrown, so done can report them in a dialog on the event
     * thread.
     */
    private Exception workException;

    /**
     * When true, experiments still being processed are stopped as well, not only queued SUBMITTED
     * ones.
     */
    private boolean kill;

    public RemoteExperimentKiller(List<CACheProcedure> experimentList, JFrame parent, boolean kill){
        this.experimentList = experimentList;
        this.parent = parent;
        this.kill = kill;

        // The range 0..100 matches the Progress values: 2 while fetching state, and 5 to 100 while
        // terminating.
        progressMonitor = new ProgressMonitor(parent, ResourceManager.getResource("PROCESSOR_STOPPING_EXP"), null, 0, 100);
        progressMonitor.setMillisToPopup(200);
        progressMonitor.setMillisToDecideToPopup(200);
    }
    
    @Override
    protected Integer doInBackground() throws Exception {
        try{
            // An empty list makes get(0) throw; the catch below stores the exception and done
            // shows the error dialog.
            CACheProcedure exampleProc = experimentList.get(0);
            String serverURL = exampleProc.getServer();
            RemoteProcedureManager remoteManager = (RemoteProcedureManager) ProcedureDispatcher.getInstance().getProcedureManager(serverURL);
            if(remoteManager != null){
                Map<String, StateDate> detached = null;

                boolean detachedPresent = false;
                for(CACheProcedure exp:experimentList){
                    if(exp.getState() == ProcedureState.DETACHED){
                        detachedPresent = true;
                        break;
                    }
                }

                // The server is queried only if some experiment is DETACHED; otherwise the empty
                // map makes the later membership check false for every entry.
                if(detachedPresent){
                    publish(new Progress(2, "Retrieving current state"));
                    detached = remoteManager.getProcedureStatus(exampleProc.getUserName());
                    log.info("Retrieved current state of " + detached.size() + " experiments");
                }else{
                    detached = new HashMap<String, StateDate>();
                }
                
                Map<String, StateDate> remoteState = new HashMap<String, StateDate>();
                // Server-reported states win, and local state fills in only the IDs the server did
                // not return.
                remoteState.putAll(detached);
                for(CACheProcedure exp:experimentList){
                    if(!remoteState.containsKey(exp.getID())){
                        remoteState.put(exp.getID(), new StateDate(exp.getState(), exp.whenHappened(exp.getState())));
                    }
                }

                toBeKilledList = new ArrayList<CACheProcedure>();
                for(CACheProcedure exp:experimentList){
                    // Cancelling skips the remaining entries without leaving the loop.
                    if(!progressMonitor.isCanceled()){
                        StateDate state = remoteState.get(exp.getID());
                        if(state != null){
                            if(state.getState() == ProcedureState.SUBMITTED || 
                                (kill && state.getState().isBeingProcessed())){
                                toBeKilledList.add(exp);
                            }
                        }
                    }
                }
                for(int i=0; i<toBeKilledList.size(); i++){
                    if(!progressMonitor.isCanceled()){
                        // Spreads termination over 5..100; with 4 entries, i = 0, 1, 2, 3 gives 5,
                        // 29, 53 and 76 (round(47.5) is 48), and the final publish supplies 100.
                        int progress = (int)Math.round((double)(i)/toBeKilledList.size()*95) + 5;
                        publish(new Progress(progress, "Terminating " + toBeKilledList.get(i).getMainInputFileName()));
                        remoteManager.terminateProcedure(toBeKilledList.get(i).getID(),IComputeEngine.TerminateMethod.KILL_AND_DISCARD_FILES);
                        // Only IDs from the server's status map are handed back to the manager for
                        // retrieval, and their results are marked to download silently.
                        if(detached.keySet().contains(toBeKilledList.get(i).getID())){
                            toBeKilledList.get(i).setSpecialRequest(CACheProcedure.SpecialRequest.SILENT_CALCULATIONS, true); // download will be silent
                            toBeKilledList.get(i).setSpecialRequest(CACheProcedure.SpecialRequest.REQUEST_VISIBLE_EXPLORER, true); // ... but explorer won't be
                            remoteManager.retrieve(toBeKilledList.get(i));
                        }
                    }
                }
                log.info("Terminated " + toBeKilledList.size() + " experiments");
                
            }else{
                workException = new RuntimeException(ResourceManager.getResource("PROCESSOR_FAILED_CONNECT", serverURL));
            }
        }catch(Exception exc){
            workException = exc;
            log.error("Error in processing", exc);
        }
        // Published even after an error so the monitor reaches its maximum and closes.
        publish(new Progress(100, null));
        // The result is carried by fields, not by this return value.
        return null;
    }

    @Override
    protected void process(List<Progress> chunks) {
        for(Progress progress: chunks){
            progressMonitor.setProgress(progress.value);
            progressMonitor.setNote(progress.note);
            setProgress(progress.value);
        }
    }

    /**
     * Carries a percentage from 0 to 100 and a note; a null note clears the monitor's note.
     */
    public class Progress{
        private int value;
        private String note;
        private Progress(int value, String note){
            this.value = value;
            this.note = note;
        }
    }

    @Override
    protected void done() {
      if(workException != null){
          JOptionPane.showMessageDialog(parent, 
                  ResourceManager.getResource("PROCESSOR_ERROR",
                          workException.getLocalizedMessage()),
                  ResourceManager.getResource("PROC_TITLE"), 
                  JOptionPane.ERROR_MESSAGE);
      }else{
          MessageDialog.showMessage(parent, 
                  ResourceManager.getResource("PROC_TITLE"),
                  ResourceManager.getResource("PROCESSOR_REMOTE_BATCH_STOPPED", String.valueOf(toBeKilledList.size())), 
                  "DO_NOT_SHOW_REMOTE_BATCH_STOPPED", JOptionPane.INFORMATION_MESSAGE);
      }
    }
}
