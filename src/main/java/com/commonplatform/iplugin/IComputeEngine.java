package com.commonplatform.iplugin;

import java.io.File;
import java.util.Map;

import com.commonplatform.plugin.ProcedureStep;
import com.commonplatform.plugin.settings.SettingsBean;

/**
 * A compute engine plug-in: an external chemistry program that runs procedure steps. Plug-ins are
 * found with java.util.ServiceLoader; each step gets an instance of its own.
 */
public interface IComputeEngine {

	/** Kinds of files that travel between the program, the engines and the servers. */
	enum TransferrableFiles {
		CSF, EXTERNAL_MD_MAP, ISOSURFACE, MAPFILE, MD_ANALYSIS, FOLDER, CUSTOM, SETTINGS
	}

	/** How a running procedure is ended. */
	enum TerminateMethod {
		/** The engine is killed and the procedure cancelled; its files are dropped. */
		KILL_AND_DISCARD_FILES,
		/** The engine is asked to stop; the procedure ends STOPPED with the files made so far. */
		STOP_AND_RETURN_FILES
	}

	/** Channels of status lines; the prefix starts each line of the status log. */
	enum MessageChannel {
		DETAILS("[1]"), TASK_STATUS("[2]");

		private final String prefix;

		private MessageChannel(String prefix) {
			this.prefix = prefix;
		}

		public String getChannelPrefix() {
			return prefix;
		}
	}

	/** Receives the status lines of a running step. */
	interface Reporter {
		void report(MessageChannel channel, String message);
	}

	/** The engine name steps refer to. */
	String getName();

	/** The most processes one step may use. */
	int getMaxProcesses();

	void setWorkDirectory(File workDir);

	/** Reads the settings file, named relative to the work directory. */
	void setSettings(String settingsFile);

	/** The settings read by setSettings, or null. */
	SettingsBean getSettingsBean();

	/**
	 * Runs a step in the work directory on the named input files, reporting status lines, and
	 * puts each output file it made into outputFiles. Returns the engine's exit value, 0 on
	 * success.
	 */
	int execute(ProcedureStep step, String[] inputFileNames, Reporter reporter, Map<java.io.File, TransferrableFiles> outputFiles) throws Exception;

	/** Ends a running execute as the method says; execute then returns. */
	void terminate(TerminateMethod method);
}
