package com.commonplatform.plugin;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.Map;

import com.commonplatform.iplugin.IComputeEngine;
import com.commonplatform.iplugin.IComputeEngine.TransferrableFiles;

/**
 * One step of a procedure: the engine that runs it, the processes and nodes it asks for and the
 * parameter files it names, all of them in the procedure's library folder.
 */
public class ProcedureStep implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String engineName;
	private final String procedureID;
	private int processes = 1;
	private int nodes = 1;
	private final Map<TransferrableFiles, String> files = new EnumMap<TransferrableFiles, String>(TransferrableFiles.class);
	/** The engine running the step; it does not travel. */
	private transient IComputeEngine engine;

	public ProcedureStep(String engineName, String procedureID) {
		this.engineName = engineName;
		this.procedureID = procedureID;
	}

	ProcedureStep(ProcedureStep source) {
		this(source.engineName, source.procedureID);
		processes = source.processes;
		nodes = source.nodes;
		files.putAll(source.files);
		engine = source.engine;
	}

	public String getEngineName() {
		return engineName;
	}

	String getProcedureID() {
		return procedureID;
	}

	public int getNumberOfRequestedProcesses() {
		return processes;
	}

	public void setNumberOfRequestedProcesses(int processes) {
		this.processes = processes;
	}

	public int getNumberOfRequestedNodes() {
		return nodes;
	}

	void setNumberOfRequestedNodes(int nodes) {
		this.nodes = nodes;
	}

	/** The name of the step's file of that kind, or null. */
	public String getFile(TransferrableFiles type) {
		return files.get(type);
	}

	void setFile(TransferrableFiles type, String name) {
		files.put(type, name);
	}

	Map<TransferrableFiles, String> getFiles() {
		return files;
	}

	public void setEngine(IComputeEngine engine) {
		this.engine = engine;
	}

	IComputeEngine getEngine() {
		return engine;
	}
}
