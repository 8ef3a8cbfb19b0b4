package com.welvitix.procedure;

import com.commonplatform.iplugin.IComputeEngine;
import com.commonplatform.iplugin.IRemoteCalculationManager;
import com.commonplatform.plugin.EngineInfo;
import com.commonplatform.plugin.PluginManager;
import com.commonplatform.plugin.ProcedureManager;
import com.commonplatform.plugin.StateDate;
import com.welvitix.Protocol;
import com.welvitix.ResourceManager;
import com.welvitix.Util;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ProgressMonitor;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class decides which procedure manager processes a given procedure based
 * on its server name: local addresses go to the local procedure manager, all
 * others to a remote procedure manager registered for that URL.
 */
public class ProcedureDispatcher
{
    private final static Logger log = LogManager.getLogger(ProcedureDispatcher.class);
    /**
     * Created lazily by getInstance. The constructor resets the static managers, so only one
     * instance may ever be built.
     */
    private static ProcedureDispatcher m_instance;
    private static PluginManager pluginManager;
    private static LocalProcedureManager localProcManager;
    /**
     * Keyed by the exact service URL string. Differently spelled URLs for the same host get
     * separate managers.
     */
    private static HashMap<String, RemoteProcedureManager> remoteProcManagers;

    private ProcedureDispatcher()
    {
        // Reads the static pluginManager, so setPluginManager has to run before the first
        // getInstance.
        localProcManager = new LocalProcedureManager(pluginManager);
        remoteProcManagers = new HashMap<String, RemoteProcedureManager>();
    }

    /**
     * Sets the plugin manager used by the local procedure manager. Must be
     * called before the instance is taken.
     * 
     * @param pluginManager
     */
    public static void setPluginManager(PluginManager pluginManager)
    {
        ProcedureDispatcher.pluginManager = pluginManager;
    }

    public static ProcedureDispatcher getInstance()
    {
        if (m_instance == null)
        {
            // Checked only when assertions are enabled. Otherwise the local manager is built with
            // a null plugin manager.
            assert pluginManager != null : "Instance taken before setting PluginManager";
            m_instance = new ProcedureDispatcher();
        }
        return m_instance;
    }

    /**
     * Registers a remote procedure manager for the given URL unless one is
     * already registered.
     * 
     * @param url
     * @param remoteCalcManager
     */
    public void addRemote(String url, IRemoteCalculationManager remoteCalcManager)
    {
        // The first registration wins. A later call with the same URL leaves the passed
        // calculation manager unused.
        RemoteProcedureManager oldRpm = remoteProcManagers.get(url);
        if (oldRpm == null)
        {
            RemoteProcedureManager remoteProcManager = new RemoteProcedureManager(remoteCalcManager);
            remoteProcManagers.put(url, remoteProcManager);
        }
    }

    /**
     * Submits the procedure; the thread flag is only used for remote procedures.
     * 
     * @param proc
     * @throws IOException
     */
    public void runProcedure(CACheProcedure proc, boolean inSeparateThread) throws IOException
    {
        CACheProcedureManager procMgr = getProcedureManager(proc.getServer());
        // The remote path casts, relying on getProcedureManager returning a RemoteProcedureManager
        // for every non-local URL.
        if (Util.isLocalAddress(proc.getServer()))
        {
            procMgr.submit(proc);
        }
        else
        {
            ((RemoteProcedureManager) procMgr).submit(proc, inSeparateThread);
        }
    }

    /**
     * Retrieves a remote procedure through its remote procedure manager.
     * 
     * @param proc
     */
    public void retrieve(CACheProcedure proc)
    {
        // Both preconditions are asserted only with assertions enabled. This method looks up
        // registered managers and never creates one.
        assert (!Util.isLocalAddress(proc.getServer())) : "This method is meant only for remote processing";
        RemoteProcedureManager rpm = remoteProcManagers.get(proc.getServer());
        assert (rpm != null) : "You should have connected and added RemoteProcedureManager in previous steps";
        rpm.retrieve(proc);
    }

    /**
     * Detaches a remote procedure from its remote procedure manager.
     * 
     * @param proc
     */
    public void detach(CACheProcedure proc)
    {
        // This method requires a remote URL whose manager is already registered.
        assert (!Util.isLocalAddress(proc.getServer())) : "This method is meant only for remote processing";
        RemoteProcedureManager rpm = remoteProcManagers.get(proc.getServer());
        assert (rpm != null) : "How could you detach without being connected?";
        rpm.detach(proc.getID());
    }

    /**
     * Cancels download of the given remote procedure.
     * 
     * @param proc
     */
    public void cancelDownload(CACheProcedure proc)
    {
        // This method requires a remote URL whose manager is already registered.
        assert (!Util.isLocalAddress(proc.getServer())) : "This method is meant only for remote processing";
        RemoteProcedureManager rpm = remoteProcManagers.get(proc.getServer());
        assert (rpm != null) : "How could you detach without being connected?";
        rpm.cancelDownload(proc.getID());
    }

    /**
     * @param proc
     * @param method
     *            How to terminate the procedure.
     */
    public void terminateProcedure(CACheProcedure proc, IComputeEngine.TerminateMethod method)
    {
        // This may create and register a remote manager on the fly through getProcedureManager.
        getProcedureManager(proc.getServer()).terminateProcedure(proc.getID(), method);
    }

    public Map<String, StateDate> getProcedureStatus(String userName, String serviceUrl) throws RemoteException
    {
        // This uses only managers registered earlier. An unregistered URL gives a null manager
        // here.
        assert (!Util.isLocalAddress(serviceUrl));
        return remoteProcManagers.get(serviceUrl).getProcedureStatus(userName);
    }

    public EngineInfo[] getEnginesInfo(String serviceUrl) throws RemoteException
    {
        assert (!Util.isLocalAddress(serviceUrl));
        return remoteProcManagers.get(serviceUrl).getEnginesInfo();
    }

    /**
     * This does not try to create a manager, unlike getProcedureManager.
     */
    public boolean isRemoteManagerAvailable(String serviceUrl)
    {
        return remoteProcManagers.get(serviceUrl) != null;
    }

    /**
     * Returns the procedure manager for the given URL, creating a remote one if
     * none is registered yet.
     * 
     * @param serviceUrl
     * @return the procedure manager, or null if none is available
     */
    public CACheProcedureManager getProcedureManager(String serviceUrl)
    {
        return getProcedureManager(serviceUrl, false);
    }

    /**
     * restartIfShutDown affects only the local manager. Remote managers are created once per URL
     * and then reused.
     */
    public CACheProcedureManager getProcedureManager(String serviceUrl, boolean restartIfShutDown)
    {
        CACheProcedureManager procMgr = null;
        if (Util.isLocalAddress(serviceUrl))
        {
            // A shut-down local manager is replaced only when the caller asks for it. Otherwise
            // the shut-down one is returned.
            if (localProcManager.isShutdown(false) && restartIfShutDown)
            {
                // When isShutdown(true) is false, the manager is treated as still processing. It
                // is replaced anyway, after the warning.
                if (!localProcManager.isShutdown(true))
                {
                    log.warn("Restarting a shutdown LocalProcedureManager but it is still processing. This is unexpected and potentially dangerous.");
                }
                localProcManager = new LocalProcedureManager(pluginManager);
            }

            procMgr = localProcManager;
        }
        else
        {
            procMgr = remoteProcManagers.get(serviceUrl);
            if (procMgr == null)
            {
                // The factory returns null for schemes it does not handle, and this method then
                // returns null too.
                IRemoteCalculationManager rcm = RemoteCalculationManagerFactory.get(serviceUrl);
                if (rcm != null)
                {
                    addRemote(serviceUrl, rcm);
                    procMgr = remoteProcManagers.get(serviceUrl);
                }
            }
        }

        return procMgr;
    }

    /**
     * Shows a progress monitor and waits until the procedure manager of the given
     * URL has no managed procedures left.
     * 
     * @param message
     * @param serviceUrl
     * @throws InterruptedException
     *             if the user cancels the monitor
     */
    public synchronized void monitorAndWaitForQueueToFinish(String message, String serviceUrl) throws InterruptedException
    {
        ProcedureManager procMgr = getProcedureManager(serviceUrl);
        if (procMgr == null)
        {
            return; // no manager for this URL, so nothing to wait for
        }
        // Progress runs from 0 up to the count at entry. For example, 5 queued at start with 2
        // left gives progress 3.
        int startingSize = procMgr.getManagedProceduresCount();
        if (StringUtils.isEmpty(message))
        {
            message = ResourceManager.getResource("WAITING_FOR_PROCEDURES_TO_COMPLETE");
        }
        ProgressMonitor monitor = new ProgressMonitor(null, message, "", 0, startingSize);
        // The dialog appears only if the wait lasts past this delay.
        monitor.setMillisToDecideToPopup(1000);
        int previousSize = startingSize;
        while (procMgr.getManagedProceduresCount() > 0)
        {
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException e)
            {
            }
            int currentSize = procMgr.getManagedProceduresCount();
            if (currentSize != previousSize) // only update when value changes
            {
                previousSize = currentSize;
                monitor.setProgress(startingSize - previousSize);
            }
            // Cancelling empties the manager's queue before reporting the cancel as
            // InterruptedException.
            if (monitor.isCanceled())
            {
                procMgr.clear();
                throw new InterruptedException(); // break out of this method
            }
        }
        monitor.close();
    }

    public synchronized int getManagedProceduresCount(String serviceUrl)
    {
        ProcedureManager procMgr = getProcedureManager(serviceUrl);
        // Returns 0 when no manager exists or can be created for the URL.
        return (procMgr != null ? procMgr.getManagedProceduresCount() : 0);
    }

    /**
     * Gives status of LocalProcedureManager and all RemoteProcedureManagers.
     * 
     * @return true if there are any procedures running at this
     *         moment.
     */
    public synchronized boolean isProcedureRunning()
    {
        // Counts the local manager and every registered remote one. URLs that were never
        // registered are not consulted.
        int count = localProcManager.getManagedProceduresCount();
        for (ProcedureManager procMgr : remoteProcManagers.values())
        {
            count += procMgr.getManagedProceduresCount();
        }
        return count > 0;
    }

    public void removeAllProcedures(String serviceUrl)
    {
        ProcedureManager procMgr = getProcedureManager(serviceUrl);
        if (procMgr != null)
        {
            procMgr.clear();
        }
    }

    /**
     * Kills any executables started by the local procedure manager.
     */
    public void killLocalExecutables()
    {
        localProcManager.killExecutables();
    }

    /**
     * Checks whether the given service URL uses a queue protocol.
     * 
     * @param serviceUrl
     * @return true for the queue and strict queue protocols
     */
    public static boolean isQueueBased(String serviceUrl)
    {
        Protocol protocol = null;
        try
        {
            URI url = new URI(serviceUrl);
            protocol = Protocol.forPrefix(url.getScheme()+"://");
        }
        catch (URISyntaxException e)
        {
            // An unparsable URL is logged and reported as not queue based.
            log.error("Cannot recognize service URL: "+serviceUrl, e);
        }
        return protocol==Protocol.QUEUE || protocol==Protocol.STRICTQUEUE;
    }
}
