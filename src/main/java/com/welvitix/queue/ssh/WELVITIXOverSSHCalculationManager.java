/*
 * Runs and tracks computational procedures on a remote host over SSH. Depending on the URI scheme,
 * a procedure is either handed to a server program or submitted to a batch scheduler. Remote
 * operations wait out a per-instance throttle, get the shared SSH session (the session manager is
 * created lazily), work under WELVITIX_server/tmp/<procedure ID>, and then stamp the throttle
 * time. Procedures are looked up in the ManagedProcedures registry, which keeps the scheduler job
 * ID, the highest event-file suffix already read and a lost-job counter between calls. Status
 * comes from serialized ProcedureEvent files downloaded from the remote workdir, with scheduler
 * queries filling in when there are none, and remote files are removed after events whose type
 * asks for it.
 */
package com.welvitix.queue.ssh;

import com.commonplatform.iplugin.IComputeEngine;
import com.commonplatform.iplugin.IRemoteCalculationManager;
import com.commonplatform.plugin.EngineInfo;
import com.commonplatform.plugin.Procedure;
import com.commonplatform.plugin.ProcedureEvent;
import com.commonplatform.plugin.ProcedureEventType;
import com.commonplatform.plugin.ProcedureState;
import com.commonplatform.plugin.RemoteProcedureListener;
import com.commonplatform.plugin.ServerCommunicationException;
import com.commonplatform.plugin.StateDate;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.welvitix.Protocol;
import com.welvitix.ResourceManager;
import com.welvitix.WELVITIXPreferences;
import com.welvitix.procedure.CACheProcedure;
import com.welvitix.procedure.ManagedProcedure;
import com.welvitix.procedure.ManagedProcedures;
import com.welvitix.queue.GrabbedFiles;
import com.welvitix.queue.Job;
import com.welvitix.queue.RemoteExecutionToolbox;
import com.welvitix.queue.RemoteFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.URI;
import java.nio.channels.FileChannel;
import java.rmi.RemoteException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implements the platform's remote calculation manager and also receives SFTP download progress,
 * so each transfer report can be passed to the session manager. One instance serves one URI, and
 * all of its operations share one throttle timestamp.
 */
public class WELVITIXOverSSHCalculationManager implements IRemoteCalculationManager, SFTPFrom.SSHDownloadProgressListener {
    private static final Logger logger = LogManager.getLogger(WELVITIXOverSSHCalculationManager.class);
    /**
     * Passed to SSHToolbox.grabLatestEventFiles together with the last processed event suffix on
     * each status poll.
     */
    private static final int MAX_STATUS_FILES = 5;
    private Protocol protocol;
    private String login;
    private String hostname;
    private URI url;
    /**
     * True when the URI scheme contains "queue", so jobs go through a scheduler submit script;
     * this is also true for "strictqueue".
     */
    private boolean enqueue;
    /**
     * True only for the exact scheme "strictqueue". In that mode getJobStatus asks the scheduler
     * first and reads event files only for jobs it no longer lists, and terminateJob removes any
     * waiting, running or unknown-state job through qdel.
     */
    private boolean strictQueue;
    /**
     * Either injected through the constructor or created on the first getSession call; SFTP
     * downloads, event grabs and progress callbacks all use it, so getSession must run before
     * them.
     */
    private SSHSessionManager sessionManager;
    /**
     * Epoch milliseconds of the last throttle touch; 0 means no remote operation has been
     * throttled yet.
     */
    private long lastCheckStatusTime;
    /**
     * Minimum gap kept between the end of one remote operation and the start of the next: 3000 ms
     * for queue-based protocols, 300 ms otherwise.
     */
    private long throttleTimeMS;

    /**
     * Leaves the session manager null so getSession builds one with the user's known-hosts file.
     */
    public WELVITIXOverSSHCalculationManager(URI url)
    {
        this(url, null);
    }

    public WELVITIXOverSSHCalculationManager(URI url, SSHSessionManager sessionManager)
    {
        protocol = Protocol.forPrefix(url.getScheme() + "://");
        login = url.getUserInfo();
        hostname = url.getHost();
        enqueue = url.getScheme().contains("queue");
        strictQueue = url.getScheme().equals("strictqueue");
        this.url = url;
        this.sessionManager = sessionManager;

        throttleTimeMS = protocol.isQueueBased() ? 3000 : 300;
    }

    /**
     * Returns a session from the session manager, building the manager on first use from protocol,
     * login, hostname and the known-hosts file in the user path. Only that first creation
     * registers the manager's disconnector as a JVM shutdown hook, so the hook is added at most
     * once per instance.
     */
    private Session getSession()
            throws JSchException
    {
        Session session = null;

        if (sessionManager == null)
        {
            File knownHosts = new File(WELVITIXPreferences.getCACheUserPath(), RemoteExecutionToolbox.KNOWN_HOSTS_FILENAME);
            sessionManager = new SSHSessionManager(protocol, login, hostname, knownHosts);
            session = sessionManager.getSession();
            logger.info("Session details: keep-alive interval: " + session.getServerAliveInterval() +
                    ", keep-alive max count: " + session.getServerAliveCountMax());
            Runtime.getRuntime().addShutdownHook(sessionManager.getSessionDisconnector());
        }
        else
        {
            session = sessionManager.getSession();
        }

        return session;
    }

    @Override
    public EngineInfo[] getEnginesInfo()
            throws RemoteException
    {
        ExecResult recentResult = null;
        EngineInfo[] reply = null;
        throttleCheckStatus(throttleTimeMS, false);
        try
        {
            Session session = getSession();
            // The last argument is !enqueue, which is true when the URI scheme names no queue.
            recentResult = SSHToolbox.queryAvailableEngines(session, "WELVITIX_server", !enqueue);
            if (recentResult.getExitStatus() != 0)
            {
                // A non-zero exit status becomes a RemoteException built from the command result;
                // like the other failures, it skips the closing throttle touch.
                throw SSHToolbox.createRemoteException(recentResult, "Failed to query for available engines");
            }
            // The result is cast to QueryEnginesResult, so SSHToolbox.queryAvailableEngines must
            // return that subtype.
            reply = ((QueryEnginesResult)recentResult).getEnginesInfo();
        }
        catch (JSchException je)
        {
            logger.error("Cannot get engine info", je);
            throw new RemoteException(je.getLocalizedMessage(), je);
        }
        catch (IOException ioe)
        {
            throw new RemoteException(ioe.getLocalizedMessage(), ioe);
        }
        throttleCheckStatus(null, true);
        return reply;
    }

    /**
     * Downloads the files named by resultFiles from WELVITIX_server/tmp/<procID> into
     * resultFilesFolderPath, using only each key's file name and ignoring its parent. The map is
     * also an output: status out/err entries and the scheduler's grabbed status files are added as
     * CUSTOM. Unknown procedures return before any throttling, and a null map only logs a warning.
     */
    @Override
    public void getJobResults(String procID, String resultFilesFolderPath,
                              RemoteProcedureListener procListener,
                              Map<File, IComputeEngine.TransferrableFiles> resultFiles)
            throws IOException
    {
        ManagedProcedure proc = ManagedProcedures.getInstance().getManagedProcedure(procID);
        if (proc == null)
        {
            logger.warn("Requested job results of a non-managed procedure " + procID);
            return ;
        }

        throttleCheckStatus(throttleTimeMS, false);
        try
        {
            Session session = getSession();
            if (resultFiles != null)
            {
                ListDirResult listResult = null;
                String remoteWorkdirPath = "WELVITIX_server/tmp/" + procID;

                // Queue-based runs poll the listing up to 20 times and sleep 3 s after each miss,
                // so the wait is bounded at about 60 s. The status entries are put before the
                // download loop walks the key set, so the map is never changed during that
                // iteration.
                if (protocol.isQueueBased())
                {
                    // If status files are not ready, wait.  We need status files to get stdout, stderr
                    // and JobRuntimeStatistics.report.
                    for (int i = 0; i < 20; i ++)
                    {
                        listResult = SSHToolbox.listDirectory(session, remoteWorkdirPath);
                        if (listResult.getExitStatus() != 0)
                        {
                            throw SSHToolbox.createIOException(listResult,
                                    "Cannot list directory: " + remoteWorkdirPath);
                        }

                        if (listResult.isStatusFilesPresent())
                        {
                            resultFiles.put(new File(remoteWorkdirPath, SSHToolbox.STATUS_OUT_FILE),
                                    IComputeEngine.TransferrableFiles.CUSTOM);
                            resultFiles.put(new File(remoteWorkdirPath, SSHToolbox.STATUS_ERR_FILE),
                                    IComputeEngine.TransferrableFiles.CUSTOM);
                            break;
                        }
                        logger.info("Status files for " + procID + " are not available, waiting another 3s");
                        try
                        {
                            Thread.sleep(3000);
                        }
                        catch (InterruptedException ie)
                        {
                            // An interrupt ends the wait early and keeps the thread's interrupt
                            // flag set; the last listing is still used for sizing.
                            Thread.currentThread().interrupt();
                            break;
                        }

                        // Reached only after the twentieth sleep; downloading then goes ahead
                        // without the status file entries.
                        if (i == 19)
                        {
                            logger.warn("Status files for " + procID + " have not appeared");
                        }
                    }
                }
                else
                {
                    listResult = SSHToolbox.listDirectory(session, remoteWorkdirPath);
                    if (listResult.getExitStatus() != 0)
                    {
                        throw SSHToolbox.createIOException(listResult,
                                "Cannot list directory: " + remoteWorkdirPath);
                    }
                }

                // The total comes from the listing, and a file absent there adds 0 and is only
                // warned about. With files of 100 and 250 bytes and one missing file, the progress
                // total is 350.
                long totalSize = 0L;
                for (File resultFile : resultFiles.keySet())
                {
                    RemoteFile item = listResult.getItem(resultFile.getName());
                    if (item != null)
                    {
                        totalSize += item.getSize();
                    }
                    else
                    {
                        logger.warn(resultFile.getName() + " seem to be missing on server");
                    }
                }

                logger.debug(String.format("Attempting to download %d result and status files of total size %d",
                        resultFiles.size(), totalSize));
                // The proxy remembers whether the caller's listener ever asked to stop; SFTPFrom
                // is given both the proxy and this manager as listeners.
                RemoteProcedureListenerProxy listenerWrapper = new RemoteProcedureListenerProxy(procListener);
                SFTPFrom downloadCmd = new SFTPFrom(sessionManager,
                        listenerWrapper, this, totalSize, procID);
                for (File resultFile : resultFiles.keySet())
                {
                    downloadCmd.download(remoteWorkdirPath + "/" + resultFile.getName(),
                            new File(resultFilesFolderPath, resultFile.getName()));
                    // Cancellation is checked after each file, so no further file is started once
                    // the listener has refused.
                    if (listenerWrapper.isCancelled())
                    {
                        logger.info("Cancelled download of " + resultFile.getName() + " of type " +
                                resultFiles.get(resultFile));
                        break;
                    }
                    logger.info("Downloaded " + resultFile.getName() + " of type " +
                            resultFiles.get(resultFile));
                }
                // Scheduler status files are fetched by queue job ID into the same folder, but
                // only when nothing was cancelled. The session is requested from the manager again
                // rather than reusing the earlier one.
                if (!listenerWrapper.isCancelled())
                {
                    // grab the scheduler status files as well
                    session = getSession();
                    GrabbedFiles status = SSHToolbox.grabStatusFiles(session, proc.getQueueJobID(),
                            new File(resultFilesFolderPath));
                    for (File item : status.getDownloadedFiles())
                    {
                        resultFiles.put(item, IComputeEngine.TransferrableFiles.CUSTOM);
                        logger.info("Downloaded " + item.getName() + " of type CUSTOM");
                    }
                }
            }
            else
            {
                logger.warn("null result files for " + procID);
            }
        }
        catch (JSchException je)
        {
            // JSch failures surface as IOException and skip the closing throttle touch.
            throw new IOException("Cannot download output file list", je);
        }
        throttleCheckStatus(null, true);
    }

    /**
     * Returns new events for a managed procedure, or an empty array. In strict queue mode a job
     * the scheduler still lists yields one synthetic CE_PROGRESS event. Otherwise events come from
     * downloaded event files, and when there are none and the URI is queue-based, the scheduler
     * decides between cancelled, lost, error or nothing yet.
     */
    @Override
    public ProcedureEvent[] getJobStatus(String procID)
            throws ServerCommunicationException
    {
        // Stays empty unless a branch below fills it; this same empty array is what an unmanaged
        // procedure gets.
        ProcedureEvent[] events = new ProcedureEvent[0];
        ManagedProcedure proc = ManagedProcedures.getInstance().getManagedProcedure(procID);
        if (proc == null)
        {
            logger.warn("Requested status of a non-managed procedure " + procID);
            return events;
        }

        throttleCheckStatus(throttleTimeMS, false);
        try
        {
            QStatResult qstatResult = null;
            Job queuedJob = null;
            if (strictQueue)
            {
                logger.debug(String.format("Querying %s for job %d status", url.toString(),
                        proc.getQueueJobID()));
                // A null job from this qstat result means the scheduler no longer reports the
                // procedure, which turns on the event-file download below.
                qstatResult = SSHToolbox.qstat(getSession(), proc);
                queuedJob = qstatResult.getJob(proc.getQueueJobID());

                if (queuedJob != null)
                {
                    if (queuedJob.getState() == null)
                    {
                        // qstat reply recognized but job state is unknown
                        ProcedureEvent event = new ProcedureEvent(procID, null,
                                ProcedureEventType.CE_PROGRESS);
                        String message = String.format("%sInterface error: reply recognized as %s but job state is unknown",
                                IComputeEngine.MessageChannel.DETAILS.getChannelPrefix(),
                                queuedJob.getRecognizedScheduler().name());
                        event.put("StatusLog", message);
                        events = new ProcedureEvent[]{event};
                    }
                    else if (queuedJob.getState() == Job.State.QUEUE_WAITING)
                    {
                        // queuing
                        ProcedureEvent event = new ProcedureEvent(procID, null,
                                ProcedureEventType.CE_PROGRESS);
                        String message = IComputeEngine.MessageChannel.DETAILS.getChannelPrefix() + (new Date()).toString() +
                                ": task waiting in a queue";
                        event.put("StatusLog", message);
                        events = new ProcedureEvent[]{event};
                    }
                    else if (queuedJob.getState().isBeingProcessed())
                    {
                        // running or completing
                        if (proc.getProcedure().whenHappened(ProcedureState.STARTED) == null)
                        {
                            // STARTED is recorded only the first time the scheduler shows the job
                            // being processed; later polls leave its timestamp alone.
                            proc.getProcedure().setState(ProcedureState.STARTED);
                        }
                        ProcedureEvent event = new ProcedureEvent(procID, null,
                                ProcedureEventType.CE_PROGRESS);
                        String message = IComputeEngine.MessageChannel.DETAILS.getChannelPrefix() + (new Date()).toString() +
                                ": " + queuedJob.getState().getDescription();
                        event.put("StatusLog", message);
                        events = new ProcedureEvent[]{event};
                    }
                    else
                    {
                        assert false;
                    }
                }
            }

            // Event files are downloaded on every call.
            boolean downloadProgress = !strictQueue ||   // always on serverless server
                    strictQueue && queuedJob == null;    // scheduler did not prove that it is not running
            if (downloadProgress)
            {
                // Event files are written into the local workdir, so it is recreated if missing; a
                // failed mkdirs is only logged.
                if (!proc.getProcedure().getWorkDir().exists())
                {
                    boolean created = proc.getProcedure().getWorkDir().mkdirs();
                    logger.warn("Had to re-create workdir " + proc.getProcedure().getWorkDir().getAbsolutePath() +
                            ", succeeded: " + created);
                }
                String relativePath = "WELVITIX_server/tmp/" + procID;
                logger.debug(String.format("Attempting to download event files of task %s over SFTP",
                        proc.getProcedure().getMainInputFileName()));
                getSession(); // makes the session manager on first use
                // Passes the highest event suffix already processed and MAX_STATUS_FILES, and
                // downloads into the local workdir without the final flag.
                GrabbedFiles result = SSHToolbox.grabLatestEventFiles(sessionManager,
                        relativePath, "events", proc.getMaxEventsNumberProcessed(),
                        MAX_STATUS_FILES, proc.getProcedure().getWorkDir(), false);
                ArrayList<File> downloadedFiles = result.getDownloadedFiles();
                logger.info(String.format("Job %d downloaded %d event file(s)", proc.getQueueJobID(),
                        downloadedFiles.size()));
                if (downloadedFiles.size() > 0)
                {
                    // After a non-empty grab, the stored suffix moves up to the grab's maximum, so
                    // the next poll starts from there.
                    proc.setMaxEventsNumberProcessed(result.getMaxSuffix());
                    ArrayList<ProcedureEvent> downloadedEvents = new ArrayList<>();

                    for (File eventFile : downloadedFiles)
                    {
                        // Each file may hold several serialized events, read through the
                        // class-filtered stream until the channel position is within one byte of
                        // the file size. The stream is closed in finally even when a read fails.
                        FileInputStream fis = new FileInputStream(eventFile);
                        FileChannel channel = fis.getChannel();
                        try
                        {
                            ObjectInputStream ois = createEventInputStream(fis);
                            while (channel.position() < channel.size() - 1)
                            {
                                downloadedEvents.add((ProcedureEvent) ois.readObject());
                            }
                        }
                        finally
                        {
                            fis.close();
                        }
                    }
                    // Downloaded events replace the array; if nothing was downloaded, events keeps
                    // its earlier value.
                    events = downloadedEvents.toArray(new ProcedureEvent[downloadedEvents.size()]);
                }
            }

            // no events: ask the scheduler what happened to the job
            if (events.length == 0 && enqueue)
            {
                // Reuses the strict-mode qstat result when there is one, so the scheduler is asked
                // at most once per call.
                if (qstatResult == null)
                {
                    Session session = getSession();
                    qstatResult = SSHToolbox.qstat(session, proc);
                    queuedJob = qstatResult.getJob(proc.getQueueJobID());
                }

                if (queuedJob == null)
                {
                    // A job that vanished after a stop request is reported as CANCELLED, with no
                    // output files and the procedure log extended by a STOPPED time of now.
                    if (proc.getProcedure().getState() == ProcedureState.STOP_REQUESTED)
                    {
                        ProcedureEvent event = new ProcedureEvent(procID, null,
                                ProcedureEventType.CANCELLED);
                        event.put("Output files", new HashMap<File, IComputeEngine.TransferrableFiles>());
                        event.getProcedureLog().putAll(proc.getProcedure().getLog());
                        event.getProcedureLog().put(ProcedureState.STOPPED, new Date());
                        events = new ProcedureEvent[] { event };
                    }
                    else
                    {
                        // cannot find the job, and there are no events either
                        proc.incrementDeafQstatCount();
                        // A missing job without events counts as lost only after repeated misses.
                        // Each call bumps the deaf counter, and isQstatFinallyDeaf decides when
                        // APPLICATION_ERROR with FAILED is emitted; until then no events are
                        // returned and the next poll tries again.
                        if (proc.isQstatFinallyDeaf())
                        {
                            logger.warn("Experiment " + proc.getProcedure().getID() +
                                    " with scheduler job ID " + proc.getQueueJobID() +
                                    " considered lost.");
                            String message = ResourceManager.getMessage("QUEUE_TASK_DISAPPEARED",
                                    proc.getProcedure().getMainInputFileName());
                            ProcedureEvent event = new ProcedureEvent(procID, null,
                                    ProcedureEventType.APPLICATION_ERROR);
                            event.put("Exception", message);
                            event.put("Output files", new HashMap<File, IComputeEngine.TransferrableFiles>());
                            event.getProcedureLog().putAll(proc.getProcedure().getLog());
                            event.getProcedureLog().put(ProcedureState.FAILED, new Date());
                            events = new ProcedureEvent[] { event };
                        }
                        else
                        {
                            logger.warn(String.format("Experiment %s with scheduler job ID %d is " +
                                            "missing in a scheduler and there are no events to be downloaded.",
                                    proc.getProcedure().getID(), proc.getQueueJobID()));
                        }
                    }
                }
                else if (queuedJob.isError())
                {
                    // A scheduler error state becomes APPLICATION_ERROR, with the job ID and state
                    // name in the message and FAILED logged now; a listed, non-error job without
                    // events yields nothing.
                    logger.warn(String.format("Job scheduler Error status on experiment %s with scheduler " +
                            "job ID %d.", proc.getProcedure().getID(), proc.getQueueJobID()));
                    String message = ResourceManager.getMessage("QUEUE_TASK_ERROR",
                            new String[] { String.valueOf(proc.getQueueJobID()),
                                    queuedJob.getState().name() });
                    ProcedureEvent event = new ProcedureEvent(procID, null,
                                    ProcedureEventType.APPLICATION_ERROR);
                    event.put("Exception", message);
                    event.put("Output files", new HashMap<File, IComputeEngine.TransferrableFiles>());
                    event.getProcedureLog().putAll(proc.getProcedure().getLog());
                    event.getProcedureLog().put(ProcedureState.FAILED, new Date());
                    events = new ProcedureEvent[] { event };
                }
            }
        }
        catch (JSchException je)
        {
            logger.error("Cannot download files", je);
            throw new ServerCommunicationException("Cannot download files", je);
        }
        catch (ClassNotFoundException cnfe)
        {
            // Raised when an event object's class cannot be loaded while the file is read.
            logger.error("deployment error?", cnfe);
            throw new ServerCommunicationException("deployment error?", cnfe);
        }
        catch (IOException ioe)
        {
            // Also covers the InvalidClassException thrown by the class filter in
            // createEventInputStream.
            logger.error("Cannot download files or process them", ioe);
            throw new ServerCommunicationException("Cannot download files or process them", ioe);
        }

        // Each event whose type asks for result deletion triggers removal of the remote workdir;
        // removeRemoteFiles logs its own failures and does not throw here.
        for (ProcedureEvent event : events)
        {
            if (event.getType().isDeleteResults())
            {
                removeRemoteFiles(procID);
            }
        }

        throttleCheckStatus(null, true);
        // The per-procedure check time is set only when the call succeeds, right after the
        // throttle touch.
        proc.setLastCheckStatusTime(System.currentTimeMillis());
        return events;
    }

    /**
     * Maps procedure ID to state and date for this URI's procedures that still need a status
     * query. Queue-based protocols use one scheduler query for all of them; otherwise a remote
     * Java tool prints the states.
     */
    @Override
    public Map<String, StateDate> getJobsStatus(String userName)
    {
        Map<String, StateDate> result = new HashMap<>();
        throttleCheckStatus(throttleTimeMS, false);
        try
        {
            if (protocol.isQueueBased())
            {
                ArrayList<ManagedProcedure> queryCandidates = ManagedProcedures.getInstance().getProcedures(url.toString(), false);
                // Counting first lets qstat be skipped entirely when no procedure needs a query,
                // which leaves the result empty.
                int realCandidatesCount = 0;
                for (ManagedProcedure manProc : queryCandidates)
                {
                    if (manProc.isQueryStatusNeeded())
                    {
                        realCandidatesCount ++;
                    }
                }

                if (realCandidatesCount > 0)
                {
                    logger.debug(String.format("Querying %s for all jobs status", url.toString()));
                    // One qstat call covers every job, and each candidate is then matched by its
                    // queue job ID.
                    QStatResult qstatResult = SSHToolbox.qstat(getSession());

                    for (ManagedProcedure manProc : queryCandidates)
                    {
                        if (!manProc.isQueryStatusNeeded())
                        {
                            continue;
                        }
                        Job remoteJob = qstatResult.getJob(manProc.getQueueJobID());
                        // A job the scheduler no longer lists maps to CANCELLED after a stop
                        // request and to FINISHED otherwise. A listed job with unknown state is
                        // only logged and gets no entry. Every date here is the current time, not
                        // a time from the scheduler.
                        if (remoteJob == null)
                        {
                            if (manProc.getProcedure().getState() == ProcedureState.STOP_REQUESTED)
                            {
                                result.put(manProc.getProcedure().getID(),
                                        new StateDate(ProcedureState.CANCELLED, new Date()));
                            }
                            else
                            {
                                // FINISHED or FAILED is a big question
                                // we really don't know if it failed or succeeded
                                result.put(manProc.getProcedure().getID(),
                                        new StateDate(ProcedureState.FINISHED, new Date()));
                            }
                        }
                        else if (remoteJob.getState() == null)
                        {
                            // qstat reply recognized but job state is unknown
                            logger.error(String.format("qstat reply recognized as %s but job " +
                                    "state is unknown", remoteJob.getRecognizedScheduler().name()));
                        }
                        else if (remoteJob.isError())
                        {
                            result.put(manProc.getProcedure().getID(),
                                    new StateDate(ProcedureState.FAILED, new Date()));
                        }
                        else if (remoteJob.getState() == Job.State.QUEUE_WAITING)
                        {
                            result.put(manProc.getProcedure().getID(),
                                    new StateDate(ProcedureState.SUBMITTED, new Date()));
                        }
                        else if (remoteJob.getState().isBeingProcessed())
                        {
                            result.put(manProc.getProcedure().getID(),
                                    new StateDate(ProcedureState.BEING_PROCESSED, new Date()));
                        }
                        else
                        {
                            assert false;
                        }
                    }
                }
            }
            else
            {
                // server-less server
                ArrayList<ManagedProcedure> manProcs =
                        ManagedProcedures.getInstance().getProcedures(url.toString(), false);
                // Builds a space-prefixed list such as " p1 p2" that is appended to the remote
                // command; an empty string means no command runs.
                String procIDs = "";
                for (ManagedProcedure manProc : manProcs)
                {
                    if (manProc.isQueryStatusNeeded())
                    {
                        procIDs += " " + manProc.getProcedure().getID();
                    }
                }

                if (procIDs.length() > 0)
                {
                    SSHExec exec = new SSHExec(getSession());
                    // Runs DumpJobsStatus from the remote WELVITIX_server directory; a non-zero
                    // exit is thrown as ServerCommunicationException.
                    ExecResult recentResult = exec.execute("cd WELVITIX_server && " + SSHToolbox.JAVA + " -cp cpserver.jar" +
                            " com.commonplatform.plugin.DumpJobsStatus " + procIDs);
                    if (recentResult.getExitStatus() != 0)
                    {
                        throw SSHToolbox.createServerCommunicationException(recentResult,
                                "Failed to execute remote command");
                    }
                    for (String line : recentResult.getOutput())
                    {
                        // Each output line is split on whitespace into ID, state name and date;
                        // "p1 FINISHED <date>" maps p1 to FINISHED at the parsed date. The state
                        // token must exactly match a ProcedureState constant name for valueOf.
                        String[] tokens = line.split("\\s+");
                        ProcedureState state = ProcedureState.valueOf(tokens[1]);
                        try
                        {
                            Date date = StateDate.DATE_TRANSFER_FORMAT.parse(tokens[2]);
                            result.put(tokens[0], new StateDate(state, date));
                        }
                        catch (ParseException pe)
                        {
                            // A date that cannot be parsed drops only that line.
                            logger.error("Cannot parse " + tokens[2], pe);
                        }
                    }
                }
            }
        }
        catch (JSchException je)
        {
            logger.error("Cannot get jobs status", je);
            throw new ServerCommunicationException("Cannot get jobs status", je);
        }
        catch (IOException ioe)
        {
            logger.error("Cannot get jobs status", ioe);
            throw new ServerCommunicationException("Cannot get jobs status", ioe);
        }
        throttleCheckStatus(null, true);
        return result;
    }

    @Override
    public URI getServiceURI() {
        return url;
    }

    /**
     * Uploads the local workdir with a serialized copy of the procedure, starts it through either
     * the scheduler submit script or the remote server's control tool, then empties the local
     * workdir and registers the procedure as SUBMITTED. Always returns null.
     */
    @Override
    public String submitJob(Procedure procedure) throws IOException {
        ExecResult recentResult = null;
        throttleCheckStatus(throttleTimeMS, false);
        try {
            // Written into the workdir before the upload, so procedure.ser travels with the other
            // files.
            RemoteExecutionToolbox.serializeProcedure(procedure,
                    new File(procedure.getWorkDir(), "procedure.ser"));
            SCPTo uploadTool = new SCPTo(getSession());
            logger.debug("Attempting to upload experiment files");
            String remotePath = "WELVITIX_server/tmp/" + procedure.getID();
            int ack = uploadTool.uploadWorkdir(procedure.getWorkDir(), remotePath);
            // Any positive ACK from the upload aborts before anything is started remotely.
            if (ack > 0) {
                throw new IOException(String.format("SSH upload failed. ACK: %d", ack));
            }
            logger.debug("Uploaded experiment files");

            int queueJobID = 0;
            if (enqueue) {
                // The qsub.sh script is copied first, then the submit command built for the remote
                // path runs; either step fails with an IOException that carries the command
                // output.
                recentResult = SSHToolbox.copySubmitScript(getSession(), procedure.getID());
                if (recentResult.getExitStatus() != 0) {
                    throw SSHToolbox.createIOException(recentResult, "Failed to copy qsub.sh script");
                }
                SSHExec exec = new SSHExec(getSession());
                String submitCommand = RemoteExecutionToolbox.createSubmitCommand(remotePath, procedure);
                recentResult = exec.execute(submitCommand);
                if (recentResult.getExitStatus() != 0) {
                    throw SSHToolbox.createIOException(recentResult, "Failed to execute '" + submitCommand + "'");
                }

                logger.debug("Output of ./qsub.sh:\n" + SSHToolbox.aggregateMessages(recentResult, true));
                // The scheduler job ID is parsed from the submit output and must be valid; later
                // qstat and qdel lookups rely on it.
                QSubResult qsubResult = new QSubResult(recentResult);
                if (!qsubResult.isValidJobID()) {
                    throw SSHToolbox.createIOException(recentResult, "Failed to retrieve job ID");
                }
                queueJobID = qsubResult.getJobID();
                logger.debug("Detected job ID: " + queueJobID);
            } else {
                // Without a queue the job ID stays 0, and the server is told to SUBMIT tmp/<id>,
                // relative to WELVITIX_server, which matches the upload path.
                String commandLine = "SUBMIT tmp/" + procedure.getID();
                SSHExec exec = new SSHExec(getSession());
                recentResult = exec.execute("cd WELVITIX_server && " + SSHToolbox.JAVA + " -cp cpserver.jar" +
                        " com.commonplatform.plugin.ProcedureManagerRemoteControl " + commandLine);
                if (recentResult.getExitStatus() != 0) {
                    throw SSHToolbox.createServerCommunicationException(recentResult,
                            "Failed to execute remote command");
                }
            }

            // Local files are deleted only after a successful submit, since every failure above
            // throws first; the delete results are ignored.
            for (File procFile : procedure.getWorkDir().listFiles()) {
                procFile.delete();
            }
            // The procedure must be a CACheProcedure for this cast to succeed.
            ManagedProcedure manProc = ManagedProcedures.getInstance().getOrMakeManagedProcedure((CACheProcedure) procedure);
            manProc.setQueueJobID(queueJobID);
            manProc.getProcedure().setState(ProcedureState.SUBMITTED);
            manProc.setLastCheckStatusTime(System.currentTimeMillis());
        } catch (JSchException je) {
            throw new IOException(je);
        }
        throttleCheckStatus(null, true);
        return null;
    }

    /**
     * Stops a managed procedure in a way that depends on the mode. Setting STOP_REQUESTED before
     * the remote call is what later lets status queries report CANCELLED when the job disappears.
     */
    @Override
    public void terminateJob(String jobID, IComputeEngine.TerminateMethod method)
            throws ServerCommunicationException
    {
        ManagedProcedure proc = ManagedProcedures.getInstance().getManagedProcedure(jobID);
        if (proc == null)
        {
            logger.warn("Requested job terminate of a non-managed procedure " + jobID);
            return ;
        }
        throttleCheckStatus(throttleTimeMS, false);
        try
        {
            Session session = getSession();
            // Strict queue mode removes any waiting, running or unknown-state job through qdel,
            // whatever the terminate method. A job no longer listed has its remote files removed
            // only for KILL_AND_DISCARD_FILES.
            if (strictQueue)
            {
                Job job = SSHToolbox.qstat(session, proc).
                        getJob(proc.getQueueJobID());
                if (job == null)
                {
                    // The job is no longer known to the scheduler; remove files only when discarding.
                    if (method == IComputeEngine.TerminateMethod.KILL_AND_DISCARD_FILES)
                    {
                        removeRemoteFiles(jobID);
                    }
                }
                else if (job.getState() == null || job.getState().isBeingProcessed() ||
                        job.getState() == Job.State.QUEUE_WAITING)
                {
                    proc.getProcedure().setState(ProcedureState.STOP_REQUESTED);
                    ExecResult qdelResult = SSHToolbox.qdel(session, proc);
                    if (qdelResult.getExitStatus() != 0)
                    {
                        throw SSHToolbox.createServerCommunicationException(qdelResult,
                                "Failed to execute qdel");
                    }
                }
            }
            else if (enqueue)
            {
                // Plain queue mode uses qdel for waiting or unknown-state jobs. For a running job,
                // only KILL_AND_DISCARD_FILES uses qdel; other methods go through
                // SSHToolbox.terminate with the given method.
                Job job = SSHToolbox.qstat(session, proc).
                        getJob(proc.getQueueJobID());
                if (job == null)
                {
                    // The job is no longer known to the scheduler; remove files only when discarding.
                    if (method == IComputeEngine.TerminateMethod.KILL_AND_DISCARD_FILES)
                    {
                        removeRemoteFiles(jobID);
                    }
                }
                else if (job.getState() == null || job.getState() == Job.State.QUEUE_WAITING)
                {
                    // an unknown state is left to the scheduler to end
                    proc.getProcedure().setState(ProcedureState.STOP_REQUESTED);
                    ExecResult qdelResult = SSHToolbox.qdel(session, proc);
                    if (qdelResult.getExitStatus() != 0)
                    {
                        throw SSHToolbox.createServerCommunicationException(qdelResult,
                                "Failed to execute qdel");
                    }
                }
                else if (job.getState().isBeingProcessed())
                {
                    proc.getProcedure().setState(ProcedureState.STOP_REQUESTED);
                    if (method == IComputeEngine.TerminateMethod.KILL_AND_DISCARD_FILES)
                    {
                        ExecResult qdelResult = SSHToolbox.qdel(session, proc);
                        if (qdelResult.getExitStatus() != 0)
                        {
                            throw SSHToolbox.createServerCommunicationException(qdelResult,
                                    "Failed to execute qdel");
                        }
                    }
                    else
                    {
                        // ask the running procedure to stop
                        SSHToolbox.terminate(session, method, jobID, !enqueue);
                    }
                }
            }
            else
            {
                // Without a scheduler, the stop always goes through SSHToolbox.terminate, with the
                // server-mode flag set.
                proc.getProcedure().setState(ProcedureState.STOP_REQUESTED);
                SSHToolbox.terminate(session, method, jobID, !enqueue);
            }
        }
        catch (JSchException je)
        {
            // Connection and IO failures are wrapped and skip the closing throttle touch.
            throw new ServerCommunicationException(je);
        }
        catch (IOException ioe)
        {
            throw new ServerCommunicationException(ioe);
        }
        throttleCheckStatus(null, true);
    }

    /**
     * Deletes WELVITIX_server/tmp/<procID> on the host. Debug mode keeps the remote files and
     * returns before throttling. Every failure, including a non-zero exit, is only logged, so
     * callers go on.
     */
    @Override
    public void removeRemoteFiles(String procID)
    {
        if (WELVITIXPreferences.isDebugModeEnabled())
        {
            return;
        }
        throttleCheckStatus(throttleTimeMS, false);
        try
        {
            String relativePath = "WELVITIX_server/tmp/" + procID;

            Session session = getSession();
            ExecResult rmResult = SSHToolbox.removeDirectory(session, relativePath);
            if (rmResult.getExitStatus() != 0)
            {
                IOException ioe = SSHToolbox.createIOException(rmResult,
                        "Cannot remove directory " + relativePath);
                logger.error("Cannot remove directory", ioe);
            }
        }
        catch (JSchException je)
        {
            logger.error("Cannot remove directory", je);
        }
        catch (IOException ioe)
        {
            logger.error("Cannot remove directory", ioe);
        }
        throttleCheckStatus(null, true);
    }

    /**
     * Each download progress report nudges the session manager through tackle and never asks to
     * stop; stopping is decided by the listener proxy.
     */
    @Override
    public boolean transferred(long bytes)
    {
        sessionManager.tackle();
        return true;
    }

    /**
     * Wraps an event file stream so that only classes whose names start with "[", "java.",
     * "com.commonplatform." or "com.welvitix." can be resolved. Any other name throws
     * InvalidClassException, which getJobStatus turns into a ServerCommunicationException.
     */
    private static ObjectInputStream createEventInputStream(InputStream in)
            throws IOException
    {
        return new ObjectInputStream(in)
        {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc)
                    throws IOException, ClassNotFoundException
            {
                String name = desc.getName();
                if (!name.startsWith("[") && !name.startsWith("java.") &&
                        !name.startsWith("com.commonplatform.") && !name.startsWith("com.welvitix."))
                {
                    throw new InvalidClassException(name, "Unsupported class in event file");
                }
                return super.resolveClass(desc);
            }
        };
    }

    /**
     * Spaces remote operations apart. With justTouch false, it sleeps until checkStatusDeltaMS has
     * passed since the last touch without moving the stamp, except on the first call, when the
     * stamp is 0 and is only set. With justTouch true, it records now. Example: a delta of 3000
     * with the last touch 1000 ms ago gives a 2000 ms sleep. The delta is unboxed only when
     * waiting, so null is allowed only with justTouch true.
     */
    private void throttleCheckStatus(Long checkStatusDeltaMS, boolean justTouch)
    {
        if (lastCheckStatusTime != 0L && !justTouch)
        {
            long elapsedMiliseconds = System.currentTimeMillis() - lastCheckStatusTime;
            long waitMiliseconds = checkStatusDeltaMS - elapsedMiliseconds;
            if (waitMiliseconds > 0)
            {
                try
                {
                    Thread.sleep(waitMiliseconds);
                }
                catch (InterruptedException ie)
                {
                    // An interrupted sleep is logged, and the operation goes ahead without the
                    // rest of the wait.
                    logger.info("Why???", ie);
                }
            }
        }
        else
        {
            lastCheckStatusTime = System.currentTimeMillis();
        }
    }

    /**
     * Forwards download progress to the caller's listener and keeps a sticky cancelled flag: once
     * the wrapped listener returns false, every later report returns false too.
     */
    private class RemoteProcedureListenerProxy implements RemoteProcedureListener
    {
        private RemoteProcedureListener wrappedListener;
        private boolean cancelled;

        private RemoteProcedureListenerProxy(RemoteProcedureListener wrappedListener)
        {
            this.wrappedListener = wrappedListener;
        }

        @Override
        public boolean downloaded(String procedureID, String fileName,
                                  long downloadedFileSize, long fileSize, int attempt,
                                  long downloadedTotalSize, long totalSize)
        {
            // The compound |= still calls the wrapped listener on each report after cancellation,
            // because its right side is always evaluated.
            cancelled |= !wrappedListener.downloaded(procedureID, fileName,
                    downloadedFileSize, fileSize, attempt, downloadedTotalSize, totalSize);
            return !cancelled;
        }

        public boolean isCancelled()
        {
            return cancelled;
        }
    }
}
