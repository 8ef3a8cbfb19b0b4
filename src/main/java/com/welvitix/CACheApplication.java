package com.welvitix;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.apache.commons.lang3.exception.ExceptionUtils;

import com.commonplatform.iplugin.IRemoteCalculationManager;
import com.commonplatform.plugin.EngineInfo;
import com.commonplatform.plugin.PluginManager;
import com.welvitix.install.WELVITIXLicense;
import com.welvitix.procedure.CACheProcedure;
import com.welvitix.procedure.CACheProcedureAdapter;
import com.welvitix.procedure.ProcedureDispatcher;
import com.welvitix.procedure.RemoteCalculationManagerFactory;
import com.welvitix.procedure.SelectServer;
import com.welvitix.proxy.WorkspaceProxy;
import com.welvitix.proxy.WorkspaceProxyContainer;
import com.welvitix.scripting.BatchExperimentWorkdirOnlyCommand;
import com.welvitix.scripting.DebugModeCommand;
import com.welvitix.scripting.Script;
import com.welvitix.scripting.ScriptCommand;

/**
 * The program: runs a batched-experiments script on a project folder.
 * <pre>
 * CACheApplication &lt;project folder&gt; [script file]
 * </pre>
 * The script defaults to the user's batched experiments script. Each experiment runs on the
 * server its command names, and the run ends when all of them have ended; the exit value is 0
 * only if every experiment finished.
 */
public class CACheApplication {

	private static final String LOCALHOST = "localhost";

	/** For dates older than a day: month, day and time. */
	public static SimpleDateFormat getMiddleSimpleDateFormat() {
		return new SimpleDateFormat("MM/dd HH:mm");
	}

	/** For today's dates: the time alone. */
	public static SimpleDateFormat getShortSimpleDateFormat() {
		return new SimpleDateFormat("HH:mm:ss");
	}

	/** Prints what the procedures report and counts how they end. */
	private static class ScriptListener extends CACheProcedureAdapter {
		private int ended;
		private int finished;

		@Override
		public void handleOutput(String message) {
			System.out.println(message);
		}

		@Override
		public void procedureFinished(CACheProcedure procedure) {
			outcome(procedure, "finished", true);
		}

		@Override
		public void procedureFailed(CACheProcedure procedure, String reason) {
			outcome(procedure, "failed" + (reason == null ? "" : ": " + reason), false);
		}

		@Override
		public void procedureCancelled(CACheProcedure procedure) {
			outcome(procedure, "cancelled", false);
		}

		private synchronized void outcome(CACheProcedure procedure, String outcome, boolean success) {
			System.out.println(procedure.getChemicalSampleName() + " [" + procedure.getLibraryID() + "] " + outcome);
			ended++;
			finished += success ? 1 : 0;
			notifyAll();
		}

		/** Waits until that many procedures have ended; returns how many finished. */
		private synchronized int await(int procedures) throws InterruptedException {
			while (ended < procedures) {
				wait();
			}
			return finished;
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1 || args.length > 2) {
			System.err.println("Usage: CACheApplication <project folder> [script file]");
			System.exit(2);
		}
		File project = new File(args[0]);
		File scriptFile = args.length > 1 ? new File(args[1]) : Script.getBatchedExperimentsScriptLocation();

		PluginManager pluginManager = PluginManager.getInstance();
		ProcedureDispatcher.setPluginManager(pluginManager);
		SelectServer.setAvailableLocalEngines(pluginManager.getEnginesInfo(false, WELVITIXLicense.isDemoMode()));
		ScriptListener listener = new ScriptListener();
		WorkspaceProxy proxy = new WorkspaceProxy();
		proxy.getWellKnownCACheProcedureListeners().add(listener);
		WorkspaceProxyContainer.setWorkspaceProxy(proxy);

		Script script = new Script();
		script.parseScript(scriptFile);
		int submitted = 0;
		int refused = 0;
		Map<String, Map<String, EngineInfo>> engines = new HashMap<String, Map<String, EngineInfo>>();
		engines.put(LOCALHOST, SelectServer.getAvailableLocalEngines());
		for (int i = 0; i < script.getCommandCount(); i++) {
			ScriptCommand command = script.getCommand(i);
			if (command instanceof DebugModeCommand) {
				WELVITIXPreferences.setDebugModeEnabled(((DebugModeCommand) command).isKeepWorkdirs());
			} else if (command instanceof BatchExperimentWorkdirOnlyCommand) {
				BatchExperimentWorkdirOnlyCommand experiment = (BatchExperimentWorkdirOnlyCommand) command;
				String server = Util.isLocalAddress(experiment.getServer()) ? LOCALHOST : experiment.getServer();
				if (!new File(project, experiment.getRelativeSamplePath()).isFile()) {
					System.out.println(experiment.getRelativeSamplePath() + ": no such sample");
					refused++;
					continue;
				}
				if (!engines.containsKey(server)) {
					// a server is connected the first time a command names it
					IRemoteCalculationManager rcm = RemoteCalculationManagerFactory.get(server);
					Map<String, EngineInfo> offered = new HashMap<String, EngineInfo>();
					try {
						for (EngineInfo engine : rcm.getEnginesInfo()) {
							offered.put(engine.getEngineName(), engine);
						}
						ProcedureDispatcher.getInstance().addRemote(server, rcm);
					} catch (Exception e) {
						// as in the server chooser, credentials that did not connect are forgotten
						CredentialsManager.getInstance().removeCredentials(server);
						System.out.println(server + ": cannot connect: " + ExceptionUtils.getRootCauseMessage(e));
						offered = null;
					}
					engines.put(server, offered);
				}
				if (engines.get(server) == null) {
					refused++;
					continue;
				}
				CACheProcedure procedure = experiment.getProcedure(project.getPath(), engines.get(server));
				if (procedure == null) {
					System.out.println(experiment.getRelativeSamplePath() + ": no procedure \"" + experiment.getProcedureName() + "\" for property \""
							+ experiment.getPropertyName() + "\" in category \"" + experiment.getCategoryName() + "\"");
					refused++;
				} else {
					ProcedureDispatcher.getInstance().runProcedure(procedure, false);
					submitted++;
				}
			}
		}
		int finished = listener.await(submitted);
		// the last end is heard before its work folder is removed: let that handling finish
		SwingUtilities.invokeAndWait(() -> {});
		System.out.println(finished + " of " + (submitted + refused) + " experiments finished");
		System.exit(finished == submitted + refused ? 0 : 1);
	}
}
