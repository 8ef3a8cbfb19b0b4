package com.welvitix.procedure;

import com.commonplatform.iplugin.IComputeEngine;
import com.commonplatform.plugin.CalculatedProperties;
import com.commonplatform.plugin.EngineInfo;
import com.commonplatform.plugin.ProcedureState;
import com.commonplatform.plugin.Procedures;
import com.welvitix.ProgressDialog;
import com.welvitix.WELVITIXPreferences;
import com.welvitix.Util;
import com.welvitix.dialog.MessageDialog;
import com.welvitix.ui.ResourceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.DocumentException;

/**
 * Class for processing large numbers of procedures (usually a result of
 * importing multiple sample files as experiments) or all RemoteExperiments
 * from a single remote server. Procedures are submitted as limited queue. New
 * procedures are submitted when the current one occupy all processes assigned
 * to the corresponding server manager.
 */

public class MassiveProcedureProcessor extends SwingWorker<Integer, Integer> implements CACheProcedureListener {
	private final static Logger log = LogManager.getLogger(MassiveProcedureProcessor.class);
	private final static String SERIALIZED_LIST_FILENAME = "batch.ser";
	private final static int SUSPEND_MONITORING_TIME = 10;
	private UseCase useCase;

	/**
	 * Input list of samples to be processed (used in local and remote import
	 * pipeline)
	 */
	private List<File> sampleList;

	/**
	 * Input list of experiments to be processed (used in local and remote
	 * RemoteExperiment pipeline)
	 */
	private List<CACheProcedure> experimentList;

	/**
	 * Count of finished procedures (used in local import mode)
	 */
	private int processedSamplesCount;

	/** Count of submitted procedures (used in any other mode) */
	private int submittedSamplesCount;

	/** Parameters used when this is used for import processing only */
	private ProcedureParams params;

	private JFrame parent;
	private Map<String, EngineInfo> availableEngines;
	private int processCount;
	private LinkedList<CACheProcedure> processedProcedures;

	/** Dialog showing progression and Cancel button */
	private ProgressDialog progressMonitor;

	/** Flag telling that termination is requested */
	private volatile boolean stopRequested;

	/** When this flag is true, processes should be killed on stop request */
	private volatile boolean killRequested;

	/** Exception that possibly occurred in background processing */
	private Exception workException;

	/**
	 * Class instance constructed only when experiment (sample or RemoteExperiment)
	 * list available (possibly empty)
	 */
	private static MassiveProcedureProcessor instance;

	/**
	 * Class enumerating use cases for massive processing.
	 */
	public enum UseCase {
		/**
		 * INPUT_FILES cases start from sample files, and BATCHED_EXPERIMENTS cases from existing
		 * procedures. The REMOTELY variants only submit and do not monitor.
		 */
		LOCALLY_INPUT_FILES, REMOTELY_INPUT_FILES, LOCALLY_BATCHED_EXPERIMENTS, REMOTELY_BATCHED_EXPERIMENTS;

		public boolean isBatchedExperiments() {
			return (this == LOCALLY_BATCHED_EXPERIMENTS) || (this == REMOTELY_BATCHED_EXPERIMENTS);
		}

		public boolean isRemotely() {
			return (this == REMOTELY_INPUT_FILES) || (this == REMOTELY_BATCHED_EXPERIMENTS);
		}

	}

	/**
	 * Return the current instance or null. In the latter case try to reconstruct
	 * instance from serialized data. This is when the program was restarted while
	 * procesing experiment (deserialization is possible only for remote pipeline).
	 * 
	 * @param parent
	 *            - parent for dialog messages in deserialization
	 */
	public static MassiveProcedureProcessor getCurrentInstance(JFrame parent) {
		// The batch file is read only while no instance exists. Once restored, the instance is
		// kept.
		if (instance == null)
			instance = deserializeBatch(parent);
		return instance;
	}

	/**
	 * If there no instance yet or the current one is already done, create new one.
	 * If current one is running, return null (it means requested processing is not
	 * allowed in this state)
	 * 
	 * @param sampleList
	 * @param params
	 * @param parent
	 * @param availableEngines
	 * @param processCount
	 */
	public static MassiveProcedureProcessor getInstance(List<File> sampleList, ProcedureParams params, JFrame parent,
			Map<String, EngineInfo> availableEngines, int processCount) {
		// Only a running instance blocks a new batch and gives null; one never started, such as a
		// batch restored after a restart, is replaced.
		if ((instance == null) || (instance.getState() != SwingWorker.StateValue.STARTED))
			instance = new MassiveProcedureProcessor(sampleList, params, parent, availableEngines, processCount);
		else
			return null;
		return instance;
	}

	public UseCase getUseCase() {
		return useCase;
	}

	/**
	 * Construct massive processor in import mode
	 * 
	 * @param sampleList
	 *            - list of input samples
	 * @param params
	 *            - parameters for submitted procedure
	 * @param parent
	 *            - main frame
	 */
	private MassiveProcedureProcessor(List<File> sampleList, ProcedureParams params, JFrame parent,
			Map<String, EngineInfo> availableEngines, int processCount) {
		this.sampleList = sampleList;
		this.params = params;
		this.parent = parent;
		this.availableEngines = availableEngines;
		this.processCount = processCount;
		processedProcedures = new LinkedList<CACheProcedure>();
		boolean remote = !Util.isLocalAddress(params.getServer());
		useCase = remote ? UseCase.REMOTELY_INPUT_FILES : UseCase.LOCALLY_INPUT_FILES;
		String progressMessage = ResourceManager.getResource(
				remote ? "PROCESSOR_SUBMITTING_EXP" : "PROCESSOR_RUNNING_EXP");
		progressMonitor = new ProgressDialog(parent, ResourceManager.getResource("PROCESSOR_PROGRESS_TITLE"),
				progressMessage, ResourceManager.getResource("PROCESSOR_PROGRESS_CANCEL"));
		progressMonitor.setVisible(true);
		// Remote import builds the procedures up front so that isStopAvailable, stopCalculations
		// and serializeBatch have experiments to work on. Building stops at a sample whose
		// procedure could not be built, as submission does.
		if (useCase == UseCase.REMOTELY_INPUT_FILES) {
			experimentList = new ArrayList<CACheProcedure>();
			for (int index = 0; index < sampleList.size(); index++) {
				CACheProcedure proc = getExperimentForSample(index);
				if (proc == null)
					break;
				experimentList.add(proc);
			}
		}
	}

	/**
	 * Construct massive processor in experiment mode
	 * 
	 * @param experimentList
	 *            - list of input experiments
	 * @param parent
	 *            - main frame
	 */
	public static MassiveProcedureProcessor getInstance(List<CACheProcedure> experimentList, JFrame parent,
			Map<String, EngineInfo> availableEngines) {
		if ((instance == null) || (instance.getState() != SwingWorker.StateValue.STARTED))
			instance = new MassiveProcedureProcessor(experimentList, parent, availableEngines);
		else
			return null;
		return instance;
	}

	private MassiveProcedureProcessor(List<CACheProcedure> experimentList, JFrame parent,
			Map<String, EngineInfo> availableEngines) {
		this.experimentList = experimentList;
		this.parent = parent;
		this.availableEngines = availableEngines;
		processedProcedures = new LinkedList<CACheProcedure>();
		// The list must hold at least one experiment. The use case comes from the first
		// experiment's server alone, so the whole batch is treated as local or remote by that one
		// entry.
		boolean remote = !Util.isLocalAddress(experimentList.get(0).getServer());
		useCase = remote ? UseCase.REMOTELY_BATCHED_EXPERIMENTS : UseCase.LOCALLY_BATCHED_EXPERIMENTS;
		String progressMessage = ResourceManager.getResource(
				remote ? "PROCESSOR_SUBMITTING_EXP" : "PROCESSOR_RUNNING_EXP");
		progressMonitor = new ProgressDialog(parent, ResourceManager.getResource("PROCESSOR_PROGRESS_TITLE"),
				progressMessage, ResourceManager.getResource("PROCESSOR_PROGRESS_CANCEL"));
		progressMonitor.setVisible(true);
	}

	/**
	 * Used only when restoring a batch. There is no progress dialog here, and availableEngines,
	 * params and sampleList stay null.
	 */
	private MassiveProcedureProcessor(List<CACheProcedure> experimentList, JFrame parent, UseCase useCase) {
		this.experimentList = experimentList;
		this.parent = parent;
		processedProcedures = new LinkedList<CACheProcedure>();
		this.useCase = useCase;
	}

	/**
	 * Implementation of methods in CacheProcedureListener interface. We listen only
	 * for when the procedure is finished, failed or canceled, to count processed
	 * samples and clean up their work directories.
	 */
	@Override
	public void handleOutput(String output) {
	}

	@Override
	public void updatedCoordinates(Map<Integer, double[]> coordinates) {
	}

	@Override
	public void propertiesCalculated(CalculatedProperties calcProperties) {
	}

	@Override
	public void outputFileDownloading(long current, long total, String fileName, int attempt, long fileCurrent,
			long fileTotal) {
	}

	@Override
	public void procedureCancelled(CACheProcedure e) {
		// Callbacks may arrive on another thread while the worker iterates over the list, so
		// removal holds the same lock.
		synchronized (processedProcedures) {
			processedProcedures.remove(e);
		}
		// In debug mode work directories are kept for inspection.
		if (!WELVITIXPreferences.isDebugModeEnabled())
			Procedures.deleteDirectory(e.getWorkDir());
		++processedSamplesCount;
	}

	@Override
	public void procedureDetached(CACheProcedure e) {
	}

	@Override
	public void procedureFailed(CACheProcedure e, String reason) {
		synchronized (processedProcedures) {
			processedProcedures.remove(e);
		}
		if (!WELVITIXPreferences.isDebugModeEnabled())
			Procedures.deleteDirectory(e.getWorkDir());
		++processedSamplesCount;
	}

	@Override
	public void procedureFinished(CACheProcedure e) {
		synchronized (processedProcedures) {
			processedProcedures.remove(e);
		}
		if (!WELVITIXPreferences.isDebugModeEnabled())
			Procedures.deleteDirectory(e.getWorkDir());
		++processedSamplesCount;
	}

	@Override
	public void procedureStarted(CACheProcedure e) {
	}

	@Override
	public void procedureSubmitted(CACheProcedure e) {
	}

	@Override
	public void statusChanged(CACheProcedure e) {
	}

	@Override
	public void updateChemicalSample(CACheProcedure e, String path, boolean partialResult,
			boolean partialResultFailed) {
	}

	/** Returns number of samples/experiments to process in this run */
	private int getExperimentsCount() {
		if ((useCase == UseCase.LOCALLY_INPUT_FILES) || (useCase == UseCase.REMOTELY_INPUT_FILES))
			return sampleList.size();
		if (useCase.isBatchedExperiments())
			return experimentList.size();
		return 0;
	}

	/** Gets experiment for sample of given index */
	private CACheProcedure getExperimentForSample(int index) {
		CACheProcedure proc = null;
		File sample = sampleList.get(index);
		// Each sample gets its own copy of the parameters, so setting its input path leaves the
		// shared params unchanged.
		ProcedureParams sampleParams = params.copy();
		// Point the parameters at this sample's file
		sampleParams.setInputPaths(new String[] { sample.getAbsolutePath() });
		try {
			proc = new CACheProcedure(sampleParams, IComputeEngine.TransferrableFiles.CSF);
			// Silently download output files
			proc.setSpecialRequest(CACheProcedure.SpecialRequest.SILENT_CALCULATIONS, true);
			// Keep procedure in progress monitor
			proc.setSpecialRequest(CACheProcedure.SpecialRequest.DELIST_ON_FINISH, false);
			for (int k = 0; k < proc.getStepCount(); k++) {
				EngineInfo info = availableEngines.get(proc.getStep(k).getEngineName());
				if (info != null)
					proc.getStep(k).setNumberOfRequestedProcesses(Math.min(processCount, info.getMaxProcesses()));
				else
					proc.getStep(k).setNumberOfRequestedProcesses(1);
			}
		} catch (DocumentException de) {
			log.error("Build procedure error", de);
			JOptionPane.showMessageDialog(parent,
					ResourceManager.getResource("PROCESSOR_BUILD_PROC_ERR", de.getLocalizedMessage()),
					ResourceManager.getResource("PROC_TITLE"), JOptionPane.ERROR_MESSAGE);
		} catch (IOException ioe) {
			log.error("Build procedure error", ioe);
			JOptionPane.showMessageDialog(parent,
					ResourceManager.getResource("PROCESSOR_BUILD_PROC_ERR", ioe.getLocalizedMessage()),
					ResourceManager.getResource("PROC_TITLE"), JOptionPane.ERROR_MESSAGE);
		}
		return proc;
	}

	/** Gets experiment of given index (calls getExperimentForSample() if needed) */
	private CACheProcedure getExperiment(int index) {
		CACheProcedure proc = null;
		if (useCase == UseCase.LOCALLY_INPUT_FILES) {
			// Procedure need to be constructed
			proc = getExperimentForSample(index);
		} else if (useCase.isBatchedExperiments() || (useCase == UseCase.REMOTELY_INPUT_FILES)) {
			// Procedure already in experiment list; none past the last one built
			proc = index < experimentList.size() ? experimentList.get(index) : null;
		}
		return proc;
	}

	@Override
	protected Integer doInBackground() throws Exception {
		CACheProcedureManager procManager = null;
		try {
			submitLoop: for (int i = 0; i < getExperimentsCount(); i++) {
				CACheProcedure proc = getExperiment(i);
				// A null procedure, from a failed build, ends submission for that sample and every
				// sample after it.
				if (proc == null)
					break;
				if (isStopRequested()) {
					log.info("Processing stopped, processed experiments count: " + processedProcedures.size());
					break;
				}
				// The manager is looked up once, from the first procedure's server, and reused for
				// the rest of the batch.
				if (procManager == null)
					procManager = ProcedureDispatcher.getInstance().getProcedureManager(proc.getServer());
				if (procManager == null) {
					workException = new RuntimeException(
							ResourceManager.getResource("PROCESSOR_FAILED_CONNECT", proc.getServer()));
					break;
				}
				// A procedure needs as many processes as its most demanding step, and never fewer
				// than 1. For example, steps requesting 2 and 4 give 4.
				int resources = 1;
				for (int j = 0; j < proc.getStepCount(); j++)
					resources = Math.max(resources, proc.getStep(j).getNumberOfRequestedProcesses());
				// Polls every 500 ms until the manager can take the procedure. The progress is
				// refreshed meanwhile so the dialog stays current.
				while (!isManagerReadyForProcedure(procManager, resources)) {
					if (isStopRequested()) {
						log.info("Processing stopped, processed experiments count: " + processedProcedures.size());
						break submitLoop;
					}
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
					}
					updateProgress();
				}
				// Must add listener before submit to catch possible failure
				proc.addProcedureListener(this);
				// The remote submit also takes SUSPEND_MONITORING_TIME, the same value shown to
				// the user in done().
				if (useCase.isRemotely()) {
					((RemoteProcedureManager) procManager).submit(proc, SUSPEND_MONITORING_TIME);
				} else
					procManager.submit(proc);
				synchronized (processedProcedures) {
					processedProcedures.add(proc);
				}
				++submittedSamplesCount;
				updateProgress();
			}
			// A remote batch is written to disk so it can be picked up again after a restart. A
			// local run deletes any batch file left by an earlier remote run.
			if (useCase.isRemotely())
				serializeBatch();
			else
				removeSerializedBatch();
			String msg = isStopRequested() ? "Canceled processing, " : "All samples submitted, ";
			msg += processedProcedures.size() + " experiments being calculated";
			log.info(msg);
			// For remote use cases this loop never runs, so the worker finishes right after
			// submission.
			while (isAnythingToMonitor(procManager)) {
				// Each pass reissues termination to every procedure still listed. This repeats
				// until the listener callbacks remove them or they are done or stop-requested.
				if (isKillRequested()) {
					log.info("Killing remaining " + processedProcedures.size() + " experiments");
					// Need to explicitly kill experiments still in processedProcedures
					synchronized (processedProcedures) {
						for (CACheProcedure proc : processedProcedures)
							ProcedureDispatcher.getInstance().terminateProcedure(proc,
									IComputeEngine.TerminateMethod.KILL_AND_DISCARD_FILES);
					}
				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
				updateProgress();
			}
		} catch (Exception exc) {
			workException = exc;
			log.error("Error in processing", exc);
		}
		// Forces the bar to 100 even after a stop or an error.
		publish(100);
		return null;
	}

	/** Updates this worker progress for current state */
	private void updateProgress() {
		// Local import counts finished procedures, reported through the listener callbacks. Every
		// other mode counts submissions.
		int processedCount = (useCase == UseCase.LOCALLY_INPUT_FILES) ? processedSamplesCount : submittedSamplesCount;
		// For example, 3 of 8 gives 37.5, which rounds to 38.
		int progress = (int) Math.round((double) processedCount / getExperimentsCount() * 100.0);
		publish(progress);
	}

	@Override
	protected void process(List<Integer> chunks) {
		for (int progress : chunks) {
			if (progressMonitor != null)
				progressMonitor.setProgressValue(progress);
			setProgress(progress);
		}
	}

	@Override
	protected void done() {
		// An error takes precedence over the background-jobs notice.
		if (workException != null) {
			JOptionPane.showMessageDialog(parent,
					ResourceManager.getResource("PROCESSOR_ERROR", workException.getLocalizedMessage()),
					ResourceManager.getResource("PROC_TITLE"), JOptionPane.ERROR_MESSAGE);
		} else if (useCase.isRemotely()) {
			// Tell user about jobs still running in the background
			MessageDialog.showMessage(parent, ResourceManager.getResource("PROC_TITLE"),
					ResourceManager.getResource("PROCESSOR_BATCH_SUBMITTED", String.valueOf(SUSPEND_MONITORING_TIME)),
					"DO_NOT_SHOW_BATCH_SUBMITTED", JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/** Tells that user still can cancel, may be used for Stop button draw */
	public boolean isStopAvailable() {
		// In remote mode the worker ends after submission, so stopping stays possible while any
		// experiment can still be terminated.
		if (useCase.isRemotely()) {
			for (CACheProcedure remoteProc : experimentList)
				if (remoteProc.getState().isTerminable(true))
					return true;
			return false;
		}
		return getState() == SwingWorker.StateValue.STARTED;
	}

	/**
	 * Allows "Stop" button to work
	 * 
	 * @param kill
	 *            - whether running processes should be killed
	 */
	public void stopCalculations(boolean kill) {
		log.info("Stop requested, kill = " + kill);
		// In remote mode the stop and kill flags are not set. A submission loop still running
		// stops only through the dialog's cancel.
		if (useCase.isRemotely()) {
			RemoteExperimentKiller remoteKiller = new RemoteExperimentKiller(experimentList, parent, kill);
			remoteKiller.execute();
		} else {
			killRequested = kill;
			stopRequested = true;
		}
	}

	/** Returns true if procedure submissions are to be stopped */
	private boolean isStopRequested() {
		// Cancelling the progress dialog counts both as a stop and, below, as a kill request.
		return stopRequested || (progressMonitor != null) && progressMonitor.isCancelled();
	}

	/** Returns true if processes need to be killed */
	private boolean isKillRequested() {
		return killRequested || (progressMonitor != null) && progressMonitor.isCancelled();
	}

	/**
	 * Checks if there are any procedures being processed, except the case of the
	 * matter are remote experiments, where this thread only submits processes
	 * showing the progress without trying to monitor them
	 */
	private boolean isAnythingToMonitor(CACheProcedureManager procManager) {
		if (useCase.isRemotely())
			return false;
		boolean anythingToMonitor = false;
		synchronized (processedProcedures) {
			for (CACheProcedure proc : processedProcedures)
				anythingToMonitor |= !proc.getState().isDone() && (proc.getState() != ProcedureState.STOP_REQUESTED);
		}
		return anythingToMonitor;
	}

	private int countTasksBeingCalculated() {
		int count = 0;
		// Copy into temporary set to avoid concurrent modifications
		Set<CACheProcedure> temp = new HashSet<CACheProcedure>();
		synchronized (processedProcedures) {
			temp.addAll(processedProcedures);
		}
		for (CACheProcedure proc : temp) {
			if (proc.getState().isBeingProcessed())
				++count;
		}
		return count;
	}

	/**
	 * Returns true if the manager is capable for taking the given number of resources
	 */
	private boolean isManagerReadyForProcedure(CACheProcedureManager procManager, int resources) {
		// A local manager judges its own free processes. Other managers are throttled by this
		// class's counts.
		if (procManager instanceof LocalProcedureManager) {
			return procManager.isReadyForProcedure(resources);
		} else if (useCase == UseCase.LOCALLY_INPUT_FILES) {
			// Wait with the next task until at most one submitted task is still pending
			int startedTasks = countTasksBeingCalculated();
			// Allows the next submission once at most one submitted procedure has not yet started.
			// For example, 5 submitted with 4 being processed leaves 1 pending, so the manager
			// counts as ready.
			return processedProcedures.size() - startedTasks <= 1;
		} else {
			assert useCase.isRemotely() : "Unexpected use case: " + useCase;
			return true;
		}
	}

	/**
	 * Serializes currently submitted batch of processes
	 */
	private void serializeBatch() {
		try {
			ObjectOutputStream oos = null;
			try {
				File serializedBatchFile = new File(Util.EXP_ENV_PATH, SERIALIZED_LIST_FILENAME);
				oos = new ObjectOutputStream(new FileOutputStream(serializedBatchFile));
				// The file holds the use case, the count, then one ID per experiment in list
				// order. deserializeBatch reads them back in the same order.
				oos.writeObject(useCase);
				oos.writeInt(experimentList.size());
				for (CACheProcedure exp : experimentList)
					oos.writeUTF(exp.getID());
			} finally {
				if (oos != null)
					oos.close();
			}
		} catch (IOException ioe) {
			log.error("Could not serialize batch", ioe);
		}
	}

	/**
	 * Removes experiment file from work area
	 */
	private void removeSerializedBatch() {
		File serializedBatchFile = new File(Util.EXP_ENV_PATH, SERIALIZED_LIST_FILENAME);
		serializedBatchFile.delete();
	}

	/**
	 * Loads batch of experiments serialized before (this happens when user started
	 * batch processing and then had to close and reopen the program)
	 * 
	 * @param parent
	 *            - parent for error messages
	 * @return - new mpp instance or null (not loaded anything)
	 */
	private static MassiveProcedureProcessor deserializeBatch(JFrame parent) {
		MassiveProcedureProcessor processor = null;
		try {
			ObjectInputStream ois = null;
			try {
				File serializedProceduresFile = new File(Util.EXP_ENV_PATH, SERIALIZED_LIST_FILENAME);
				ois = new ObjectInputStream(new FileInputStream(serializedProceduresFile));
				UseCase useCase = (UseCase) ois.readObject();
				int count = ois.readInt();
				ArrayList<CACheProcedure> experimentList = new ArrayList<CACheProcedure>();
				for (int i = 0; i < count; i++) {
					String expID = ois.readUTF();
					// IDs with no managed procedure are dropped. If none match, no instance is
					// created.
					ManagedProcedure exp = ManagedProcedures.getInstance().getManagedProcedure(expID);
					if (exp != null)
						experimentList.add(exp.getProcedure());
				}
				if (experimentList.size() > 0)
					processor = new MassiveProcedureProcessor(experimentList, parent, useCase);
				log.info(String.format("%d IDs in %s, %d experiments matched", count, SERIALIZED_LIST_FILENAME,
						experimentList.size()));
			} finally {
				if (ois != null)
					ois.close();
			}
		} catch (FileNotFoundException e) {
		} catch (ClassNotFoundException cnfe) {
			log.error("Could not deserialize batch", cnfe);
		} catch (IOException ioe) {
			log.error("Could not deserialize batch", ioe);
		}
		return processor;
	}
}
