/*
 * Stand-in for the calculation server's procedure manager control (the server program cannot be
 * had here). Run in WELVITIX_server on the stand-in SSH host:
 *   SUBMIT tmp/<id>       starts the job runner for an uploaded procedure in the background
 *   RUN tmp/<id>          the job runner: runs procedure.ser through the project's own
 *                         ProcedureManager and the engine plug-ins, writing each event to
 *                         events<N>.ser and the procedure's state to the state file
 *   SN_<METHOD> <id>, SC_<METHOD> <id>
 *                         asks the runner of that procedure to terminate it by METHOD
 */
package com.commonplatform.plugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.Date;

import com.commonplatform.iplugin.IComputeEngine.TerminateMethod;
import com.commonplatform.iplugin.IComputeEngine.TransferrableFiles;

public class ProcedureManagerRemoteControl {

	static final String STATE_FILE = "state";
	static final String TERMINATE_FILE = "terminate";
	/** The java the server commands run with. */
	private static final String JAVA = "./jre_local/bin/java";

	public static void main(String[] args) throws Exception {
		String command = args[0];
		if (command.equals("SUBMIT")) {
			File dir = new File(args[1]);
			writeState(dir, ProcedureState.SUBMITTED);
			new ProcessBuilder("setsid", JAVA, "-cp", "cpserver.jar", ProcedureManagerRemoteControl.class.getName(), "RUN", args[1])
					.redirectInput(new File("/dev/null")).redirectOutput(new File(dir, "stdout.txt"))
					.redirectError(new File(dir, "stderr.txt")).start();
		} else if (command.equals("RUN")) {
			run(new File(args[1]).getAbsoluteFile());
		} else if (command.startsWith("SN_") || command.startsWith("SC_")) {
			TerminateMethod method = TerminateMethod.valueOf(command.substring(3));
			File dir = new File("tmp", args[1]);
			if (dir.isDirectory()) { // an experiment that has ended and been removed has nothing to stop
				write(dir, TERMINATE_FILE, method.name());
			}
		} else {
			System.err.println("Unknown command " + command);
			System.exit(2);
		}
	}


	private static void writeState(File dir, ProcedureState state) throws IOException {
		write(dir, STATE_FILE, state + " " + StateDate.DATE_TRANSFER_FORMAT.format(new Date()));
	}

	/** Writes the file under a temporary name, then renames it, so that no reader sees it half written. */
	private static void write(File dir, String name, String text) throws IOException {
		File tmp = new File(dir, "." + name);
		Files.writeString(tmp.toPath(), text);
		tmp.renameTo(new File(dir, name));
	}

	/** Runs the uploaded procedure here, in its folder, until it ends. */
	private static void run(File dir) throws Exception {
		Procedure uploaded;
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(dir, "procedure.ser")))) {
			uploaded = (Procedure) in.readObject();
		}
		ProcedureStep[] steps = new ProcedureStep[uploaded.getStepCount()];
		for (int i = 0; i < steps.length; i++) {
			steps[i] = uploaded.getStep(i);
		}
		Procedure procedure = new Procedure();
		procedure.setup(uploaded.getUserName(), uploaded.getID(), new ProcedureData(steps, uploaded.getLibraryID()), dir, dir,
				uploaded.getInputNames(), TransferrableFiles.CSF);

		EventWriter manager = new EventWriter(dir);
		manager.submit(procedure);
		File terminate = new File(dir, TERMINATE_FILE);
		while (!manager.isEnded()) {
			if (terminate.isFile()) {
				manager.terminateProcedure(procedure.getID(), TerminateMethod.valueOf(Files.readString(terminate.toPath()).trim()));
				terminate.delete();
			}
			Thread.sleep(200);
		}
		System.out.println("Procedure " + procedure.getID() + " ended " + procedure.getState());
	}

	/** Writes what happens to the procedure into the event files the client downloads. */
	private static class EventWriter extends ProcedureManager {
		private final File dir;
		private int events;
		private volatile boolean ended;

		EventWriter(File dir) {
			super(PluginManager.getInstance(), 1);
			this.dir = dir;
		}

		boolean isEnded() {
			return ended;
		}

		@Override
		public void procedureStarted(ProcedureEvent event) {
			super.procedureStarted(event);
			write(event, false);
		}

		@Override
		public void procedureProgressed(ProcedureEvent event) {
			write(event, false);
		}

		@Override
		public void procedureCancelled(ProcedureEvent event) {
			Procedure procedure = getManagedProcedure(event.getProcedureID());
			super.procedureCancelled(event);
			procedure.setState(ProcedureState.CANCELLED);
			event.setProcedureLog(procedure.getLog());
			write(event, true);
		}

		@Override
		public Procedure procedureFinished(ProcedureEvent event) {
			Procedure procedure = super.procedureFinished(event);
			event.setProcedureLog(procedure.getLog());
			write(event, true);
			return procedure;
		}

		@Override
		public Procedure procedureFailed(ProcedureEvent event) {
			Procedure procedure = super.procedureFailed(event);
			event.setProcedureLog(procedure.getLog());
			write(event, true);
			return procedure;
		}

		private synchronized void write(ProcedureEvent event, boolean last) {
			try {
				events++;
				File tmp = new File(dir, ".events" + events + ".tmp");
				try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp))) {
					out.writeObject(event);
				}
				tmp.renameTo(new File(dir, "events" + events + ".ser"));
				writeState(dir, lastState(event));
			} catch (IOException e) {
				e.printStackTrace();
			}
			ended |= last;
		}

		private static ProcedureState lastState(ProcedureEvent event) {
			ProcedureState last = ProcedureState.SUBMITTED;
			for (ProcedureState state : event.getProcedureLog().keySet()) {
				last = state;
			}
			return last;
		}
	}
}
