/*
 * Acts as a single shared list model that displays a filtered subset of the procedures held in
 * managedProcedures. Listener callbacks change that backing list, rebuild the displayed subset
 * through updateDisplayedList, and then rewrite the serialized file of unfinished remote
 * procedures. The filter is a field code plus a substring. getInstance must create the list before
 * it is used, because the constructor reads the serialized file. The displayed elements are only
 * ever changed by updateDisplayedList, so the model always follows managedProcedures together with
 * the current filter.
 */
package com.welvitix.procedure;

import com.commonplatform.plugin.CalculatedProperties;
import com.commonplatform.plugin.ProcedureState;
import com.welvitix.CACheException;
import com.welvitix.ResourceManager;
import com.welvitix.Util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListModel;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Presents managed procedures, filtered either by user, server or status. It
 * listens to changes on each of the procedures it keeps track of.
 * 
 * Unfinished remotely-submitted procedures are serialized to a file and
 * restored as detached when the list is created.
 */
public class ProcedureList extends DefaultListModel implements CACheProcedureListener
{
    private static final long serialVersionUID = 3924314455496055310L;
    private static Logger m_log = LogManager.getLogger(ProcedureList.class);
    /**
     * Name of the .ser file to which remotely-executed unfinished procedures
     * are stored.
     */
    private static final String SERIALIZED_PROCEDURES_FILENAME = "remoteprocs.ser";
    /**
     * Filter codes that choose which procedure field updateDisplayedList matches against
     * filterValue. setFilterBy rejects NONE, so through that method only the other three can be
     * selected.
     */
    public final static int NONE = 0;
    public final static int BY_USER = 1;
    public final static int BY_SERVER = 2;
    public final static int BY_STATUS = 3;
    /**
     * Default filter keeps procedures whose status text contains "Running" as a substring, so a
     * status such as "Running step 2" is also displayed.
     */
    private int filterBy = BY_STATUS;
    private String filterValue = "Running";
    /**
     * Source of truth for the model; the displayed elements are a subset of it. remove() here
     * matches by equals, not by identity.
     */
    private List<CACheProcedure> managedProcedures = new LinkedList<CACheProcedure>();
    /**
     * Created lazily by getInstance on its first call.
     */
    private static ProcedureList m_instance;

    private ProcedureList()
    {
        super();
        // Reads the file at construction. The relative file name resolves against the process
        // working directory, so a different working directory finds a different file.
        this.deserializeRemoteProcedures();
    }

    public static ProcedureList getInstance()
    {
        if (m_instance == null)
        {
            m_instance = new ProcedureList();
        }
        return m_instance;
    }

    /**
     * Only logs a warning; the procedure is not added to the list.
     * 
     * @param proc
     */
    public void addProcedure(CACheProcedure proc)
    {
        m_log
                .warn("ProcedureList is dead, right? It is used only by Submitted Procedures Dialog that is dead as well, right?");
    }

    /**
     * Removes the procedure from the managed and displayed lists.
     * 
     * @param proc
     */
    public void removeProcedure(CACheProcedure proc)
    {
        // The final pass of updateDisplayedList drops the removed procedure from the display as
        // well.
        this.managedProcedures.remove(proc);
        this.updateDisplayedList();
    }

    /**
     * Returns the displayed procedures of the given user and server that are
     * detached.
     * 
     * @param userName
     * @param serverName
     * @return
     */
    public ArrayList<CACheProcedure> getDetachedProcedures(String userName, String serverName)
    {
        ArrayList<CACheProcedure> result = new ArrayList<CACheProcedure>();

        // Only the currently displayed (filtered) elements are searched, so a detached procedure
        // hidden by the active filter is not returned.
        int size = getSize();

        for (int i = 0; i < size; i++)
        {
            CACheProcedure proc = (CACheProcedure) getElementAt(i);

            // equals is called on the procedure's own user name and server, so a procedure with a
            // null user name or server throws here. The state is compared by identity with the
            // enum constant.
            if (proc.getUserName().equals(userName) && proc.getServer().equals(serverName)
                    && proc.getState() == ProcedureState.DETACHED)
            {
                result.add(proc);
            }
        }

        return result;
    }

    // ////////////////////// Implementation of CACheProcedureListener
    // methods/////////////////////////////////////////

    public void procedureSubmitted(CACheProcedure e)
    {
        this.updateDisplayedList();
        // The file is rewritten after every relevant change, so it always reflects the current set
        // of unfinished remote procedures.
        this.serializeRemoteProcedures();
    }

    public void procedureCancelled(CACheProcedure e)
    {
        // A cancelled procedure leaves the backing list, so it is neither displayed nor serialized
        // afterwards.
        this.managedProcedures.remove(e);
        this.updateDisplayedList();
        this.serializeRemoteProcedures();
    }

    public void procedureStarted(CACheProcedure e)
    {
        this.updateDisplayedList();
        this.serializeRemoteProcedures();
    }

    public void updateChemicalSample(CACheProcedure e, String path, boolean partialResult,
            boolean partialResultFailed)
    {}

    public void handleOutput(String output)
    {}

    public void updatedCoordinates(Map<Integer, double[]> coordinates)
    {}

    public void propertiesCalculated(CalculatedProperties calcProperties)
    {}

    public void statusChanged(CACheProcedure e)
    {
        this.updateDisplayedList();

        // indexOf is -1 when the filter has hidden the procedure; then no change event fires.
        int row = indexOf(e);

        if (row >= 0)
        {
            // Notifies views that this single row's contents changed, so its status text is
            // redrawn even when the element itself stays in place.
            fireContentsChanged(this, row, row);
        }
    }

    public void procedureFinished(CACheProcedure proc)
    {
        // Finished procedures leave the backing list, while failed and detached ones stay in it.
        this.managedProcedures.remove(proc);
        this.updateDisplayedList();
        this.serializeRemoteProcedures();
    }

    public void procedureFailed(CACheProcedure proc, String reason)
    {
        this.updateDisplayedList();
        this.serializeRemoteProcedures();
    }

    public void procedureDetached(CACheProcedure proc)
    {
        this.updateDisplayedList();
        this.serializeRemoteProcedures();
    }

    public void outputFileDownloading(long current, long total, String fileName, int attempt,
            long fileCurrent, long fileTotal)
    {}

    // ////////////////////// Disposal and resurrection methods/////////////////////////////////////////

    /**
     * Saves remotely submitted, unfinished procedures to file.
     */
    public void serializeRemoteProcedures()
    {
        try
        {
            ObjectOutputStream oos = null;
            try
            {
                // Each call overwrites the whole file. The count is written first and then each
                // object, and deserializeRemoteProcedures reads them back in that order; an empty
                // set writes only a count of 0.
                oos = new ObjectOutputStream(new FileOutputStream(SERIALIZED_PROCEDURES_FILENAME));
                List<CACheProcedure> matching = getUnfinishedRemoteProcedures();
                oos.writeInt(matching.size());

                for (CACheProcedure procedure : matching)
                {
                    m_log.info("Serialized '" + procedure.toString() + "'");
                    oos.writeObject(procedure);
                }
            }
            finally
            {
                if (oos != null)
                {
                    oos.close();
                }
            }
        }
        catch (IOException ioe)
        {
            // Failures are only logged. A partly written file then makes the next read fail with
            // an IOException, which is logged as well.
            m_log.error("Could not serialize remote procedures", ioe);
        }
    }

    /**
     * @return The number of procedures returned by getUnfinishedRemoteProcedures().
     */
    public int getUnfinishedRemoteProceduresCount()
    {
        return getUnfinishedRemoteProcedures().size();
    }

    /**
     * This method creates a list of unfinished remote jobs.
     * 
     * @return
     */
    private List<CACheProcedure> getUnfinishedRemoteProcedures()
    {
        // Retrieve unfinished remote procedures
        ArrayList<CACheProcedure> matching = new ArrayList<CACheProcedure>();
        for (CACheProcedure procedure : managedProcedures)
        {
            // Don't store local procedures, and don't store finished ones
            if (!Util.isLocalAddress(procedure.getServer()) && !procedure.getState().isDone())
            {
                matching.add(procedure);
            }
        }
        return matching;
    }

    /**
     * Reads the serialized remote procedures, marks them as detached and passes
     * them to addProcedure.
     */
    private void deserializeRemoteProcedures()
    {
        // Retrieve unfinished remote procedures
        ArrayList<CACheProcedure> detachedProcedures = new ArrayList<CACheProcedure>();
        try
        {
            ObjectInputStream ois = null;
            try
            {
                ois = new ObjectInputStream(new FileInputStream(SERIALIZED_PROCEDURES_FILENAME));
                // The count must precede the objects, matching the write order in
                // serializeRemoteProcedures.
                int count = ois.readInt();
                for (int i = 0; i < count; i++)
                {
                    detachedProcedures.add((CACheProcedure) ois.readObject());
                }
            }
            finally
            {
                if (ois != null)
                {
                    ois.close();
                }
            }
        }
        catch (FileNotFoundException fnfe)
        {
            // Do nothing, it's ok...
        }
        catch (ClassNotFoundException cnfe)
        {
            m_log.error("Could not deserialize remote procedures", cnfe);
        }
        catch (IOException ioe)
        {
            m_log.error("Could not deserialize remote procedures", ioe);
        }

        // Detach procedures in the list
        for (CACheProcedure procedure : detachedProcedures)
        {
            // Restored procedures are forced into the DETACHED state, and updateStatus is called
            // only when the state actually changes.
            if (procedure.getState() != ProcedureState.DETACHED)
            {
                procedure.setState(ProcedureState.DETACHED);
                procedure.updateStatus();
            }

            // Each restored procedure is handed to addProcedure, which as shown only logs a
            // warning.
            this.addProcedure(procedure);
        }
    }

    /**
     * Updates the displayed procedure list, adding anything new and removing anything
     * removed.
     */
    private void updateDisplayedList()
    {
        switch (this.filterBy)
        {
        case NONE:
            for (CACheProcedure proc : this.managedProcedures)
            {
                if (!this.contains(proc))
                {
                    this.addElement(proc);
                }
                else
                {
                    this.removeElement(proc);
                }
            }
            break;
        case BY_USER:
            for (CACheProcedure proc : this.managedProcedures)
            {
                if (StringUtils.contains(proc.getUserName(), this.filterValue))
                {
                    if (!this.contains(proc))
                    {
                        this.addElement(proc);
                    }
                }
                else
                {
                    this.removeElement(proc);
                }
            }
            break;
        case BY_SERVER:
            for (CACheProcedure proc : this.managedProcedures)
            {
                if (StringUtils.contains(proc.getServer(), this.filterValue))
                {
                    if (!this.contains(proc))
                    {
                        this.addElement(proc);
                    }
                }
                else
                {
                    this.removeElement(proc);
                }
            }
            break;
        case BY_STATUS:
            for (CACheProcedure proc : this.managedProcedures)
            {
                if (StringUtils.contains(proc.getStatus(), this.filterValue))
                {
                    if (!this.contains(proc))
                    {
                        this.addElement(proc);
                    }
                }
                else
                {
                    this.removeElement(proc);
                }
            }
            break;
        }

        // Now remove anything displayed that isn't in managedProcedures.
        for (Enumeration displayed = this.elements(); displayed.hasMoreElements();)
        {
            CACheProcedure dispProc = (CACheProcedure) displayed.nextElement();
            if (!this.managedProcedures.contains(dispProc))
            {
                this.removeElement(dispProc);
            }
        }
    }

    public void setFilterBy(int filterCode, String value) throws CACheException
    {
        // Only BY_SERVER, BY_STATUS and BY_USER are accepted; NONE or any other code throws before
        // the filter fields change.
        if (!(filterCode == BY_SERVER || filterCode == BY_STATUS || filterCode == BY_USER))
        {
            throw new CACheException(
                    ResourceManager
                            .getResource("someone's trying to invoke the filter by method with an invalid filterCode of "
                                    + filterCode));
        }
        this.filterBy = filterCode;
        this.filterValue = value;

        // The new filter is applied right away, so the display matches it once this method
        // returns.
        this.updateDisplayedList();
    }
}
