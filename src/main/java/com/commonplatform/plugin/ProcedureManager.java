package com.commonplatform.plugin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.commonplatform.iplugin.IComputeEngine;
import com.commonplatform.iplugin.IComputeEngine.MessageChannel;
import com.commonplatform.iplugin.IComputeEngine.TerminateMethod;
import com.commonplatform.iplugin.IComputeEngine.TransferrableFiles;

/**
 * Keeps the procedures submitted to it and, unless it is a proxy for a server, runs them on its
 * worker threads: each step in order, through the engine the plug-in manager gives for the step,
 * in the procedure's work folder. What happens is reported to the procedure* methods, which
 * subclasses override to pass it on.
 */
public class ProcedureManager {

	private static final Logger m_log = LogManager.getLogger(ProcedureManager.class);

	/** The procedures under management, by id; read by monitor threads and the event thread. */
	protected final Map<String, Procedure> managedProcedures = new ConcurrentHashMap<String, Procedure>();

	private final PluginManager pluginManager;
	private final int threadsCount;
	private final LinkedBlockingQueue<Procedure> queue = new LinkedBlockingQueue<Procedure>();
	private final List<Thread> workers = new ArrayList<Thread>();
	/** The engine working on each running procedure, and how it was asked to end. */
	private final Map<String, IComputeEngine> runningEngines = new HashMap<String, IComputeEngine>();
	private final Map<String, TerminateMethod> terminateRequests = new HashMap<String, TerminateMethod>();
	private volatile boolean shutdown;
	private final AtomicInteger endedWorkers = new AtomicInteger();

	public ProcedureManager(PluginManager pluginManager, int threadsCount) {
		this.pluginManager = pluginManager;
		this.threadsCount = threadsCount;
		for (int i = 0; i < threadsCount; i++) {
			Thread worker = new Thread(this::work, "procedure worker " + i);
			worker.setDaemon(true);
			workers.add(worker);
			worker.start();
		}
	}

	/** Worker threads for calculations here: the processors, but no more than the core limit. */
	public static int getCalcThreadCount(int coreLimit) {
		return Math.max(1, Math.min(coreLimit, Runtime.getRuntime().availableProcessors()));
	}

	/** Takes the procedure under management and, unless this is a proxy, queues it to run. */
	public void submit(Procedure procedure) throws IOException {
		if (shutdown) {
			throw new IOException("The procedure manager is shut down");
		}
		managedProcedures.put(procedure.getID(), procedure);
		procedure.setState(ProcedureState.SUBMITTED);
		if (!isProxy()) {
			queue.add(procedure);
		}
	}

	/** A proxy only keeps track of procedures that run elsewhere. */
	protected boolean isProxy() {
		return false;
	}

	/** The procedure becomes STARTED, unless a stop was asked for before its start was heard. */
	public void procedureStarted(ProcedureEvent event) {
		Procedure procedure = managedProcedures.get(event.getProcedureID());
		if (procedure != null && procedure.getState() != ProcedureState.STOP_REQUESTED) {
			procedure.setState(ProcedureState.STARTED);
		}
	}

	public void procedureProgressed(ProcedureEvent event) {
	}

	public void procedureCancelled(ProcedureEvent event) {
		managedProcedures.remove(event.getProcedureID());
	}

	/** Ends management of a finished procedure; a stopped one stays STOPPED. Null if unmanaged. */
	public Procedure procedureFinished(ProcedureEvent event) {
		Procedure procedure = managedProcedures.remove(event.getProcedureID());
		if (procedure != null && procedure.getState() != ProcedureState.STOPPED) {
			procedure.setState(ProcedureState.FINISHED);
		}
		return procedure;
	}

	/** Ends management of a failed procedure, which becomes FAILED. Null if unmanaged. */
	public Procedure procedureFailed(ProcedureEvent event) {
		Procedure procedure = managedProcedures.remove(event.getProcedureID());
		if (procedure != null) {
			procedure.setState(ProcedureState.FAILED);
		}
		return procedure;
	}

	/**
	 * A queued procedure is cancelled at once; a running one is ended by its engine as the method
	 * says.
	 */
	public void terminateProcedure(String procedureID, TerminateMethod method) {
		Procedure procedure = managedProcedures.get(procedureID);
		if (procedure == null) {
			return;
		}
		if (queue.remove(procedure)) {
			procedureCancelled(new ProcedureEvent(procedureID, null, ProcedureEventType.CANCELLED));
			return;
		}
		IComputeEngine engine;
		synchronized (runningEngines) {
			terminateRequests.put(procedureID, method);
			engine = runningEngines.get(procedureID);
		}
		if (method == TerminateMethod.STOP_AND_RETURN_FILES) {
			procedure.setState(ProcedureState.STOP_REQUESTED);
		}
		if (engine != null) {
			engine.terminate(method);
		}
	}

	public boolean isProcedureManaged(String procedureID) {
		return managedProcedures.containsKey(procedureID);
	}

	/** Adds the states an event reports to its procedure's log. */
	public void updateProcedureLog(ProcedureEvent event) {
		Procedure procedure = managedProcedures.get(event.getProcedureID());
		if (procedure != null) {
			procedure.mergeLog(event.getProcedureLog());
		}
	}

	public Set<String> getManagedProcedureIDs() {
		return new HashSet<String>(managedProcedures.keySet());
	}

	public Procedure getManagedProcedure(String procedureID) {
		return managedProcedures.get(procedureID);
	}

	public File getWorkDirectory(String procedureID) {
		Procedure procedure = managedProcedures.get(procedureID);
		return procedure == null ? null : procedure.getWorkDir();
	}

	public int getManagedProceduresCount() {
		return managedProcedures.size();
	}

	/** Forgets all procedures, queued ones included; running ones go on unmanaged. */
	public void clear() {
		queue.clear();
		managedProcedures.clear();
	}

	/** Whether a free worker can take a procedure asking for that many processes. */
	public boolean isReadyForProcedure(int processes) {
		int busy;
		synchronized (runningEngines) {
			busy = runningEngines.size();
		}
		return busy + queue.size() + Math.min(Math.max(processes, 1), threadsCount) <= threadsCount;
	}

	/** Stops taking procedures; the workers end once their current procedures are done. */
	public void shutdown() {
		shutdown = true;
		for (Thread worker : workers) {
			worker.interrupt();
		}
	}

	/** Shut down, and when fully is true, with every worker ended too. */
	public boolean isShutdown(boolean fully) {
		if (!shutdown || !fully) {
			return shutdown;
		}
		return endedWorkers.get() == threadsCount;
	}

	/** Kills the engines running procedures here. */
	public void killExecutables() {
		List<String> running;
		synchronized (runningEngines) {
			running = new ArrayList<String>(runningEngines.keySet());
		}
		for (String procedureID : running) {
			terminateProcedure(procedureID, TerminateMethod.KILL_AND_DISCARD_FILES);
		}
	}

	/** Called once the manager is shut down and its last worker has ended. */
	protected void fullShutdownAccomplished() {
	}

	private void work() {
		while (!shutdown) {
			Procedure procedure;
			try {
				procedure = queue.take();
			} catch (InterruptedException e) {
				continue;
			}
			run(procedure);
		}
		if (endedWorkers.incrementAndGet() == threadsCount) {
			fullShutdownAccomplished();
		}
	}

	private void run(Procedure procedure) {
		String id = procedure.getID();
		procedureStarted(event(procedure, ProcedureEventType.STARTED));
		Map<File, TransferrableFiles> outputFiles = new HashMap<File, TransferrableFiles>();
		int exitValue = 0;
		try {
			for (int i = 0; i < procedure.getStepCount() && exitValue == 0 && !terminating(id); i++) {
				exitValue = runStep(procedure, procedure.getStep(i), outputFiles);
			}
		} catch (Exception e) {
			m_log.error("Procedure " + id + " failed", e);
			ProcedureEvent failure = event(procedure, ProcedureEventType.APPLICATION_ERROR);
			failure.put("Exception", e);
			failure.put("Output files", outputFiles);
			finish(id);
			procedureFailed(failure);
			return;
		}
		TerminateMethod terminated = finish(id);
		if (terminated == TerminateMethod.KILL_AND_DISCARD_FILES) {
			procedureCancelled(event(procedure, ProcedureEventType.CANCELLED));
			return;
		}
		if (terminated == TerminateMethod.STOP_AND_RETURN_FILES) {
			procedure.setState(ProcedureState.STOPPED);
		}
		ProcedureEvent end = event(procedure, exitValue == 0 || terminated != null ? ProcedureEventType.FINISHED : ProcedureEventType.CE_FAILED);
		end.put("Output files", outputFiles);
		end.put("Compute Engine exit value", exitValue);
		if (end.getType() == ProcedureEventType.FINISHED) {
			procedureFinished(end);
		} else {
			end.put("Exception", new IOException("The engine ended with exit value " + exitValue));
			procedureFailed(end);
		}
	}

	private int runStep(Procedure procedure, ProcedureStep step, Map<File, TransferrableFiles> outputFiles) throws Exception {
		IComputeEngine engine = pluginManager.getEngine(step.getEngineName());
		if (engine == null) {
			throw new IOException("No compute engine " + step.getEngineName());
		}
		step.setEngine(engine);
		synchronized (runningEngines) {
			runningEngines.put(procedure.getID(), engine);
		}
		engine.setWorkDirectory(procedure.getWorkDir());
		if (step.getFile(TransferrableFiles.SETTINGS) != null) {
			engine.setSettings(step.getFile(TransferrableFiles.SETTINGS));
		}
		IComputeEngine.Reporter reporter = (MessageChannel channel, String message) -> {
			ProcedureEvent progress = event(procedure, ProcedureEventType.CE_PROGRESS);
			progress.put("StatusLog", channel.getChannelPrefix() + message);
			procedureProgressed(progress);
		};
		try {
			return engine.execute(step, procedure.getInputNames(), reporter, outputFiles);
		} finally {
			step.setEngine(null);
		}
	}

	private boolean terminating(String procedureID) {
		synchronized (runningEngines) {
			return terminateRequests.containsKey(procedureID);
		}
	}

	/** Forgets the running engine; returns how the procedure was asked to end, if it was. */
	private TerminateMethod finish(String procedureID) {
		synchronized (runningEngines) {
			runningEngines.remove(procedureID);
			return terminateRequests.remove(procedureID);
		}
	}

	private static ProcedureEvent event(Procedure procedure, ProcedureEventType type) {
		ProcedureEvent event = new ProcedureEvent(procedure.getID(), null, type);
		event.setProcedureLog(procedure.getLog());
		return event;
	}
}
