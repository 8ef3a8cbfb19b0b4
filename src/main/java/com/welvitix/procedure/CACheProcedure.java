/*
 * Represents one compute-engine calculation on the client. The constructors stage the procedure
 * definition and input files into a work directory and call the inherited setup; after that, state
 * changes and engine events drive the rest. propagateToGUI hands engine events to one static
 * ProcedureSwingConnector shared by all instances. Its background thread records output files and
 * runs postProcess, and its process method, on the EDT, updates status, notifies the transient
 * listeners and calls transferResults. transferResults sorts each output file by type and
 * procedure into .io, .map, .iso or .ana folders derived from the input path, and records what the
 * project should add or open. Instances are serialized, so readObject rebuilds the transient and
 * newer state.
 */
package com.welvitix.procedure;

import com.commonplatform.iplugin.IComputeEngine;
import com.commonplatform.iplugin.IComputeEngine.MessageChannel;
import com.commonplatform.iplugin.IComputeEngine.TransferrableFiles;
import com.commonplatform.plugin.CalculatedProperties;
import com.commonplatform.plugin.Procedure;
import com.commonplatform.plugin.ProcedureData;
import com.commonplatform.plugin.ProcedureEvent;
import com.commonplatform.plugin.ProcedureEventType;
import com.commonplatform.plugin.ProcedureState;
import com.commonplatform.plugin.ProcedureStep;
import com.commonplatform.plugin.Procedures;
import com.commonplatform.plugin.StateDate;
import com.welvitix.CACheApplication;
import com.welvitix.CACheFileType;
import com.welvitix.DocumentType;
import com.welvitix.Edition;
import com.welvitix.KnownProcedures;
import com.welvitix.NewProjectItem;
import com.welvitix.NewProjectItems;
import com.welvitix.ResourceManager;
import com.welvitix.WELVITIXPreferences;
import com.welvitix.Util;
import com.welvitix.chemicalsample.ChemicalSample;
import com.welvitix.install.KnownEngines;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.DocumentException;
import org.jdesktop.swingworker.SwingWorker;

/**
 * CACheProcedure is a Bean like class that is persistent and uses Java serialization for persistence.
 * Do not add holding or caching of temporal objects as reference because CACheProcedure gets serialized and preserved on disk for later retrieval.
 * <p>
 */
public class CACheProcedure extends Procedure {

	/**
	 * Tells postProcess where it is being called from. The connector's worker thread passes
	 * SWING_CONNECTOR_WORKING_THREAD, so an override must not touch Swing components at that
	 * stage.
	 */
	public enum PostProcessStage {
		/**
		 * Called by ProcedureSwingConnector() from Swing Worker thread to perform post processing including time and mem intensive operations
		 */
		SWING_CONNECTOR_WORKING_THREAD,
		/**
		 * post processing on the EDT
		 */
		EARLY_EDT_CS_UPDATED
	}

	/**
	 * Selects which result files transferResults moves, and whether the input chemical sample is
	 * overwritten and reloaded. The helper methods below encode these rules, so callers test
	 * behaviour rather than compare constants.
	 */
	public enum ResultFilesTransfer {
		/**
		 * overwrites input file and reloads it
		 */
		TRANSFER_ALL_OVERWRITE_CSF_RELOAD,
		/**
		 * partial results are skipped, final CSF is stored into default results container (IO folder)
		 */
		IGNORE_PARTIAL_FINAL_CSF_TO_IO,
		/**
		 * only non-CSF results are transferred
		 */
		TRANSFER_NON_CSF,
		/**
		 * no results
		 */
		TRANSFER_NOTHING;

		/**
		 * True when CSF outputs are dropped. TRANSFER_NOTHING and TRANSFER_NON_CSF always skip
		 * them, IGNORE_PARTIAL_FINAL_CSF_TO_IO skips them only for partial results, and
		 * TRANSFER_ALL_OVERWRITE_CSF_RELOAD never does. For example,
		 * IGNORE_PARTIAL_FINAL_CSF_TO_IO with partial=false returns false, so the final CSF goes
		 * to the .io folder.
		 */
		public boolean isSkipCSF(boolean partial) {
			return this == TRANSFER_NOTHING || this == TRANSFER_NON_CSF || (this == IGNORE_PARTIAL_FINAL_CSF_TO_IO && partial);
		}

		/**
		 * True when non-CSF outputs are dropped. Unlike isSkipCSF, TRANSFER_NON_CSF keeps them, so
		 * only TRANSFER_NOTHING, and partial results under IGNORE_PARTIAL_FINAL_CSF_TO_IO, skip.
		 * FOLDER outputs are moved without consulting this.
		 */
		public boolean isSkipNonCSF(boolean partial) {
			return this == TRANSFER_NOTHING || (this == IGNORE_PARTIAL_FINAL_CSF_TO_IO && partial);
		}

		/**
		 * transferResults checks this on the instance's resultTransfer field, not on its
		 * transferType argument. It decides between reloading the input sample and adding the
		 * moved CSF as a new project item.
		 */
		public boolean isReload() {
			return this == TRANSFER_ALL_OVERWRITE_CSF_RELOAD;
		}
	}

	/**
	 * Flags held in the specialRequests set. Some of them replace deprecated boolean fields, which
	 * readObject converts when older persisted instances are loaded.
	 */
	public enum SpecialRequest {
		/**
		 * delete from list in UI after finish
		 */
		DELIST_ON_FINISH,
		/**
		 * Also added by readObject when the deprecated silentCalculations field was true.
		 */
		SILENT_CALCULATIONS,
		/**
		 * Also added by readObject when the deprecated requestVisibleExplorer field was true.
		 */
		REQUEST_VISIBLE_EXPLORER,
		/**
		 * keep workdir even in case of successful termination
		 */
		KEEP_WORKDIR,

		/**
		 * NO copy for Undo
		 */
		NO_COPY_FOR_UNDO,
	}

	/**
	 * Records the input file and the name of a backup copy made in the work directory by
	 * setupCopyForUndo. As a non-static inner class, each instance holds a reference to its
	 * enclosing CACheProcedure, which Java serialization writes along with it.
	 */
	public class CopyForUndo implements Serializable, Cloneable {

		private static final long serialVersionUID = 1558221699401918934L;
		/**
		 * same as CACheProcedure.m_inputPaths[0]
		 */
		public File originalFile;
		/**
		 * Transient, so a sample set through setCopyForUndo is lost when the procedure is written
		 * to disk and read back; only fileName survives.
		 */
		public transient ChemicalSample cs;
		/**
		 * Holds a bare file name within the work directory. It stays null when the input file did
		 * not exist at setup time.
		 */
		public String fileName;

		public CopyForUndo(File originalFile) {
			this.originalFile = originalFile;
		}

		public Object clone() throws CloneNotSupportedException {
			return super.clone();
		}
	}

	private static final long serialVersionUID = -1024993133416744788L;

	private static Logger m_log = LogManager.getLogger(CACheProcedure.class);

	/**
	 * Appended to the input name through Util.appendSufix to form the undo copy's name in the work
	 * directory.
	 */
	private static final String COPY_FOR_UNDO_SUFFIX = "_copyForUndo";

	/**
	 * A single connector serves every procedure. propagateToGUI replaces it, under the
	 * ProcedureSwingConnector class lock, once it is done. Static fields are not serialized in any
	 * case.
	 */
	private static transient ProcedureSwingConnector swingConnector;

	//TODO: make inputType a part of procedureParams ?
	private IComputeEngine.TransferrableFiles inputType = IComputeEngine.TransferrableFiles.CSF;

	/**
	 * Last computed running time. It is kept so that getApproximateWallTime still returns the
	 * final value after the procedure stops running, and it starts at 0s.
	 */
	private String m_approxWallTime = "0s";

	// If the procedure was started by selecting more than one input file, the m_inputPaths will have more than one element
	private String[] m_inputPaths;

	/**
	 * Holds the input paths, selected procedure, server and user name. equals, hashCode and
	 * toString read the server and user from here.
	 */
	protected ProcedureParams m_procedureParams;

	// not Serializable
	private transient ArrayList<CACheProcedureListener> m_listeners = new ArrayList<>();

	/**
	 * Set in process from an event's "Compute Engine exit value" entry; it stays -1 until an event
	 * carries one.
	 */
	private int completionCode = -1;

	/**
	 * Read only in readObject, which maps it to DELIST_ON_FINISH when an older serialized instance
	 * is loaded.
	 */
	@Deprecated
	private boolean m_removeOnFinish = false;

	/**
	 * Mapped to SILENT_CALCULATIONS by readObject.
	 */
	@Deprecated
	private boolean silentCalculations;

	@Deprecated
	private boolean requestVisibleExplorer;

	/**
	 * Holds the active SpecialRequest flags. readObject creates the set when a stream without this
	 * field leaves it null.
	 */
	private Set<SpecialRequest> specialRequests = EnumSet.noneOf(SpecialRequest.class);

	/**
	 * transferResults uses this field for the reload decision, and process passes it as the
	 * transferType argument too. So by default, CSF results overwrite the input and trigger a
	 * reload.
	 */
	private ResultFilesTransfer resultTransfer = ResultFilesTransfer.TRANSFER_ALL_OVERWRITE_CSF_RELOAD;

	/**
	 * Set to true on the EDT by process once a CANCELLED, STOPPED, FINISHED or FAILED outcome has
	 * been handled.
	 */
	private boolean calculationsOver;

	/**
	 * Written by the connector's worker thread from an event's "Output files" entry and read on
	 * the EDT by transfer. It is null until such an event arrives.
	 */
	private HashMap<File, TransferrableFiles> tmpOutputFiles;

	/**
	 * Replaced on every transferResults call, so after a partial result it holds only that batch's
	 * destinations. It is null before the first call.
	 */
	private HashMap<File, TransferrableFiles> finalOutputFiles;

	// Spreadsheet Referencing
	private Set<String> referencingSpreadsheetCells;

	/** chemical sample copy */
	private CopyForUndo copyForUndo;

	/**
	 * Builds a single-step procedure for engine and procedureID. A fresh tmp folder beside
	 * chemSamp becomes the work directory, and chemSamp's folder becomes the output directory.
	 * Both the IndexElement and the ProcedureStep use procedureID, and the server is fixed to
	 * localhost.
	 */
	public CACheProcedure(KnownEngines engine, String procedureID, File chemSamp, String[] inputPaths) throws IOException {
		m_procedureParams = new ProcedureParams(inputPaths, new IndexElement(procedureID), "localhost");
		m_inputPaths = inputPaths;
		m_autoOpenItems = new ArrayList<File>();
		m_newItems = new NewProjectItems();
		// The name comes from Util.createUniqueFile based on chemSamp; mkdirs then creates the
		// folder and any missing parents.
		File tmpFolder = Util.createUniqueFile(chemSamp, "tmp");
		tmpFolder.mkdirs();
		ProcedureStep[] steps = { new ProcedureStep(engine.getName(), procedureID) };
		ProcedureData data = new ProcedureData(steps, procedureID);
		// preSetup runs before setup so a subclass can prepare the work directory; this path
		// passes true as forceRecreateInput.
		this.preSetup(tmpFolder, data, true);
		File parentDir = chemSamp.getParentFile();
		// setup receives the raw inputPaths here. The other constructors pass bare file names or,
		// for external maps, absolute paths.
		setup(m_procedureParams.getUserName(), createProcedureID(), data, tmpFolder, parentDir, inputPaths, inputType);
		updateStatus();

	}

	public CACheProcedure(ProcedureParams procedureParams, TransferrableFiles inputType) throws IOException, DocumentException {
		this(procedureParams, inputType, false);
	}

	/**
	 * Used when a procedure is submitted from parameters. loadWorkdir stages the procedure files
	 * and inputs into a new tmp folder, then an undo copy of the first input is made unless the
	 * input is an external MD map.
	 */
	protected CACheProcedure(ProcedureParams procedureParams, TransferrableFiles inputType, boolean forceRecreateInput) throws IOException, DocumentException {

		m_procedureParams = procedureParams;
		m_inputPaths = m_procedureParams.getInputPaths();
		this.inputType = inputType;

		// Takes the text after the last separator of the first input path; for example,
		// /proj/mol.csf gives mol.csf.
		chemicalSampleName = StringUtils.substringAfterLast(m_inputPaths[0], Util.FILE_SEPARATOR);

		loadWorkdir(forceRecreateInput);
		updateStatus();
		if (inputType != TransferrableFiles.EXTERNAL_MD_MAP) {
			setupCopyForUndo();
		}
	}

	/**
	 * @param workDir
	 * @param inputsf
	 * @throws IOException
	 * @throws DocumentException
	 */
	public CACheProcedure(File workDir, File inputsf) throws IOException, DocumentException {
		this(workDir, inputsf, null);
	}

	/**
	 * @param workDir
	 * @param inputsf
	 * @param procedureParams
	 * @param specials        - can be empty
	 * @throws IOException
	 * @throws DocumentException
	 */
	public CACheProcedure(File workDir, File inputsf, ProcedureParams procedureParams, SpecialRequest... specials) throws IOException, DocumentException {
		// Reattaches to an existing work directory that already holds the procedure XML, with the
		// single input file as m_inputPaths. The specials are applied before the undo check below,
		// so NO_COPY_FOR_UNDO passed here suppresses the copy.
		m_autoOpenItems = new ArrayList<File>();
		m_newItems = new NewProjectItems();
		m_inputPaths = new String[] { inputsf.getAbsolutePath() };
		// Without parameters, a "Single Step" element and the calculation server from the
		// preferences are used.
		if (procedureParams == null) {
			IndexElement ie = new IndexElement("Single Step");
			m_procedureParams = new ProcedureParams(m_inputPaths, ie, WELVITIXPreferences.getCurrentCalculationServer());
		}
		else {
			m_procedureParams = procedureParams;
		}
		File mainInput = new File(m_inputPaths[0]);
		chemicalSampleName = mainInput.getName();
		// process specials
		for (SpecialRequest request : specials) {
			setSpecialRequest(request, true);
		}
		// The procedure XML is looked up inside workDir. Unlike loadWorkdir, this path fetches
		// nothing from the cache folder.
		File procedureFile = Procedures.findFile(workDir, "xml");
		ProcedureData data = Procedures.parseProcedure(procedureFile);
		this.preSetup(workDir, data, false);
		// Only the input's file name is passed, together with its parent folder as the output
		// directory.
		setup(ProcedureParams.buildUserName(), createProcedureID(), data, workDir, mainInput.getParentFile(), new String[] { chemicalSampleName }, inputType);
		if (inputType != TransferrableFiles.EXTERNAL_MD_MAP && !isSpecialRequest(SpecialRequest.NO_COPY_FOR_UNDO)) {
			setupCopyForUndo();
		}
	}

	public ProcedureParams getProcedureParams() {
		return m_procedureParams;
	}

	/**
	 * Fetches the selected procedure from the cache folder into a new tmp folder next to the first
	 * input, reads its steps and fetches each step's parameter files. It then copies the inputs
	 * there and calls preSetup, then setup. It reads inputType, so the constructor sets that field
	 * before calling this.
	 */
	private void loadWorkdir(boolean forceRecreateInput) throws IOException, DocumentException {

		m_autoOpenItems = new ArrayList<File>();
		m_newItems = new NewProjectItems();

		File cacheFolder = new File(WELVITIXPreferences.getCAChePath());

		IndexElement selectedProcedure = m_procedureParams.getSelectedProcedure();

		File mainInput = new File(m_procedureParams.getInputPaths()[0]);

		File tmpFolder = Util.createUniqueFile(mainInput, "tmp");

		Procedures.retrieveProcedure(selectedProcedure.getId(), selectedProcedure.getBasePath(), cacheFolder, tmpFolder);

		File procedureFile = Procedures.findFile(tmpFolder, "xml");
		ProcedureData data = Procedures.parseProcedure(procedureFile);

		Procedures.retrieveParametersFiles(data.getSteps(), cacheFolder, tmpFolder);

		File parentDir = mainInput.getParentFile();

		String[] inputFileNames = new String[m_procedureParams.getInputPaths().length];
		for (int i = 0; i < inputFileNames.length; i++) {
			File inputFile = new File(m_procedureParams.getInputPaths()[i]);
			// External MD maps are not copied and are referenced by absolute path. Any other input
			// is copied into the work directory and referenced by its bare name.
			if (inputType != TransferrableFiles.EXTERNAL_MD_MAP) {
				FileUtils.copyFileToDirectory(inputFile, tmpFolder);
			}
			if (inputType == TransferrableFiles.EXTERNAL_MD_MAP) {
				inputFileNames[i] = inputFile.getAbsolutePath();
			}
			else {
				inputFileNames[i] = inputFile.getName();
			}

		}
		this.preSetup(tmpFolder, data, forceRecreateInput);
		setup(m_procedureParams.getUserName(), createProcedureID(), data, tmpFolder, parentDir, inputFileNames, inputType);
	}

	/** build copy of original input file */
	private void setupCopyForUndo() throws IOException {
		// Copies the first input into the work directory under a name with COPY_FOR_UNDO_SUFFIX
		// and records that name. Both constructors that use it call it only after setup, which
		// provides getWorkDir(). A missing input still yields a CopyForUndo with originalFile set
		// and no fileName.
		File input = new File(m_inputPaths[0]);
		copyForUndo = new CopyForUndo(input);
		if (input.exists()) {
			File copy = new File(getWorkDir(), input.getName());
			copy = Util.appendSufix(copy, COPY_FOR_UNDO_SUFFIX);
			FileUtils.copyFile(input, copy);
			copyForUndo.fileName = copy.getName();
		}
	}

	/**
	 * Stores an in-memory sample on the undo record. Callers need a procedure whose constructor
	 * created that record; it is not created for EXTERNAL_MD_MAP input or under NO_COPY_FOR_UNDO.
	 */
	public void setCopyForUndo(ChemicalSample copy) {
		copyForUndo.cs = copy;
	}

	public CopyForUndo getCopyForUndo() {
		return copyForUndo;
	}

	/** optional set-up before setup() */
	protected void preSetup(File tmpFolder, ProcedureData data, boolean forceRecreateInput) throws IOException {
	}

	/** @param experimentFailed - if CE has failed but some local processing must still occur */
	public void postProcess(PostProcessStage stage, boolean experimentFailed) {

	}

	/**
	 * No-op here; subclasses may override it.
	 */
	public void addNewItemsToProject() throws IOException {

	}

	// hands a procedure event over to the GUI
	public void propagateToGUI(ProcedureEvent event, int maxWait, boolean useQuickPath) throws InterruptedException {
		// The connector is created lazily, and recreated once its doInBackground has returned, for
		// example after shutdownSwingConnector. The class lock keeps two threads from starting two
		// connectors.
		synchronized (ProcedureSwingConnector.class) {
			if (swingConnector == null || swingConnector.isDone()) {
				swingConnector = new ProcedureSwingConnector();
				swingConnector.execute();
			}
		}
		CACheProcedureAndEvent procAndEvent = new CACheProcedureAndEvent(this, event);
		// on the EDT the event is processed right away instead of being queued
		if (useQuickPath && SwingUtilities.isEventDispatchThread()) {
			List<CACheProcedureAndEvent> tmpList = new ArrayList<CACheProcedureAndEvent>();
			tmpList.add(procAndEvent);
			// process runs directly on the calling EDT thread. The event is therefore handled
			// before this method returns, ahead of events still waiting in the queue.
			swingConnector.process(tmpList);
		}
		else {
			// Off the EDT, the event is queued for the worker thread, waiting up to maxWait
			// seconds for room in the 2000-slot queue. offer returns false on timeout, and the
			// event is then not queued.
			swingConnector.eventQueue.offer(procAndEvent, maxWait, TimeUnit.SECONDS);
		}
	}

	/**
	 * Offers a bare event with a null procedure to the worker queue, waiting up to
	 * MESSAGE_PIPELINE_MAX_WAIT seconds. The worker loop returns only when it takes an event of
	 * type POISON.
	 */
	public static void shutdownSwingConnector() {
		try {
			if (swingConnector != null) {
				swingConnector.eventQueue.offer(new CACheProcedureAndEvent(null, new ProcedureEvent()), CACheProcedureManager.MESSAGE_PIPELINE_MAX_WAIT, TimeUnit.SECONDS);
			}
		}
		catch (InterruptedException ie) {
			m_log.error("Cannot shutdown ProcedureSwingConnector thread", ie);
		}
	}

	/**
	 * Builds propertyName[id], for example Energy[OPT1], or just [OPT1] when the selected
	 * procedure has no property name.
	 */
	public String getProcedureIdentifierTerse() {
		IndexElement selectedProcedure = m_procedureParams.getSelectedProcedure();
		String propName = selectedProcedure.getPropertyName();
		StringBuffer result = new StringBuffer();
		if (propName != null) {
			result.append(propName);
		}
		result.append("[");
		result.append(selectedProcedure.getId());
		result.append("]");
		// name not included
		return result.toString();
	}

	/**
	 * Returns the Date.toString text of the SUBMITTED timestamp, or null if that state was never
	 * recorded.
	 */
	public String getSubmitDate() {
		Date when = whenHappened(ProcedureState.SUBMITTED);
		return when != null ? when.toString() : null;
	}

	public String getStartDate() {
		Date when = whenHappened(ProcedureState.STARTED);
		return when != null ? when.toString() : null;
	}

	/**
	 * Builds id-name followed by ::path for each input; for example, two inputs give
	 * P1-Opt::/a/x.csf::/a/y.csf.
	 */
	public String getProcedureIdentifier() {
		IndexElement selectedProcedure = m_procedureParams.getSelectedProcedure();
		StringBuffer result = new StringBuffer();
		result.append(selectedProcedure.getId());
		result.append("-");
		result.append(selectedProcedure.getName());
		for (int i = 0; i < m_inputPaths.length; i++) {
			String path = m_inputPaths[i];
			result.append("::");
			result.append(path);
		}
		return result.toString();
	}

	private String chemicalSampleName;

	private String status;

	/**
	 * Recomputes the localized status text and notifies listeners. While the procedure is not done
	 * and a remote state is known, it appends that state and its date. It uses the middle date
	 * format when the date is more than a day old and the short format otherwise.
	 */
	public void updateStatus() {
		status = ResourceManager.getResource(getState().name());
		if (remoteState != null && !getState().isDone()) {
			// yesterday is now minus one calendar day; a remote date before it counts as old.
			Calendar yesterday = new GregorianCalendar();
			yesterday.add(Calendar.DAY_OF_MONTH, -1);
			SimpleDateFormat sdf = remoteState.getDate().before(yesterday.getTime()) ? CACheApplication.getMiddleSimpleDateFormat() : CACheApplication.getShortSimpleDateFormat();

			status += " (remote: " + ResourceManager.getResource(remoteState.getState().name()) + " on " + sdf.format(remoteState.getDate()) + ")";
		}
		fireStatusChanged();
	}

	/**
	 * Every local state change goes through updateStatus, so the status text and the statusChanged
	 * listeners stay in step with the state.
	 */
	@Override
	public void setState(ProcedureState state) {
		super.setState(state);
		updateStatus();
	}

	@Override
	public void setRemoteState(StateDate state) {
		super.setRemoteState(state);
		updateStatus();
	}

	/**
	 * Each fire method iterates over the copy returned by getProcedureListeners. A listener may
	 * therefore add or remove listeners during its callback without a
	 * ConcurrentModificationException.
	 */
	public void fireProcedureSubmitted() {
		for (CACheProcedureListener listener : getProcedureListeners()) {
			listener.procedureSubmitted(this);
		}
	}

	public void fireProcedureStarted() {
		for (CACheProcedureListener listener : getProcedureListeners()) {
			listener.procedureStarted(this);
		}
	}

	public void fireProcedureCancelled() {
		for (CACheProcedureListener listener : getProcedureListeners()) {
			listener.procedureCancelled(this);
		}
	}

	private void fireStatusChanged() {
		for (CACheProcedureListener listener : getProcedureListeners()) {
			listener.statusChanged(this);
		}
	}

	public void fireNewOutput(String newLine) {
		for (CACheProcedureListener listener : getProcedureListeners()) {
			listener.handleOutput(newLine);
		}
	}

	public void fireUpdatedCoordinates(Map<Integer, double[]> coordinates) {
		for (CACheProcedureListener listener : getProcedureListeners()) {
			listener.updatedCoordinates(coordinates);
		}
	}

	public void fireCalculatedProperties(CalculatedProperties calcProperties) {
		for (CACheProcedureListener listener : getProcedureListeners()) {
			listener.propertiesCalculated(calcProperties);
		}
	}

	public void fireReloadChemSamp(CACheProcedure e) {
		for (CACheProcedureListener listener : getProcedureListeners()) {
			listener.updateChemicalSample(e, m_inputPaths[0], false, false);
		}
	}

	private void fireReloadChemSamp(CACheProcedure e, File chemSamp, boolean partialResult, boolean partialResultFailed) {
		for (CACheProcedureListener listener : getProcedureListeners()) {
			listener.updateChemicalSample(e, chemSamp.getAbsolutePath(), partialResult, partialResultFailed);
		}
	}

	/**
	 * Clears all listeners after notifying them, so later events on this procedure reach nobody
	 * until listeners are added again; the failed and detached notifications below do the same.
	 */
	private void fireProcedureFinished() {
		for (CACheProcedureListener listener : getProcedureListeners()) {
			listener.procedureFinished(this);
		}
		m_listeners.clear();
	}

	private void fireProcedureFailed(String reason) {
		for (CACheProcedureListener listener : getProcedureListeners()) {
			listener.procedureFailed(this, reason);
		}
		m_listeners.clear();
	}

	private void fireProcedureDetached() {
		for (CACheProcedureListener listener : getProcedureListeners()) {
			listener.procedureDetached(this);
		}
		m_listeners.clear();
	}

	private void fireOutputFileDownloading(long current, long total, String fileName, int attempt, long fileCurrent, long fileTotal) {
		for (CACheProcedureListener listener : getProcedureListeners()) {
			listener.outputFileDownloading(current, total, fileName, attempt, fileCurrent, fileTotal);
		}
	}

	public String getChemicalSamplePath() {
		// only the first if multiple inputs
		return m_inputPaths[0];
	}

	public String getChemicalSampleName() {
		return chemicalSampleName;
	}

	public String getServer() {
		return m_procedureParams.getServer();
	}

	public String getStatus() {
		return status;
	}

	/**
	 * Describes the sample, server, procedure ID and current state, with the time that state was
	 * entered, using the same date-format rule as updateStatus. It relies on
	 * whenHappened(getState()) returning a date.
	 */
	public String toString() {
		Calendar yesterday = new GregorianCalendar();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		StringBuffer descr = new StringBuffer();
		descr.append(chemicalSampleName).append(" submitted to ").append(m_procedureParams.getServer());
		descr.append(" for ").append(m_procedureParams.getSelectedProcedure().getId()).append("\nis ");
		Date date = whenHappened(getState());
		SimpleDateFormat sdf = date.before(yesterday.getTime()) ? CACheApplication.getMiddleSimpleDateFormat() : CACheApplication.getShortSimpleDateFormat();
		descr.append(ResourceManager.getResource(getState().name()));
		descr.append(" since ").append(sdf.format(date));
		if (getState() == ProcedureState.DETACHED) {
			// getLastState(true) gives the state recorded before detaching; a known remote state
			// and its date override it.
			ProcedureState lastState = getLastState(true);
			Date lastDate = whenHappened(lastState);
			if (remoteState != null) {
				lastState = remoteState.getState();
				lastDate = remoteState.getDate();
			}
			descr.append(".\nLast known remote status is ");
			sdf = lastDate.before(yesterday.getTime()) ? CACheApplication.getMiddleSimpleDateFormat() : CACheApplication.getShortSimpleDateFormat();
			descr.append(ResourceManager.getResource(lastState.name()));
			descr.append(" since ").append(sdf.format(lastDate)).append('.');
		}
		return descr.toString();
	}

	public boolean isRunning() {
		return getState() == ProcedureState.STARTED;
	}

	public boolean isDetached() {
		return getState() == ProcedureState.DETACHED;
	}

	/**
	 * The CREATED state counts as submitted as well as SUBMITTED.
	 */
	public boolean isSubmitted() {
		return getState() == ProcedureState.CREATED || getState() == ProcedureState.SUBMITTED;
	}

	/**
	 * While STARTED, recomputes the seconds elapsed since the STARTED timestamp and caches the
	 * text. Otherwise, or when the elapsed time is not positive, it returns the last cached value.
	 */
	public String getApproximateWallTime() {
		if (isRunning()) {
			Date startDate = whenHappened(ProcedureState.STARTED);
			long elapsedMilliSec = System.currentTimeMillis() - startDate.getTime();
			if (elapsedMilliSec > 0) {
				m_approxWallTime = calcHoursMinutesSeconds((int) (elapsedMilliSec / 1000));
				return m_approxWallTime;
			}
		}
		return m_approxWallTime;
	}

	/**
	 * Splits the seconds into hours, minutes and seconds, omitting zero hours or minutes, and
	 * always printing seconds. For example, 3725 gives 1h 2m 5s, 3605 gives 1h 5s, and 42 gives
	 * 42s.
	 */
	private String calcHoursMinutesSeconds(int timeInSeconds) {
		int hours, minutes, seconds;

		hours = timeInSeconds / 3600;
		timeInSeconds = timeInSeconds - (hours * 3600);
		minutes = timeInSeconds / 60;
		timeInSeconds = timeInSeconds - (minutes * 60);
		seconds = timeInSeconds;

		StringBuffer sb = new StringBuffer();
		if (hours > 0) {
			sb.append(hours + "h ");
		}
		if (minutes > 0) {
			sb.append(minutes + "m ");
		}
		sb.append(seconds + "s");
		return sb.toString();
	}

	/**
	 * Two procedures are equal when sample name, server, STARTED date, status text, user name and
	 * SUBMITTED date all match, with two nulls treated as equal. Because status is compared,
	 * equality between two instances can change after updateStatus.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof CACheProcedure))
			return false;

		CACheProcedure compared = (CACheProcedure) o;

		if (chemicalSampleName != null ? !chemicalSampleName.equals(compared.chemicalSampleName) : compared.chemicalSampleName != null)
			return false;
		if (m_procedureParams.getServer() != null ? !m_procedureParams.getServer().equals(compared.m_procedureParams.getServer()) : compared.m_procedureParams.getServer() != null)
			return false;

		Date startDate = whenHappened(ProcedureState.STARTED);
		Date comparedStartDate = compared.whenHappened(ProcedureState.STARTED);
		if (startDate != null ? !startDate.equals(comparedStartDate) : comparedStartDate != null)
			return false;
		if (status != null ? !status.equals(compared.status) : compared.status != null)
			return false;
		if (m_procedureParams.getUserName() != null ? !m_procedureParams.getUserName().equals(compared.m_procedureParams.getUserName()) : compared.m_procedureParams.getUserName() != null)
			return false;

		Date submittedDate = whenHappened(ProcedureState.SUBMITTED);
		Date comparedSubmittedDate = compared.whenHappened(ProcedureState.SUBMITTED);
		if (submittedDate != null ? !submittedDate.equals(comparedSubmittedDate) : comparedSubmittedDate != null)
			return false;
		return true;
	}

	/**
	 * Combines only sample name, server and user name, with factor 29. All three are also compared
	 * in equals, so equal objects share a hash code.
	 */
	@Override
	public int hashCode() {
		int result = (chemicalSampleName != null ? chemicalSampleName.hashCode() : 0);
		result = 29 * result + (m_procedureParams.getServer() != null ? m_procedureParams.getServer().hashCode() : 0);
		result = 29 * result + (m_procedureParams.getUserName() != null ? m_procedureParams.getUserName().hashCode() : 0);
		return result;
	}

	/**
	 * Ignores duplicates, so a listener registered twice receives each event once. The transient
	 * list is recreated when it is null.
	 */
	public void addProcedureListener(CACheProcedureListener listener) {
		if (m_listeners == null) {
			m_listeners = new ArrayList<CACheProcedureListener>();
		}
		if (!m_listeners.contains(listener)) {
			m_listeners.add(listener);
		}
	}

	public void removeProcedureListener(CACheProcedureListener listener) {
		if (m_listeners == null) {
			m_listeners = new ArrayList<CACheProcedureListener>();
		}
		m_listeners.remove(listener);
	}

	/**
	 * Returns a snapshot copy; changing that copy does not change the registration.
	 */
	public ArrayList<CACheProcedureListener> getProcedureListeners() {
		if (m_listeners == null) {
			m_listeners = new ArrayList<CACheProcedureListener>();
		}
		return new ArrayList<CACheProcedureListener>(m_listeners);
	}

	private ArrayList<File> m_autoOpenItems;

	public ArrayList<File> getAutoOpenItems() {
		return m_autoOpenItems;
	}

	private NewProjectItems m_newItems;

	public NewProjectItems getNewItems() {
		return m_newItems;
	}

	/**
	 * Keeps insertion order and skips files already listed. A map added once for each of several
	 * QE steps is therefore listed only once.
	 */
	private void addAutoOpenItem(File item) {
		if (m_autoOpenItems == null) {
			m_autoOpenItems = new ArrayList<File>();
		}
		if (!m_autoOpenItems.contains(item)) {
			m_autoOpenItems.add(item);
		}
	}

	public int getCompletionCode() {
		return completionCode;
	}

	/**
	 * Adding a flag already present, or removing one that is absent, has no effect, as with any
	 * Set.
	 */
	public void setSpecialRequest(SpecialRequest specialRequest, boolean value) {
		if (value) {
			specialRequests.add(specialRequest);
		}
		else {
			specialRequests.remove(specialRequest);
		}
	}

	public boolean isSpecialRequest(SpecialRequest specialRequest) {
		return specialRequests.contains(specialRequest);
	}

	public void setResultTransfer(ResultFilesTransfer resultTransfer) {
		this.resultTransfer = resultTransfer;
	}

	public ResultFilesTransfer getResultTransfer() {
		return resultTransfer;
	}

	/**
	 * output files reported by the compute engine, an empty map if none were reported
	 */
	public HashMap<File, TransferrableFiles> getTemporaryOutputFiles() {
		// Returns the live map, not a copy. When the field is null, it logs a warning and returns
		// a new empty map, which transfer treats as nothing to move.
		if (tmpOutputFiles != null)
			return tmpOutputFiles;
		m_log.warn("Application requested for tmpOutputFiles that is null");
		return new HashMap<File, TransferrableFiles>();
	}

	/**
	 * set by transferResults()
	 */
	public HashMap<File, TransferrableFiles> getFinalOutputFiles() {
		return finalOutputFiles;
	}

	/**
	 * CalculationEngine finished its evaluations and results
	 */
	public boolean isCalculationsOver() {
		return calculationsOver;
	}

	/**
	 * Moves every file in tmpOutputFiles from the work directory to its destination and records
	 * each destination and type in finalOutputFiles. It also queues new project items and
	 * auto-open files. It returns true when a CSF was moved and resultTransfer requests a reload.
	 * outdirBasename is the prefix for sibling folders such as base.io, base.map, base.iso and
	 * base.ana. An IOException aborts the loop, leaving earlier files already moved.
	 */
	public boolean transferResults(boolean partial, Map<File, TransferrableFiles> tmpOutputFiles, String outdirBasename, ResultFilesTransfer transferType) throws IOException {

		boolean reloadChemicalSample = false;
		File sourceCSF = new File(m_inputPaths[0]);
		// Maps each input's file name to its File, so an output CSF with the same name can be
		// written back over that input.
		HashMap<String, File> csfLocation = new HashMap<String, File>();
		for (String path : m_inputPaths) {
			File target = new File(path);
			csfLocation.put(target.getName(), target);
		}
		// in order to collect more maps from middle of simulation
		File savedMap = null;
		// On an exception, this holds only the files moved before it.
		finalOutputFiles = new HashMap<File, TransferrableFiles>();
		for (File file : tmpOutputFiles.keySet()) {
			TransferrableFiles type = tmpOutputFiles.get(file);

			// AutoDock procedures bypass the type rules and no skip rule is consulted. Their
			// outputs go to base.io, and .csf and .log files are listed as project items.
			// Procedures whose ID ends in _GETTARGET instead have their files recorded where they
			// are.
			if (KnownProcedures.isAutoDock(getLibraryID())) {
				if (!getLibraryID().endsWith("_GETTARGET")) {
					File ioDir = createSpecialOutDir(outdirBasename, ".io");
					File newFile = new File(ioDir, file.getName());
					Util.moveFile(file, newFile);
					if (newFile.getName().endsWith(".csf") || newFile.getName().endsWith(".log")) {
						m_newItems.add(new NewProjectItem(newFile, null), true);
					}
					finalOutputFiles.put(newFile, type);
				}
				else {
					finalOutputFiles.put(file, type);
				}
				continue;
			}

			// Under TRANSFER_ALL_OVERWRITE_CSF_RELOAD, a CSF output goes back to the folder of the
			// input with the same name, or to the output directory when there is none. Under
			// IGNORE_PARTIAL_FINAL_CSF_TO_IO, it goes to base.io. isSkipCSF has already removed it
			// under the other two types.
			if (type == TransferrableFiles.CSF) {
				if (transferType.isSkipCSF(partial)) {
					continue;
				}
				File targetFolder = null;
				if (transferType == ResultFilesTransfer.TRANSFER_ALL_OVERWRITE_CSF_RELOAD) {
					// folder of the matching input, otherwise the output folder
					targetFolder = csfLocation.get(file.getName());
					if (targetFolder != null) {
						targetFolder = targetFolder.getParentFile();
					}
					else {
						targetFolder = getOutDir();
					}
				}
				else if (transferType == ResultFilesTransfer.IGNORE_PARTIAL_FINAL_CSF_TO_IO) {
					targetFolder = createSpecialOutDir(outdirBasename, ".io");
				}
				else {
					assert false : "Unexpected transfer type: " + transferType;
				}
				// optional backup is done here !
				if (isCreateBackup() && transferType == ResultFilesTransfer.TRANSFER_ALL_OVERWRITE_CSF_RELOAD) {
					// Before overwriting, the existing target is renamed to name.bakN, using the
					// smallest N from 1 whose file does not exist yet. With mol.csf.bak1 present,
					// the old file becomes mol.csf.bak2.
					int i = 0;
					File renamed = null;
					do {
						i++;
						renamed = new File(targetFolder, file.getName() + ".bak" + i);
					}
					while (renamed.exists());
					File source = new File(targetFolder, file.getName());

					source.renameTo(renamed);
				}
				File newFile = new File(targetFolder, file.getName());
				Util.moveFile(file, newFile);
				finalOutputFiles.put(newFile, TransferrableFiles.CSF);
				// The reload is decided by the instance's resultTransfer, not by transferType.
				// Without a reload, the moved CSF becomes a new molecule project item.
				if (resultTransfer.isReload()) {
					reloadChemicalSample = true;
				}
				else {
					m_newItems.add(new NewProjectItem(newFile, DocumentType.MOLECULE), true);
				}
			}
			else if (type == TransferrableFiles.ISOSURFACE) {
				if (transferType.isSkipNonCSF(partial)) {
					continue;
				}
				File isoDir = createSpecialOutDir(outdirBasename, ".iso");
				Util.moveFile(file, new File(isoDir, file.getName()));
				finalOutputFiles.put(new File(isoDir, file.getName()), TransferrableFiles.ISOSURFACE);
			}
			else if (type == TransferrableFiles.MAPFILE) {
				if (transferType.isSkipNonCSF(partial)) {
					continue;
				}
				// For MD restart, the previous map found from the first input is merged with the
				// new map into one Dynamics map. That map is created on first use and shared with
				// later map and .rst files in this call. The raw map file itself stays in the work
				// directory.
				if (getLibraryID().equals(KnownProcedures.MDME.MD_RESTART.getProcedureID())) {
					// get previous map and merge with it new one
					File previous = Util.getPreviousMap(sourceCSF);

					File mapDir = createSpecialOutDir(outdirBasename, ".map");

					if (savedMap == null) {
						savedMap = Util.createUniqueFile(mapDir, "Dynamics", "map");
					}

					MapMerger.mergeMaps(previous, file, savedMap);
					m_log.debug(previous.getName() + " and " + file.getName() + " merged into " + savedMap.getAbsolutePath());
					// do NOT move(file, savedMap) !!!
					finalOutputFiles.put(savedMap, TransferrableFiles.MAPFILE);
					addAutoOpenItem(savedMap);

					// The JP edition adds the whole map folder as a project item; other editions
					// add the map file as an MD map document.
					if (WELVITIXPreferences.getEdition() == Edition.JP) {
						m_newItems.add(new NewProjectItem(mapDir, null), true);
					}
					else {
						m_newItems.add(new NewProjectItem(savedMap, DocumentType.MD_MAP), true);
					}
				}
				else if (getLibraryID().equals(KnownProcedures.MDME.GENERAL_MD.getProcedureID()) || getLibraryID().equals(KnownProcedures.MDME.RELAXATION_SIMULATON.getProcedureID())) {
					// MD map file detected
					File mapDir = createSpecialOutDir(outdirBasename, ".map");

					// General MD and relaxation take a fresh Dynamics map name for each map file
					// and move the file there. Because savedMap is replaced, a later .rst file in
					// the same call takes its index from this map.
					savedMap = Util.createUniqueFile(mapDir, "Dynamics", "map");

					Util.moveFile(file, savedMap);

					m_log.debug("New map created for MD-ME: " + savedMap.getAbsolutePath());
					finalOutputFiles.put(savedMap, TransferrableFiles.MAPFILE);
					addAutoOpenItem(savedMap);

					if (WELVITIXPreferences.getEdition() == Edition.JP) {
						m_newItems.add(new NewProjectItem(mapDir, null), true);
					}
					else {
						m_newItems.add(new NewProjectItem(savedMap, DocumentType.MD_MAP), true);
					}
				}
				else if (KnownProcedures.isLAMMPS(getLibraryID())) {
					// LAMMPS maps are moved unchanged into base.io, and are auto-opened only when
					// the procedure's LAMMPS entry says so.
					KnownProcedures.LAMMPS lammpsProc = KnownProcedures.LAMMPS.forProcID(getLibraryID());
					File ioDir = createSpecialOutDir(outdirBasename, ".io");
					File targetSIM = new File(ioDir, file.getName());
					Util.moveFile(file, targetSIM);
					finalOutputFiles.put(targetSIM, TransferrableFiles.MAPFILE);
					if (lammpsProc.isOpenMap()) {
						addAutoOpenItem(targetSIM);
					}
					if (WELVITIXPreferences.getEdition() == Edition.JP) {
						m_newItems.add(new NewProjectItem(ioDir, null), true);
					}
					else {
						m_newItems.add(new NewProjectItem(targetSIM, DocumentType.MD_MAP), true);
					}
				}
				else if (KnownProcedures.isQuantumESPRESSO(getLibraryID())) {
					File ioDir = createSpecialOutDir(outdirBasename, ".io");
					File targetSIM = new File(ioDir, file.getName());
					Util.moveFile(file, targetSIM);
					finalOutputFiles.put(targetSIM, TransferrableFiles.MAPFILE);
					// The map is auto-opened when any step of the multi-step QE procedure is
					// MD-like, NEB, CP_MD or VC_CP_MD. addAutoOpenItem absorbs the repeated adds.
					KnownProcedures.QECalcType[] steps = KnownProcedures.MultiStepQE.getSteps(getLibraryID());
					// auto-open the map for dynamics-like steps
					for (KnownProcedures.QECalcType step : steps) {
						if (step.isMD() || step == KnownProcedures.QECalcType.NEB || step == KnownProcedures.QECalcType.CP_MD || step == KnownProcedures.QECalcType.VC_CP_MD) {
							addAutoOpenItem(targetSIM);
						}
					}
					if (WELVITIXPreferences.getEdition() == Edition.JP) {
						m_newItems.add(new NewProjectItem(ioDir, null), true);
					}
					else {
						m_newItems.add(new NewProjectItem(targetSIM, DocumentType.MD_MAP), true);
					}
				}
				else {
					// Other maps get a display name from KnownMaps.beautifyName, built from the
					// property name and the file name without its .map extension. They are then
					// given a unique name in base.map.
					String filename = file.getName();
					if (filename.endsWith(".map"))
						filename = filename.substring(0, filename.lastIndexOf("."));
					String prettyName = KnownProcedures.KnownMaps.beautifyName(m_procedureParams.getSelectedProcedure().getPropertyName(), filename);

					File mapDir = createSpecialOutDir(outdirBasename, ".map");

					File target = Util.createUniqueFile(mapDir, prettyName, "map");
					Util.moveFile(file, target);
					m_log.debug("New map created: " + target.getAbsolutePath());
					finalOutputFiles.put(target, TransferrableFiles.MAPFILE);
					addAutoOpenItem(target);

					if (WELVITIXPreferences.getEdition() == Edition.JP) {
						m_newItems.add(new NewProjectItem(mapDir, null), true);
					}
					else {
						m_newItems.add(new NewProjectItem(target, DocumentType.MAP), true);
					}
				}
			}
			else if (type == TransferrableFiles.MD_ANALYSIS) {
				// Analysis files go to the output directory in the JP edition and to base.ana
				// otherwise. Each gets a unique name built from the text before the first dot and
				// the extension after the last dot; for example, rdf.run1.csv keeps prefix rdf and
				// suffix csv.
				if (transferType.isSkipNonCSF(partial)) {
					continue;
				}
				File analysesDir;
				if (WELVITIXPreferences.getEdition() == Edition.JP) {
					analysesDir = getOutDir();
				}
				else {
					analysesDir = createSpecialOutDir(outdirBasename, ".ana");
				}
				String prefix = file.getName().substring(0, file.getName().indexOf('.'));
				String suffix = file.getName().substring(file.getName().lastIndexOf('.') + 1);
				File target = Util.createUniqueFile(analysesDir, prefix, suffix);
				finalOutputFiles.put(target, TransferrableFiles.MD_ANALYSIS);
				Util.moveFile(file, target);
				addAutoOpenItem(target);
				m_newItems.add(new NewProjectItem(target, DocumentType.MD_ANALYSIS), true);
			}
			else if (type == TransferrableFiles.FOLDER) {
				// Folders are moved whole into base.io, replacing any existing folder of the same
				// name. The skip rules are not applied to them, and they are added to neither
				// finalOutputFiles nor the project items.
				File ioDir = createSpecialOutDir(outdirBasename, ".io");
				File targetFolder = new File(ioDir, file.getName());
				if (targetFolder.exists()) {
					Procedures.deleteDirectory(targetFolder);
				}
				FileUtils.moveDirectory(file, targetFolder);
			}
			else {
				// any other output file
				if (transferType.isSkipNonCSF(partial)) {
					continue;
				}

				File ioDir = createSpecialOutDir(outdirBasename, ".io");
				// Restart files are stored beside the Dynamics map, named MD-ME plus the index
				// that Util.getIndexFromName reads from the map name. If no map file came earlier
				// in this call, the map name is created first.
				if (file.getName().endsWith(".rst")) {
					File mapDir = createSpecialOutDir(outdirBasename, ".map");

					if (null == savedMap) {
						savedMap = Util.createUniqueFile(mapDir, "Dynamics", "map");
					}

					int cycle = Util.getIndexFromName(savedMap);

					File target = new File(mapDir, "MD-ME" + cycle + ".rst");
					Util.moveFile(file, target);
					finalOutputFiles.put(target, type);
				}
				else {
					// Remaining files are placed in base.io under the name that
					// InterestingIOFiles.getSCIGRESSIOName gives them.
					File targetFile = new File(ioDir, InterestingIOFiles.getSCIGRESSIOName(file.getName()));
					Util.moveFile(file, targetFile);
					finalOutputFiles.put(targetFile, type);

					// For QE, band and epsilon outputs open automatically, and DOS output does too
					// unless the procedure is SCF_BAND_DOS.
					if (KnownProcedures.isQuantumESPRESSO(getLibraryID())) {
						if (file.getName().endsWith(CACheFileType.QE_BAND_GNU.getSuffix())) {
							// opens Band Plot
							addAutoOpenItem(targetFile);
						}
						if (file.getName().endsWith(CACheFileType.QE_EPS_OUT.getSuffix())) {
							addAutoOpenItem(targetFile);
						}
						boolean isBandDos = KnownProcedures.MultiStepQE.forProcID(getLibraryID()) == KnownProcedures.MultiStepQE.SCF_BAND_DOS;
						if (file.getName().endsWith(CACheFileType.QE_DOS.getSuffix()) && !isBandDos) {
							// opens DOS
							addAutoOpenItem(targetFile);
						}
					}

					// The JP edition lists the whole io folder; other editions list only the files
					// that InterestingIOFiles recognizes for the edition.
					if (WELVITIXPreferences.getEdition() == Edition.JP) {
						m_newItems.add(new NewProjectItem(ioDir, null), true);
					}
					else {
						if (InterestingIOFiles.isInterestingIOFile(WELVITIXPreferences.getEdition(), targetFile.getName())) {
							m_newItems.add(new NewProjectItem(targetFile, null), true);
						}
					}

					// A non-empty error file is echoed to the status output; an empty one is
					// ignored.
					if (InterestingIOFiles.isErrorFile(targetFile.getName())) {
						if (targetFile.length() > 0) {
							dumpErrorToStatusLog(targetFile);
						}
					}
				}
			}

		}
		return reloadChemicalSample;
	}

	/**
	 * Sends a three-line banner and then each line of the file through fireNewOutput, every line
	 * prefixed for the DETAILS channel. The reader is closed in finally, even if a listener
	 * throws.
	 */
	private void dumpErrorToStatusLog(File file) throws IOException {
		fireNewOutput(MessageChannel.DETAILS.getChannelPrefix() + "********************************************************");
		fireNewOutput(MessageChannel.DETAILS.getChannelPrefix() + "****************** error log detected ******************");
		fireNewOutput(MessageChannel.DETAILS.getChannelPrefix() + "********************************************************");
		BufferedReader br = new BufferedReader(new FileReader(file));
		try {
			String line = null;
			while ((line = br.readLine())  != null) {
				fireNewOutput(MessageChannel.DETAILS.getChannelPrefix() + line);
			}
		}
		finally {
			br.close();
		}

	}

	/**
	 * Creates outdirBasename plus suffix with mkdir, so the parent folder must already exist. An
	 * existing folder is reused, while an existing plain file of that name raises IOException,
	 * which aborts transferResults.
	 */
	private File createSpecialOutDir(String outdirBasename, String suffix) throws IOException {
		File ioDir = new File(outdirBasename + suffix);
		if ((!ioDir.exists() && !ioDir.mkdir()) || (ioDir.exists() && ioDir.isFile()))
			throw new IOException("Cannot create output folder " + ioDir.getPath());
		return ioDir;
	}

	/**
	 * passes procedure events from a worker thread to the EDT
	 */
	private static class ProcedureSwingConnector extends SwingWorker<Void, CACheProcedureAndEvent> {

		/**
		 * Capacity is 2000 with fair ordering, so producer threads blocked in offer get their
		 * slots in arrival order.
		 */
		private BlockingQueue<CACheProcedureAndEvent> eventQueue = new ArrayBlockingQueue<CACheProcedureAndEvent>(2000, true); // fair = true

		/**
		 * Loops on the worker thread until it takes a POISON event. For each event, it stores the
		 * output files on the procedure, runs postProcess for finished or failed ones, then
		 * publishes the event for process on the EDT. An interrupt while waiting is swallowed, and
		 * the loop waits again.
		 */
		@Override
		protected Void doInBackground() throws Exception {
			while (true) {
				try {
					CACheProcedureAndEvent newEvent = eventQueue.take(); // blocking
					if (newEvent.getEvent().getType() == ProcedureEventType.POISON)
						return null;
					// Storing the map here, before publish, makes it available to transfer when
					// the published event is handled on the EDT.
					if (newEvent.getEvent().get("Output files") != null) {
						// set from the Swing worker thread
						newEvent.procedure.tmpOutputFiles = (HashMap<File, TransferrableFiles>) newEvent.event.get("Output files");
					}
					// The condition mixes event type and procedure state. Any event that arrives
					// while the procedure is FAILED also triggers postProcess, with
					// experimentFailed set to true.
					if (newEvent.getEvent().getType() == ProcedureEventType.FINISHED || newEvent.getProcedure().getState() == ProcedureState.FAILED) {
						postProcess(newEvent);
					}
					publish(newEvent);
				}
				catch (InterruptedException e) {
					// keep waiting for events
				}
			}
		}

		/**
		 * If postProcess throws, the event becomes an APPLICATION_ERROR carrying the exception and
		 * a StatusLog message, and the procedure is set to FAILED. process then handles the event
		 * in its FAILED branch and passes the reason to listeners.
		 */
		private void postProcess(CACheProcedureAndEvent newEvent) {
			try {
				newEvent.getProcedure().postProcess(PostProcessStage.SWING_CONNECTOR_WORKING_THREAD, newEvent.getProcedure().getState() == ProcedureState.FAILED);
			}
			catch (Exception ex) {
				newEvent.getEvent().setType(ProcedureEventType.APPLICATION_ERROR);
				newEvent.getEvent().put("Exception", ex);
				newEvent.getEvent().put("StatusLog", "Local postprocessing failed: " + ex.getLocalizedMessage());
				newEvent.getProcedure().setState(ProcedureState.FAILED);
				m_log.error("Local postprocessing failed", ex);
			}
		}

		/**
		 * Runs on the EDT with batches of published events. It first drops sample and coordinate
		 * updates that the batch has superseded, then dispatches each event by type. Terminal
		 * outcomes transfer results, notify listeners, delete the work directory unless debug mode
		 * or KEEP_WORKDIR applies, and set calculationsOver.
		 */
		protected void process(List<CACheProcedureAndEvent> events) {

			removeExcessiveUpdates(events);

			// Each event is handled on its own, so one that throws does not drop the rest.
			for (CACheProcedureAndEvent procAndEvent : events) {
				try {
					ProcedureEvent event = procAndEvent.getEvent();
					CACheProcedure proc = procAndEvent.getProcedure();

					// Any event may carry the engine's exit value; the latest one received wins.
					Integer exitValue = (Integer) event.get("Compute Engine exit value");
					if (exitValue != null) {
						proc.completionCode = exitValue;
					}

					if (event.getType() == ProcedureEventType.POISON) {
						m_log.warn("POISON is not expected here because it is intended to stop doInBackground()");
					}
					else if (event.getType() == ProcedureEventType.CANCELLED) {
						// Cancellation transfers no results. The work directory is removed unless
						// debug mode or KEEP_WORKDIR keeps it.
						proc.updateStatus();
						proc.fireNewOutput("[3]" + ResourceManager.getResource("PROCEDURE_CANCELLED_BY_USER"));
						proc.fireProcedureCancelled();
						if (!WELVITIXPreferences.isDebugModeEnabled() &&!proc.isSpecialRequest(SpecialRequest.KEEP_WORKDIR)) {
							Procedures.deleteDirectory(proc.getWorkDir());
						}
						proc.calculationsOver = true;
					}
					else if (event.getType() == ProcedureEventType.STARTED) {
						proc.updateStatus();
						proc.fireProcedureStarted();
					}
					else if (event.getType() == ProcedureEventType.CE_PROGRESS) {
						// A progress, coordinate or sample event for a DETACHED procedure first
						// resets that state and refreshes the status.
						if (proc.getState() == ProcedureState.DETACHED) {
							proc.resetDetachedState();
							proc.updateStatus();
						}

						String message = (String) event.get("StatusLog");
						proc.fireNewOutput(message);
					}
					else if (event.getType() == ProcedureEventType.CE_COORDS_UPDATE) {
						if (proc.getState() == ProcedureState.DETACHED) {
							proc.resetDetachedState();
							proc.updateStatus();
						}
						HashMap<Integer, double[]> coords = (HashMap<Integer, double[]>) event.get("Coordinates");
						proc.fireUpdatedCoordinates(coords);
					}
					else if (event.getType() == ProcedureEventType.CE_UPDATE_CHEM_SAMP) {
						if (proc.getState() == ProcedureState.DETACHED) {
							proc.resetDetachedState();
							proc.updateStatus();
						}
						proc.fireUpdatedCoordinates(null);
					}

					else if (event.getType() == ProcedureEventType.CE_PARTIAL_RESULT || event.getType() == ProcedureEventType.CE_PARTIAL_RESULT_FAILED) {
						// A partial result that carries calculated properties only notifies
						// listeners. Otherwise its output files are transferred, and transfer
						// shows the partial CSF if there is one.
						if (event.getCalculatedProperties() != null) {
							proc.fireCalculatedProperties(event.getCalculatedProperties());
						}
						else {
							transfer(procAndEvent);
						}
					}

					else if (event.getType() == ProcedureEventType.OUTPUT_FILE_TRANSFER) {
						// The unboxing expects all six download entries; if one is missing, the
						// cast or unboxing throws, and the catch below logs it.
						long current = (Long) event.get("File size downloaded");
						long total = (Long) event.get("File size total");
						String fileName = (String) event.get("File name");
						int attempt = (Integer) event.get("File download attempt");
						long fileCurrent = (Long) event.get("File size downloaded (file)");
						long fileTotal = (Long) event.get("File size total (file)");
						proc.fireOutputFileDownloading(current, total, fileName, attempt, fileCurrent, fileTotal);

					}
					else {
						// This branch checks the state before the event type. A STOPPED procedure
						// is reported as cancelled for any remaining event type, but its results
						// are still transferred. The work directory is kept when transfer fails.
						if (proc.getState() == ProcedureState.STOPPED) {
							proc.updateStatus();
							proc.fireNewOutput("[3]" + ResourceManager.getResource("PROCEDURE_CANCELLED_BY_USER"));
							boolean moved = transfer(procAndEvent);
							proc.fireNewOutput("[2]" + ResourceManager.getResource("STOPPED"));
							proc.fireProcedureCancelled();
							// results that could not be moved stay in the work directory
							if (moved && !WELVITIXPreferences.isDebugModeEnabled() && !proc.isSpecialRequest(SpecialRequest.KEEP_WORKDIR)) {
								Procedures.deleteDirectory(proc.getWorkDir());
							}
							proc.calculationsOver = true;
						}
						else if (event.getType() == ProcedureEventType.FINISHED) {
							proc.updateStatus();
							// FINISHED reports failure instead of success when transfer returns
							// false, and the work directory is then kept.
							boolean moved = transfer(procAndEvent);
							proc.fireNewOutput("[2]" + ResourceManager.getResource("FINISHED"));
							// results that could not be moved fail the procedure (transfer has
							// said why) and stay in the work directory
							if (moved) {
								proc.fireProcedureFinished();
							}
							else {
								proc.fireProcedureFailed(ResourceManager.getResource("EXECUTION_STOPPED_DUE_TO_ERROR"));
							}
							if (moved && !WELVITIXPreferences.isDebugModeEnabled() && !proc.isSpecialRequest(SpecialRequest.KEEP_WORKDIR)) {
								Procedures.deleteDirectory(proc.getWorkDir());
							}
							proc.calculationsOver = true;
						}
						else if (proc.getState() == ProcedureState.FAILED) {
							// Reached for any such event while the procedure is FAILED, including
							// an APPLICATION_ERROR from postProcess. The reason is the exception's
							// localized message, the toString of any other object, or null.
							proc.updateStatus();
							boolean moved = transfer(procAndEvent);
							proc.fireNewOutput("[2]" + ResourceManager.getResource("FINISHED"));
							Object ex = event.get("Exception");
							String reason = null;
							if (ex != null) {
								if (ex instanceof Exception) {
									reason = ((Exception) ex).getLocalizedMessage();
								}
								else {
									reason = ex.toString();
								}
							}
							proc.fireProcedureFailed(reason);
							if (moved && !WELVITIXPreferences.isDebugModeEnabled() && !proc.isSpecialRequest(SpecialRequest.KEEP_WORKDIR)) {
								Procedures.deleteDirectory(proc.getWorkDir());
							}
							proc.calculationsOver = true;
						}
						else if (event.getType() == ProcedureEventType.DETACHED) {
							proc.updateStatus();
							proc.fireProcedureDetached();
						}
					}
				}
				catch (Exception ex) {
					ex.printStackTrace();
					m_log.error(ex);
				}
			}
		}

		/**
		 * Returns true when nothing needs moving, either because the procedure does not return
		 * output files or because the map is empty. Otherwise it derives the output base path from
		 * the first CSF output, or from the first input, and calls transferResults with
		 * resultTransfer. It then reloads the input or, for partial results, shows the output CSF.
		 * On IOException, it sets the procedure to FAILED and returns false.
		 */
		private boolean transfer(CACheProcedureAndEvent procAndEvent) {
			CACheProcedure proc = procAndEvent.getProcedure();
			ProcedureEvent event = procAndEvent.getEvent();
			if (!proc.isReturnOutputFiles())
				return true;
			HashMap<File, TransferrableFiles> outputFiles = proc.getTemporaryOutputFiles();
			if (outputFiles.size() == 0)
				return true;

			boolean success = true;
			proc.fireNewOutput("[2]" + ResourceManager.getResource("TRANSFERRING_OUTPUT_FILES"));
			// HashMap iteration order is unspecified, so with several CSF outputs any one of them
			// may be chosen as the base.
			File chemSamp = getFile(outputFiles, TransferrableFiles.CSF);
			File baseFile = (chemSamp != null) ? chemSamp : new File(proc.m_inputPaths[0]);
			String outdirBasename = buildOutdirBasename(proc, baseFile);
			try {
				boolean partial = event.getType() == ProcedureEventType.CE_PARTIAL_RESULT || event.getType() == ProcedureEventType.CE_PARTIAL_RESULT_FAILED;
				boolean reloadInputChemicalSample = proc.transferResults(partial, outputFiles, outdirBasename, proc.getResultTransfer());
				if (reloadInputChemicalSample) {
					proc.fireNewOutput("[2]" + ResourceManager.getResource("UPDATING_CS"));
					proc.fireReloadChemSamp(proc);
				}
				else if (event.getType() == ProcedureEventType.CE_PARTIAL_RESULT || event.getType() == ProcedureEventType.CE_PARTIAL_RESULT_FAILED) {
					// Reached for partial results when no reload was requested. Under
					// IGNORE_PARTIAL_FINAL_CSF_TO_IO, for example, the partial CSF stays in the
					// work directory and is shown from there, flagged as partial and possibly
					// failed.
					if (chemSamp != null) {
						proc.fireReloadChemSamp(proc, chemSamp, true, event.getType() == ProcedureEventType.CE_PARTIAL_RESULT_FAILED);
					}
				}
			}
			catch (IOException ioe) {
				proc.fireNewOutput("[3]" + ioe.getLocalizedMessage());
				proc.fireNewOutput("[3]" + ResourceManager.getResource("EXECUTION_STOPPED_DUE_TO_ERROR"));
				// setState also calls updateStatus, which notifies listeners of the new status.
				proc.setState(ProcedureState.FAILED);
				proc.updateStatus();
				success = false;
				m_log.error(ioe);
				ioe.printStackTrace();
			}
			return success;
		}

		/**
		 * A linear scan that returns the first file of the requested type in the map's iteration
		 * order, or null.
		 */
		private File getFile(HashMap<File, TransferrableFiles> files, TransferrableFiles requestedType) {
			for (File candidate : files.keySet()) {
				if (files.get(candidate) == requestedType) {
					return candidate;
				}
			}
			return null;
		}

		/**
		 * For docking with separate files, joins the first two input names, without extensions, in
		 * the first input's folder: /p/rec.pdb and /p/lig.csf give /p/rec-lig. Otherwise the base
		 * is the CSF name without its extension. It goes in the folder of the input whose path
		 * ends with that name (work/mol.csf with input /proj/mol.csf gives /proj/mol), or else in
		 * the CSF's own folder. The names need an extension because lastIndexOf('.') is used.
		 */
		private String buildOutdirBasename(CACheProcedure proc, File chemSamp) {
			if (proc.m_procedureParams.isDockingSeparateFiles()) {
				File ref = new File(proc.m_inputPaths[0]);
				String dir = ref.getParent();
				String file0name = ref.getName();
				file0name = file0name.substring(0, file0name.lastIndexOf('.'));
				String file1name = new File(proc.m_inputPaths[1]).getName();
				file1name = file1name.substring(0, file1name.lastIndexOf('.'));
				return dir + File.separator + file0name + "-" + file1name;
			}
			else {
				String chemSampName = chemSamp.getName();
				String chemSampNameCore = chemSampName.substring(0, chemSampName.lastIndexOf('.'));
				for (String inputName : proc.m_inputPaths) {
					if (inputName.endsWith(chemSampName)) {
						return new File(inputName).getParent() + File.separator + chemSampNameCore;
					}
				}
				return chemSamp.getParent() + File.separator + chemSampNameCore;
			}
		}

		// drops chemical sample and coordinate updates up to the last-but-one chemical sample update
		private void removeExcessiveUpdates(List<CACheProcedureAndEvent> events) {
			// Scans backward for the last and last-but-one sample updates. It then removes every
			// sample and coordinate update from the start of the batch up to and including the
			// last-but-one. For [U1, C1, U2, P, C2, U3], this leaves [P, C2, U3]. With fewer than
			// two sample updates, nothing is removed, and other events keep their order.
			CACheProcedureAndEvent lastUpdate = null;
			CACheProcedureAndEvent lastButOneUpdate = null;

			for (ListIterator<CACheProcedureAndEvent> iterator = events.listIterator(events.size()); iterator.hasPrevious();) {
				CACheProcedureAndEvent event = iterator.previous();
				if (event.getEvent().getType() != ProcedureEventType.CE_UPDATE_CHEM_SAMP) {
					continue;
				}
				if (lastUpdate == null) {
					lastUpdate = event;
				}
				else if (lastButOneUpdate == null) {
					lastButOneUpdate = event;
					break;
				}
			}

			if (lastButOneUpdate != null) {
				for (ListIterator<CACheProcedureAndEvent> iterator = events.listIterator(); iterator.hasNext();) {
					CACheProcedureAndEvent event = iterator.next();
					if ((event.getEvent().getType() == ProcedureEventType.CE_UPDATE_CHEM_SAMP) || (event.getEvent().getType() == ProcedureEventType.CE_COORDS_UPDATE)) {
						iterator.remove();
					}
					if (event == lastButOneUpdate) {
						break;
					}
				}
			}
		}

	}

	/**
	 * Pairs a procedure with one event for the queue; shutdownSwingConnector uses a null
	 * procedure.
	 */
	private static class CACheProcedureAndEvent {
		private CACheProcedure procedure;
		private ProcedureEvent event;

		public CACheProcedureAndEvent(CACheProcedure procedure, ProcedureEvent event) {
			this.procedure = procedure;
			this.event = event;
		}

		public CACheProcedure getProcedure() {
			return procedure;
		}

		public ProcedureEvent getEvent() {
			return event;
		}
	}

	/**
	 * Restores state after deserialization: a fresh listener list, and an empty specialRequests
	 * set when the stream lacked one. It then adds flags for the three deprecated booleans; flags
	 * already present are kept, since the old booleans only add.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		m_listeners = new ArrayList<CACheProcedureListener>();
		// backward compatibility with old flags
		if (specialRequests == null) {
			specialRequests = EnumSet.noneOf(SpecialRequest.class);
		}
		if (m_removeOnFinish) {
			specialRequests.add(SpecialRequest.DELIST_ON_FINISH);
		}
		if (silentCalculations) {
			specialRequests.add(SpecialRequest.SILENT_CALCULATIONS);
		}
		if (requestVisibleExplorer) {
			specialRequests.add(SpecialRequest.REQUEST_VISIBLE_EXPLORER);
		}
	}

	/**
	 * The LinkedHashSet keeps cells in insertion order and stores each ID once. It is created
	 * lazily and serialized with the procedure.
	 */
	public void addReferencingSpreadsheetCell(String cellID) {
		if (referencingSpreadsheetCells == null) {
			referencingSpreadsheetCells = new LinkedHashSet<String>();
		}
		referencingSpreadsheetCells.add(cellID);
	}

	public boolean isReferencedBySpreadsheetCell(String cellID) {
		if (referencingSpreadsheetCells == null) {
			referencingSpreadsheetCells = new LinkedHashSet<String>();
		}
		return referencingSpreadsheetCells.contains(cellID);
	}

	/**
	 * Returns the live set, so calling addReferencingSpreadsheetCell while iterating the result
	 * throws ConcurrentModificationException.
	 */
	public Iterable<String> getReferenceingSpreadsheetCells() {
		if (referencingSpreadsheetCells == null) {
			referencingSpreadsheetCells = new LinkedHashSet<String>();
		}
		return referencingSpreadsheetCells;
	}

}
