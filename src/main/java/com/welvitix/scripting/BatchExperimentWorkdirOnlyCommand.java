/*
 * Stores the arguments of a batch-experiment script command as string-keyed entries in the map it
 * inherits from ScriptCommand. A command built from arguments and one rebuilt from parsed script
 * values are read back through the same getters. getProcedure resolves the category, property and
 * procedure names in a copy of the procedure library and builds a procedure on the sample file
 * under the project path. For a parallel run it also sets each step's process count from the given
 * engine map.
 */
package com.welvitix.scripting;

import com.commonplatform.iplugin.IComputeEngine;
import com.commonplatform.plugin.EngineInfo;
import com.welvitix.procedure.CACheProcedure;
import com.welvitix.procedure.IndexElement;
import com.welvitix.procedure.ProcedureLibrary;
import com.welvitix.procedure.ProcedureParams;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.DocumentException;

public class BatchExperimentWorkdirOnlyCommand extends ScriptCommand {

	private static final Logger log = LogManager.getLogger(BatchExperimentWorkdirOnlyCommand.class);
	private static final long serialVersionUID = 3750643890607659621L;

	/**
	 * These strings are the keys a script stores for this command's values, so renaming one leaves
	 * values in existing script files unread.
	 */
	private static final String SAMPLE_PATH_KEY = "sample path";
	private static final String CATEGORY_NAME_KEY = "category name";
	private static final String PROPERTY_NAME_KEY = "property name";
	private static final String PROCEDURE_NAME_KEY = "procedure name";
	private static final String SERVER_KEY = "server";
	private static final String PARALLEL_KEY = "parallel";
	
	public BatchExperimentWorkdirOnlyCommand(String relativeSamplePath, String categoryName, String propertyName, String procedureName, String server, boolean parallel) {
		this.put(SAMPLE_PATH_KEY, relativeSamplePath);
		this.put(CATEGORY_NAME_KEY, categoryName);
		this.put(PROPERTY_NAME_KEY, propertyName);
		this.put(PROCEDURE_NAME_KEY, procedureName);
		this.put(SERVER_KEY, server);
		this.put(PARALLEL_KEY, parallel);
	}
	
	/**
	 * Copies parsed values as they are, with no check of keys or types; a getter then returns null
	 * for a missing key and throws ClassCastException for a value that is not a String.
	 */
	public BatchExperimentWorkdirOnlyCommand(Map<String, Object> values) {
		this.putAll(values);
	}
	
	@Override
	public ScriptCommandName getCommandName() {
		return ScriptCommandName.BATCH_EXPERIMENT_WORKDIR_ONLY;
	}
	
	public String getRelativeSamplePath() {
		return (String) this.get(SAMPLE_PATH_KEY);
	}

	public String getCategoryName() {
		return (String) this.get(CATEGORY_NAME_KEY);
	}

	public String getPropertyName() {
		return (String) this.get(PROPERTY_NAME_KEY);
	}

	public String getProcedureName() {
		return (String) this.get(PROCEDURE_NAME_KEY);
	}

	public String getServer() {
		return (String) this.get(SERVER_KEY);
	}

	public boolean isParallel() {
		Object result = this.get(PARALLEL_KEY);
		if(result instanceof Boolean)
			return (boolean) result;
		if(result instanceof String) {
			/*
			 * In this case the boolean representation was parsed as a String, so we
			 * just return whether the string is "true".
			 */
			return Boolean.valueOf(result.toString());
		}
		// A missing key or a value of any other type counts as not parallel.
		return false;
	}

	public CACheProcedure getProcedure(String projectPath, Map<String, EngineInfo> availableEngines) throws DocumentException, IOException {
		
		CACheProcedure proc = null;

		ProcedureLibrary library = ProcedureLibrary.getCopy(); // null when the index cannot be read
		// A null library skips the lookup, so an unreadable index and an unknown name both end in
		// the logged error and a null result.
		IndexElement selectedProcedure = library == null ? null : library.getIndexElement(getCategoryName(), getPropertyName(), getProcedureName());
		
		if(selectedProcedure == null) {
			log.error(String.format("Failed to locate a procedure for category \"%s\", property \"%s\", procedure \"%s\"", getCategoryName(), getPropertyName(), getProcedureName()));
		} else {
			// The relative sample path is joined onto projectPath, and its absolute form is the
			// procedure's only input path.
			File sample = new File(projectPath, getRelativeSamplePath());
			String[] inputPath = new String[] {sample.getAbsolutePath()};
			ProcedureParams sampleParams = new ProcedureParams(inputPath, selectedProcedure, getServer());

			proc = new CACheProcedure(sampleParams, IComputeEngine.TransferrableFiles.CSF);
			proc.setSpecialRequest(CACheProcedure.SpecialRequest.SILENT_CALCULATIONS, true);
			proc.setSpecialRequest(CACheProcedure.SpecialRequest.DELIST_ON_FINISH, false);
			proc.setResultTransfer(CACheProcedure.ResultFilesTransfer.TRANSFER_NOTHING);

			if(this.isParallel()) {
				/*
				 * For each step, request the maximum number of processes of its engine
				 * if the engine is available. Otherwise it is 1.
				 */
				for(int k =0; k<proc.getStepCount();k++) {
					// Steps are matched to engines by engine name; without the parallel flag the
					// steps keep the process counts the procedure was built with.
					EngineInfo info = availableEngines.get(proc.getStep(k).getEngineName());
					if(info != null) {
						proc.getStep(k).setNumberOfRequestedProcesses(info.getMaxProcesses());
					}else {
						//If this is not an available engine then 1 process is requested
						proc.getStep(k).setNumberOfRequestedProcesses(1);
					}
				}
			}
		}
		// Null when no procedure was found, so callers must check before use.
		return proc;
	}

}
