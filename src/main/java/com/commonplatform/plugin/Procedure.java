package com.commonplatform.plugin;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import com.commonplatform.iplugin.IComputeEngine.TransferrableFiles;

/**
 * A calculation: the steps of a library procedure run on input files in a work folder, with the
 * dated log of the states it went through. Procedures travel to servers serialized.
 */
public class Procedure implements Serializable {

	private static final long serialVersionUID = 1L;

	private String userName;
	private String id;
	private ProcedureData data;
	private File workDir;
	private File outDir;
	private String[] inputNames;
	private TransferrableFiles inputType;
	private ProcedureState state;
	/** When each state was last reached, oldest first. */
	private final LinkedHashMap<ProcedureState, Date> log = new LinkedHashMap<ProcedureState, Date>();
	protected StateDate remoteState;
	private boolean createBackup;
	private boolean returnOutputFiles = true;

	public Procedure() {
	}

	/** A copy with copies of the steps, so changing a step of one leaves the other alone. */
	public Procedure(Procedure source) {
		userName = source.userName;
		id = source.id;
		workDir = source.workDir;
		outDir = source.outDir;
		inputNames = source.inputNames == null ? null : source.inputNames.clone();
		inputType = source.inputType;
		state = source.state;
		log.putAll(source.log);
		remoteState = source.remoteState;
		createBackup = source.createBackup;
		returnOutputFiles = source.returnOutputFiles;
		if (source.data != null) {
			ProcedureStep[] steps = new ProcedureStep[source.data.getSteps().length];
			for (int i = 0; i < steps.length; i++) {
				steps[i] = new ProcedureStep(source.data.getSteps()[i]);
			}
			data = new ProcedureData(steps, source.data.getProcedureID());
		}
	}

	public void setup(String userName, String id, ProcedureData data, File workDir, File outDir, String[] inputNames,
			TransferrableFiles inputType) throws IOException {
		if (!workDir.isDirectory() && !workDir.mkdirs()) {
			throw new IOException("Cannot create work folder " + workDir);
		}
		this.userName = userName;
		this.id = id;
		this.data = data;
		this.workDir = workDir;
		this.outDir = outDir;
		this.inputNames = inputNames;
		this.inputType = inputType;
		setState(ProcedureState.CREATED);
	}

	/** A new id, unique among all procedures; it also names the procedure's folder on servers. */
	public String createProcedureID() {
		return UUID.randomUUID().toString();
	}

	public String getID() {
		return id;
	}

	public String getUserName() {
		return userName;
	}

	public String getLibraryID() {
		return data.getProcedureID();
	}

	public int getStepCount() {
		return data.getSteps().length;
	}

	public ProcedureStep getStep(int index) {
		return data.getSteps()[index];
	}

	public File getWorkDir() {
		return workDir;
	}

	public File getOutDir() {
		return outDir;
	}

	public String getMainInputFileName() {
		return inputNames[0];
	}

	String[] getInputNames() {
		return inputNames;
	}

	public boolean isCreateBackup() {
		return createBackup;
	}

	/** Whether a returned chemical sample first keeps the one it replaces as a .bakN file. */
	public void setCreateBackup(boolean createBackup) {
		this.createBackup = createBackup;
	}

	public boolean isReturnOutputFiles() {
		return returnOutputFiles;
	}

	public ProcedureState getState() {
		return state;
	}

	/** Sets the state and logs when it was reached. */
	public void setState(ProcedureState state) {
		synchronized (log) {
			this.state = state;
			log.remove(state);
			log.put(state, new Date());
		}
	}

	public StateDate getRemoteState() {
		return remoteState;
	}

	public void setRemoteState(StateDate remoteState) {
		this.remoteState = remoteState;
	}

	/** When the procedure last reached the state, or null if never. */
	public Date whenHappened(ProcedureState state) {
		synchronized (log) {
			return log.get(state);
		}
	}

	/** The state reached last, or the last one before DETACHED when skipDetached is true. */
	public ProcedureState getLastState(boolean skipDetached) {
		ProcedureState last = null;
		synchronized (log) {
			for (ProcedureState logged : log.keySet()) {
				if (!skipDetached || logged != ProcedureState.DETACHED) {
					last = logged;
				}
			}
		}
		return last;
	}

	/** A detached procedure heard from again goes back to the state it had before. */
	public void resetDetachedState() {
		synchronized (log) {
			log.remove(ProcedureState.DETACHED);
			state = getLastState(true);
		}
	}

	/** The dated state log, a copy. */
	public Map<ProcedureState, Date> getLog() {
		synchronized (log) {
			return new LinkedHashMap<ProcedureState, Date>(log);
		}
	}

	/** Adds states reached elsewhere (on a server, say) to the log, in date order. */
	void mergeLog(Map<ProcedureState, Date> reached) {
		synchronized (log) {
			Map<ProcedureState, Date> all = new LinkedHashMap<ProcedureState, Date>(log);
			all.putAll(reached);
			log.clear();
			all.entrySet().stream().sorted(Map.Entry.comparingByValue()).forEach(e -> log.put(e.getKey(), e.getValue()));
		}
	}
}
