/*
 * Loads a procedure's XML definition and pairs each step with the settings bean that its compute
 * engine produces from the step's settings file. When the index element has no base path, the
 * procedure is retrieved into a directory under the install path, which is deleted once the beans
 * are built. adjustSettings then applies one customization string to every bean that was produced.
 */
package com.welvitix.procedure;

import com.commonplatform.iplugin.IComputeEngine;
import com.commonplatform.plugin.PluginManager;
import com.commonplatform.plugin.ProcedureData;
import com.commonplatform.plugin.ProcedureStep;
import com.commonplatform.plugin.Procedures;
import com.commonplatform.plugin.settings.SettingsBean;
import com.welvitix.WELVITIXPreferences;
import com.welvitix.Util;

import java.io.File;
import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProcedureSettings {
	private static final Logger m_log = LogManager.getLogger(ProcedureSettings.class);
	private IndexElement indexElement;
	private ProcedureStep[] steps;
	private SettingsBean[] settings;

	/**
	 * steps and settings are parallel arrays; index i of one always belongs to index i of the
	 * other.
	 */
	private ProcedureSettings(IndexElement indexElement, ProcedureStep[] steps, SettingsBean[] settings) {
		if (steps.length != settings.length) {
			throw new IllegalArgumentException("Number of items does not match: " + steps.length + " vs. "
					+ settings.length);
		}

		this.indexElement = indexElement;
		this.steps = steps;
		this.settings = settings;
	}

	public int getCount() {
		return steps.length;
	}

	public ProcedureStep getStep(int index) {
		return steps[index];
	}

	public SettingsBean getSettings(int index) {
		return settings[index];
	}
	
	public IndexElement getIndexElement() {
		return indexElement;
	}

	public static ProcedureSettings parse(IndexElement indexElement) throws IOException {
		// Locating procedure file
		File procFile = null;
		File procDir = null;
		File dirToDelete = null;
		// A base path means the definition is read in place as <basePath>/<id>.xml; otherwise the
		// retrieved directory is marked for deletion.
		if (indexElement.getBasePath() != null) {
			procFile = new File(indexElement.getBasePath(), indexElement.getId() + ".xml");
			procDir = new File(indexElement.getBasePath());
		} else { // base path is null -> retrieve the procedure into a temporary directory.
			File sciInstallFolder = new File(WELVITIXPreferences.getCAChePath());
			procDir = Procedures.retrieveProcedure(indexElement.getId(), null, sciInstallFolder, null);
			dirToDelete = procDir;
			procFile = new File(procDir, indexElement.getId() + ".xml");
		}

		// Parsing file and returning result
		ProcedureSettings result = null;
		if (procFile.exists()) {
			ProcedureData procedure = Procedures.parseProcedure(procFile);
			// Both arrays are sized from the step count, so they stay aligned even where a slot is
			// left null.
			ProcedureStep[] steps = new ProcedureStep[procedure.getSteps().length];
			SettingsBean[] settings = new SettingsBean[steps.length];

			for (int i = 0; i < steps.length; i++) {
				ProcedureStep step = procedure.getSteps()[i];
				IComputeEngine engine = PluginManager.getInstance().getEngine(step.getEngineName());
				// When no engine with the step's name is registered, both slots stay null, so
				// getStep and getSettings can return null for that index.
				if (null != engine) {
					String settingFileName = step.getFile(IComputeEngine.TransferrableFiles.SETTINGS);
					// The engine is pointed at the procedure directory before it loads the named
					// settings file. A step without a settings file keeps the step but gets a null
					// bean.
					engine.setWorkDirectory(procDir);
					SettingsBean bean = null;

					if (null != settingFileName) {
						engine.setSettings(settingFileName);
						bean = engine.getSettingsBean();
					}

					steps[i] = step;
					settings[i] = bean;
				}
			}

			result = new ProcedureSettings(indexElement, steps, settings);
			
			// The retrieved directory is removed only after every bean has been built from the
			// files in it.
			if (null != dirToDelete) {
				Util.deleteDirectory(dirToDelete);
			}
		} else {
			// The error names the base path when there is one, and otherwise the procedure id.
			if (indexElement.getBasePath() != null)
				throw new IOException(String.format("Failed to locate procedure data in %s", indexElement.getBasePath()));
			
			throw new IOException(String.format("Failed to locate procedure data for %s", indexElement.getId()));
		}

		return result;
	}

	public void adjustSettings(String customization) {
		for (SettingsBean bean : settings) {
			// steps without an engine or settings file have no bean
			if (null != bean) {
				bean.customize(customization);
			}
		}
	}
}
