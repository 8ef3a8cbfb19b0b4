/*
 * Extends the platform's procedure manager so that each submitted procedure gets its listeners
 * attached and a submitted notification fired before it is queued. Lifecycle events are looked up
 * by procedure ID and forwarded to the GUI through the procedure's propagateToGUI. Cancel, start
 * and progress events are resolved against the inherited managedProcedures map directly, while
 * finish and failure are resolved by the base class first. Cancel, start and progress events whose
 * ID is not in the map are logged as warnings and dropped. Once a full shutdown completes, the
 * static Swing connector of CACheProcedure is shut down.
 */
package com.welvitix.procedure;

import com.commonplatform.plugin.PluginManager;
import com.commonplatform.plugin.Procedure;
import com.commonplatform.plugin.ProcedureEvent;
import com.commonplatform.plugin.ProcedureEventType;
import com.commonplatform.plugin.ProcedureManager;
import com.commonplatform.plugin.ProcedureState;
import com.welvitix.proxy.WorkspaceProxy;
import com.welvitix.proxy.WorkspaceProxyContainer;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Manages procedure execution in a multi-threaded environment.
 * <p/>
 * The manager provides events for the submitted procedures.
 */
public abstract class CACheProcedureManager extends ProcedureManager {

    private static Logger m_log = LogManager.getLogger(CACheProcedureManager.class);

    /**
     * Passed as the wait argument of every propagateToGUI call below; all five event handlers use
     * the same value.
     */
    public static final int MESSAGE_PIPELINE_MAX_WAIT = 180;

    /**
     * Constructor.
     *
     * @param pluginManager the plugin manager instance
     * @param threadsCount  the number of manager threads
     */
    protected CACheProcedureManager(PluginManager pluginManager, int threadsCount) {
        super(pluginManager, threadsCount);
    }

    /**
     * Submits the procedure with the workspace's well-known listeners, if a
     * workspace proxy is available.
     *
     * @param procedure the task to submit
     */
    public synchronized void submit(CACheProcedure procedure) throws IOException {
        // Starts empty so that, with no workspace proxy, the procedure is submitted with no
        // listeners rather than failing.
        ArrayList<CACheProcedureListener> procedureListeners = new ArrayList<CACheProcedureListener>();
        WorkspaceProxy proxy = WorkspaceProxyContainer.getWorkspaceProxy(); // could be null

        if (proxy != null) {
            procedureListeners = proxy.getWellKnownCACheProcedureListeners();
        }

        // The list is copied into an array to call the varargs overload; both overloads are
        // synchronized on this manager, so a submission through either one completes its listener
        // registration and submitted notification before another begins.
        submit(procedure, procedureListeners.toArray(new CACheProcedureListener[procedureListeners
                .size()]));
    }

    /**
     * Registers the listeners on the procedure and submits it.
     *
     * @param procedure         the task to submit
     * @param procedureListeners the listeners that get procedure notifications
     */
    public synchronized void submit(CACheProcedure procedure, CACheProcedureListener... procedureListeners) throws IOException {
        // Listeners are attached before the submitted event fires, so each of them receives that
        // first notification.
        for (CACheProcedureListener listener : procedureListeners) {
            procedure.addProcedureListener(listener);
        }

        // Send notification before putting the procedure to the
        // internal queue
        procedure.fireProcedureSubmitted();

        super.submit(procedure);
    }

    @Override
    public void procedureCancelled(ProcedureEvent info) {
        /*
         * Remove the procedure from the internal map, regardless of any
         * exceptions raised.
         */
        CACheProcedure procedure = (CACheProcedure) managedProcedures.remove(info.getProcedureID());

        // Removing the entry first means any later event for the same ID finds nothing and takes
        // the warning branch; the state is set to CANCELLED before the GUI is told.
        if (procedure != null) {

            assert info.getType() == ProcedureEventType.CANCELLED : "Unexpected type: "
                    + info.getType();

            procedure.setState(ProcedureState.CANCELLED);

            try {
                procedure.propagateToGUI(info, MESSAGE_PIPELINE_MAX_WAIT, false);
            } catch (InterruptedException ie) {
                // assert false only fires with assertions enabled; otherwise the interruption is
                // dropped and the method returns normally.
                assert false : "This shouldn't have happened";
            }
        } else {
            m_log.warn("Notified about non-managed procedure!!! " + info.getProcedureID());
        }
    }

    @Override
    public void procedureStarted(ProcedureEvent info) {

        // The base class handles the start first; the procedure is then looked up without removing
        // it, since progress, finish and failure events for it look it up again.
        super.procedureStarted(info);

        CACheProcedure procedure = (CACheProcedure) managedProcedures.get(info.getProcedureID());

        if (procedure != null) {
            assert info.getType() == ProcedureEventType.STARTED : "Unexpected type: "
                    + info.getType();

            try {
                procedure.propagateToGUI(info, MESSAGE_PIPELINE_MAX_WAIT, false);
            } catch (InterruptedException ie) {
                assert false : "This shouldn't have happened";
            }
        } else {
            m_log.warn("Notified about non-managed procedure!!! " + info.getProcedureID());
        }
    }

    @Override
    public void procedureProgressed(ProcedureEvent info) {

        CACheProcedure procedure = (CACheProcedure) managedProcedures.get(info.getProcedureID());

        if (procedure != null) {
            assert (info.getType() == ProcedureEventType.CE_PROGRESS
                    || info.getType() == ProcedureEventType.CE_PARTIAL_RESULT
                    || info.getType() == ProcedureEventType.CE_PARTIAL_RESULT_FAILED
                    || info.getType() == ProcedureEventType.CE_COORDS_UPDATE || info.getType() == ProcedureEventType.CE_UPDATE_CHEM_SAMP) : "Unexpected type: "
                    + info.getType();

            try {
                procedure.propagateToGUI(info, MESSAGE_PIPELINE_MAX_WAIT, false);
            } catch (InterruptedException ie) {
                // The progress message may be lost here; only log it.
                String message = (String) info.get("StatusLog");
                // StatusLog is read only for this log line; a progress event without it is lost
                // without any trace.
                if (message != null) {
                    m_log.info("Probably lost progress message '" + message + "'");
                }
            }
        } else {
            m_log.warn("Notified about non-managed !!! " + info.getProcedureID());
        }
    }

    @Override
    public Procedure procedureFinished(ProcedureEvent info) {

        // Unlike the handlers above, finish and failure rely on the base class to resolve the
        // procedure; a null result is returned as null without any warning.
        CACheProcedure procedure = (CACheProcedure) super.procedureFinished(info);

        if (procedure != null) {

            // A finish event of another type is still accepted when the procedure is already in
            // STOPPED state.
            assert info.getType() == ProcedureEventType.FINISHED
                    || procedure.getState() == ProcedureState.STOPPED : "Unexpected type: "
                    + info.getType();

            try {
                procedure.propagateToGUI(info, MESSAGE_PIPELINE_MAX_WAIT, false);
            } catch (InterruptedException ie) {
                assert false : "This shouldn't have happened";
            }
        }

        return procedure;
    }

    @Override
    public Procedure procedureFailed(ProcedureEvent info) {

        CACheProcedure procedure = (CACheProcedure) super.procedureFailed(info);

        if (procedure != null) {

            assert info.getType() == ProcedureEventType.APPLICATION_ERROR
                    || info.getType() == ProcedureEventType.CE_FAILED
                    || info.getType() == ProcedureEventType.CE_DIED
                    || info.getType() == ProcedureEventType.CE_COMMUNICATION_ERROR
                    || info.getType() == ProcedureEventType.OUTPUT_FILE_TRANSFER_FAILED
                    : "Unexpected type: " + info.getType();

            try {
                procedure.propagateToGUI(info, MESSAGE_PIPELINE_MAX_WAIT, false);
            } catch (InterruptedException ie) {
                assert false : "This shouldn't have happened";
            }
        }

        return procedure;
    }

    protected void fullShutdownAccomplished() {
        CACheProcedure.shutdownSwingConnector();
    }

}
