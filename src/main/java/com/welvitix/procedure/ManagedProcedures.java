package com.welvitix.procedure;

import com.commonplatform.plugin.ProcedureState;
import com.welvitix.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * List of {@link ManagedProcedure} along with its persistence mechanism.
 */
public class ManagedProcedures {

  private static final Logger m_log = LogManager.getLogger(ManagedProcedures.class);

  /**
   * With 100 ms between attempts, ten attempts sleep at most 9 × 100 = 900 ms before serialization
   * or loading gives up with only log entries.
   */
  private static final int LOCK_MAX_ATTEMPTS = 10;
  private static final int LOCK_ATTEMPT_WAIT = 100;
  /**
   * Only the OS lock on this file's channel matters; its contents are never read, and each open
   * for writing truncates it.
   */
  private static final String LOCK_NAME = "procfilelock.txt";

  /**
   * Every constructor overwrites this, so getInstance returns the most recently constructed
   * instance, which may be an ALL-scope one.
   */
  private static ManagedProcedures m_instance;
  private List<ManagedProcedure> m_managedProcedures;
  private File storageDir;
  private File lockFile;

  /**
   * The scope of serialization/deserialization depends on whether this class manages only the
   * remote procedures, or all of them.
   * <ul>
   *   <li>Within {@link #REMOTE_ONLY} scope, only unfinished remote procedures and batched
   *   procedures are serialized to {@link Scope#fileName}.</li>
   *   <li>Within {@link #ALL} scope, all managed procedures are serialized to
   *   {@link Scope#fileName}, regardless where they are running.</li>
   * </ul>
   */
  private enum Scope {
    REMOTE_ONLY("remoteprocs.ser", "remoteprocs.tmp"),
    ALL("procedures.ser", "procedures.tmp");
    private String fileName;
    private String tmpFileName;

    Scope(String fileName, String tmpFileName) {
      this.fileName = fileName;
      this.tmpFileName = tmpFileName;
    }
  }

  private Scope scope;
  private boolean detachDeserializedRemote;

  /**
   * Constructs an instance of managed procedures in {@link Scope#ALL} scope.
   *
   */
  public ManagedProcedures(File storageDir) {
    this(storageDir, Scope.ALL, false);
  }

  private ManagedProcedures(File storageDir, Scope scope, boolean detachDeserializedRemote) {
    this.storageDir = storageDir;
    this.scope = scope;
    this.detachDeserializedRemote = detachDeserializedRemote;
    m_managedProcedures = new LinkedList<>();
    lockFile = new File(storageDir, LOCK_NAME);
    // The experiment environment folder is made on first use.
    storageDir.mkdirs();

    // A failure here is only logged; the lock file is opened again for every read and write, so
    // those attempts hit the error instead.
    try {
      if (!lockFile.exists()) {
        lockFile.createNewFile();
      }
    } catch (IOException ioe) {
      m_log.error("Cannot create a lock file", ioe);
    }

    // Loading happens before the instance is published, so getInstance never hands out an unloaded
    // list.
    deserializeProcedures();
    m_instance = this;
  }

  /**
   * Returns the shared instance of the class. In this instance the deserialized remote procedures
   * are automatically flagged as {@link ProcedureState#DETACHED}.
   *
   * @return the singleton instance of managed procedures
   */
  public static synchronized ManagedProcedures getInstance() {
    if (m_instance == null) {
      // Lazily built in REMOTE_ONLY scope, and deserialized remote procedures are switched to
      // DETACHED.
      m_instance = new ManagedProcedures(new File(Util.EXP_ENV_PATH), Scope.REMOTE_ONLY, true);
    }
    return m_instance;
  }

  public synchronized int size() {
    return m_managedProcedures.size();
  }

  public synchronized void add(ManagedProcedure manProc) {
    m_managedProcedures.add(manProc);
  }

  public synchronized void add(int index, ManagedProcedure manProc) {
    m_managedProcedures.add(index, manProc);
  }

  public synchronized void remove(ManagedProcedure manProc) {
    m_managedProcedures.remove(manProc);
  }

  /**
   * Removes procedure from {@link #m_managedProcedures}.
   *
   * @param proc procedure to be removed
   * @return the index of the removed element or -1 if element could not be identified
   */
  public synchronized int remove(CACheProcedure proc) {
    int index = 0;
    Iterator<ManagedProcedure> manProcIter = m_managedProcedures.iterator();
    while (manProcIter.hasNext()) {
      ManagedProcedure manProc = manProcIter.next();
      // Matches by identity, unlike getManagedProcedure and getOrMakeManagedProcedure, which match
      // by ID. The returned index is the position before removal.
      if (manProc.getProcedure() == proc) {
        manProcIter.remove();
        return index;
      }
      index++;
    }
    return -1;
  }

  /**
   * Finds the index of the procedure in {@link #m_managedProcedures}.
   *
   * @param proc procedure to look up
   * @return the index of the element or -1 if element could not be identified
   */
  public synchronized int indexOf(CACheProcedure proc) {
    for (int i = 0; i < m_managedProcedures.size(); i++) {
      if (m_managedProcedures.get(i).getProcedure() == proc) {
        return i;
      }
    }
    return -1;
  }


  public synchronized ManagedProcedure get(int index) {
    // Only indexes at or past the end yield null; a negative index still throws from the list.
    if (index < m_managedProcedures.size()) {
      return m_managedProcedures.get(index);
    }
    return null;
  }

  public synchronized Iterable<ManagedProcedure> getManagedProceduresSnapshot() {
    // Shallow copy, so callers can iterate without holding this monitor; the ManagedProcedure
    // objects are shared.
    return new ArrayList<>(m_managedProcedures);
  }

  public synchronized ManagedProcedure getManagedProcedure(String procID) {
    for (ManagedProcedure manProc : m_managedProcedures) {
      if (manProc.getProcedure().getID().equals(procID)) {
        return manProc;
      }
    }
    return null;
  }

  /**
   * Gets the managed procedure corresponding to the given one. If there is no such a procedure, it
   * will be created, stored and returned.
   *
   * @param proc procedure to seek in managed procedures
   * @return the managed procedure corresponding to the one that was looked up; if not found,
   *         a new managed procedure is created
   */
  public synchronized ManagedProcedure getOrMakeManagedProcedure(CACheProcedure proc) {

    for (ManagedProcedure manProc : m_managedProcedures) {
      if (manProc.getProcedure().getID().equals(proc.getID())) {
        return manProc;
      }
    }

    //If not found, store the new managed procedure and serialize it
    ManagedProcedure manProc = new ManagedProcedure(proc, true);
    // Only a newly created entry triggers a write; finding an existing one leaves the file
    // untouched.
    m_managedProcedures.add(manProc);
    serializeProcedures();
    return manProc;
  }

  public synchronized void serializeProcedures() {
    // The class-wide lock keeps instances in this JVM from locking the same file at once, which
    // FileLock rejects with OverlappingFileLockException; the FileLock itself guards against other
    // processes.
    synchronized (ManagedProcedures.class) {
      List<ManagedProcedure> serialized = new ArrayList<>();
      // Unfinished remote procedures exclude BATCHED ones, so these two lists never overlap and
      // nothing is written twice.
      switch (scope) {
        case ALL:
          serialized.addAll(m_managedProcedures);
          break;
        case REMOTE_ONLY:
          serialized.addAll(getUnfinishedRemoteProcedures());
          serialized.addAll(getBatchedProcedures());
          break;
      }

      boolean saved = false;
      // Retries only while nothing was written; after the last failed attempt the method returns
      // with only log entries.
      for (int k = 0; !saved && k < LOCK_MAX_ATTEMPTS; k++) {
        if (k > 0) {
          try {
            Thread.sleep(LOCK_ATTEMPT_WAIT);
          } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            break;
          }
        }
        // Writing to the temp file and then renaming means an interrupted write never corrupts
        // fileName, the only file the loader reads.
        File serializedProceduresFile = new File(storageDir, scope.fileName);
        File serializedProceduresTmpFile = new File(storageDir, scope.tmpFileName);
        try (FileOutputStream fos = new FileOutputStream(lockFile)) {
          // Exclusive lock over the whole range; lock() blocks until another process releases it.
          try (FileLock lock = fos.getChannel().lock(0, Long.MAX_VALUE, false)) {
            try (ObjectOutputStream oos = new ObjectOutputStream(
                new FileOutputStream(serializedProceduresTmpFile))) {
              // File layout is a count followed by that many objects; deserializeProcedures reads
              // it back in this order.
              oos.writeInt(serialized.size());
              for (ManagedProcedure procedure : serialized) {
                synchronized (procedure) { // Hold the procedure's lock while it is written
                  oos.writeObject(procedure);
                }
              }
              saved = true;
            } catch (IOException ioe) {
              m_log.error("Could not serialize remote procedures", ioe);
            }

            if (saved) {
              // File.renameTo can fail when the target exists on some platforms, so the old file
              // is removed first. saved is already true, so a failed rename ends the retry loop.
              if (serializedProceduresFile.exists()) {
                serializedProceduresFile.delete();
              }
              boolean renamed = serializedProceduresTmpFile.renameTo(serializedProceduresFile);
              if (!renamed) {
                m_log.error(String.format("Failed to rename %s to %s", scope.tmpFileName,
                    scope.fileName));
              }
            }
          } catch (IOException ioe) {
            // Logged as info because the next attempt may succeed.
            m_log.info(String.format(
                "Could not lock access to the managed procedures file (%d/%d)", k + 1,
                LOCK_MAX_ATTEMPTS), ioe);
          }
        } catch (IOException ioe) {
          m_log.error("Could not access a lock file", ioe);
        }
      }
    }
  }

  /**
   * Gets unfinished remote procedures from the list
   *
   * @return List of procedures.
   */
  public synchronized List<ManagedProcedure> getUnfinishedRemoteProcedures() {
    ArrayList<ManagedProcedure> matching = new ArrayList<>();
    for (ManagedProcedure procedure : m_managedProcedures) {
      // Remote means the server is not a local address; finished and BATCHED procedures are
      // excluded.
      if (!Util.isLocalAddress(procedure.getProcedure().getServer()) && !procedure.getProcedure()
          .getState().isDone()
          && procedure.getProcedure().getState()!=ProcedureState.BATCHED) {
        matching.add(procedure);
      }
    }
    return matching;
  }

  /**
   * Gets procedures with the <code>BATCHED</code> status
   *
   * @return List of procedures.
   */
  public synchronized List<ManagedProcedure> getBatchedProcedures() {
    ArrayList<ManagedProcedure> matching = new ArrayList<>();
    for (ManagedProcedure procedure : m_managedProcedures) {
      if(procedure.getProcedure().getState()==ProcedureState.BATCHED) {
        matching.add(procedure);
      }

    }
    return matching;
  }

  /**
   * Gets the server of the first procedure with the <code>BATCHED</code> status
   *
   * @return server name, or null if there is no batched procedure.
   */
  public synchronized String getBatchedProceduresServer() {
    for (ManagedProcedure procedure : m_managedProcedures) {
      // Returns the server of the first BATCHED entry in list order; others may use different
      // servers.
      if(procedure.getProcedure().getState()==ProcedureState.BATCHED) {
        return procedure.getProcedure().getServer();
      }

    }
    return null;
  }


  /**
   * Gets procedures with particular server from the list
   *
   * @param serverName name of a server
   * @param detachedOnly if true, only {@link ProcedureState#DETACHED} procedures are returned
   * @return List of procedures.
   */
  public synchronized ArrayList<ManagedProcedure> getProcedures(String serverName,
      boolean detachedOnly) {
    ArrayList<ManagedProcedure> result = new ArrayList<>();
    int size = m_managedProcedures.size();
    for (int i = 0; i < size; i++) {
      ManagedProcedure managedProc = m_managedProcedures.get(i);
      CACheProcedure proc = managedProc.getProcedure();
      if (proc.getServer().equals(serverName) && (!detachedOnly
          || proc.getState() == ProcedureState.DETACHED)) {
        result.add(managedProc);
      }
    }
    return result;
  }

  private synchronized void deserializeProcedures() {
    synchronized (ManagedProcedures.class) {
      ArrayList<ManagedProcedure> serializedProcedures = new ArrayList<>();

      File serializedProceduresFile = new File(storageDir, scope.fileName);
      // If the file is missing, nothing is loaded and the list stays empty.
      if (serializedProceduresFile.exists()) {
        boolean loaded = false;
        for (int k = 0; !loaded && k < LOCK_MAX_ATTEMPTS; k++) {
          if (k > 0) {
            try {
              Thread.sleep(LOCK_ATTEMPT_WAIT);
            } catch (InterruptedException interrupted) {
              Thread.currentThread().interrupt();
              break;
            }
          }
          // Opened for writing because an exclusive FileLock needs a writable channel.
          try (FileOutputStream fos = new FileOutputStream(lockFile)) {
            try (FileLock lock = fos.getChannel().lock(0, Long.MAX_VALUE, false)) {
              // a failed attempt's objects are dropped, so a retry reads each one once
              serializedProcedures.clear();
              try (ObjectInputStream ois = new ObjectInputStream(
                  new FileInputStream(serializedProceduresFile))) {
                int count = ois.readInt();
                for (int i = 0; i < count; i++) {
                  Object procObj = ois.readObject();
                  // Both bare procedures and managed wrappers are accepted. Bare ones are wrapped
                  // with the same flag getOrMakeManagedProcedure uses.
                  if (procObj instanceof CACheProcedure) {
                    //Wrap bare procedures in a ManagedProcedure
                    serializedProcedures.add(new ManagedProcedure((CACheProcedure) procObj, true));
                  } else if (procObj instanceof ManagedProcedure) {
                    serializedProcedures.add((ManagedProcedure) procObj);
                  } else {
                    // With assertions disabled, objects of any other class are silently dropped.
                    assert false
                        : "Unexpected class of deserialized object: " + procObj.getClass()
                            .getName();
                  }
                }
                loaded = true;
              } catch (IOException | ClassNotFoundException ioe) {
                m_log.error("Could not deserialize remote procedures", ioe);
              }
            } catch (IOException ioe) {
              m_log.info(String.format(
                  "Could not lock access to the managed procedures file (%d/%d)", k + 1,
                  LOCK_MAX_ATTEMPTS), ioe);
            }
          } catch (IOException ioe) {
            m_log.error("Could not access a lock file", ioe);
          }
        }
      }

      // Mark all deserialized remote procedures as detached, if requested

      for (ManagedProcedure serializedProcedure : serializedProcedures) {
        CACheProcedure procedure = serializedProcedure.getProcedure();
        // Only the getInstance instance sets detachDeserializedRemote; local procedures and ones
        // already DETACHED are left as they were.
        if (detachDeserializedRemote && procedure.getState() != ProcedureState.DETACHED
            && !Util.isLocalAddress(procedure.getServer())) {
          procedure.setState(ProcedureState.DETACHED);
          procedure.updateStatus();
        }
        m_managedProcedures.add(serializedProcedure);
      }
    }
  }

  /**
   * Deletes all files related to managed procedures
   *
   * @param storageDir location of files
   */
  public static void deleteFiles(File storageDir) {
    // Only the ALL-scope files and the lock are removed; remoteprocs files stay. No lock is taken
    // here.
    File lockFile = new File(storageDir, LOCK_NAME);
    if (lockFile.exists()) {
      lockFile.delete();
    }
    File proceduresFile = new File(storageDir, Scope.ALL.fileName);
    if (proceduresFile.exists()) {
      proceduresFile.delete();
    }
    File tmpFile = new File(storageDir, Scope.ALL.tmpFileName);
    if (tmpFile.exists()) {
      tmpFile.delete();
    }
  }
}
