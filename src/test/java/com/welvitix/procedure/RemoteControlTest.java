/*
 * Exercises the remote-calculation path end to end against an SSH server on localhost, whose
 * working area is read straight from disk under SERVER. connect stores credentials for a protocol,
 * wires the dispatcher to the plugin manager and returns the server string that later calls take.
 * slowProcedure builds a procedure slow enough to be caught mid-run, and waitFor polls for a
 * state. The tests cover listing engines and adding the server in the chooser, killing and
 * stopping running experiments, detaching and then retrieving after the managed-procedure
 * singleton is rebuilt, the toolbox main, and stopping a remote batch. Each test calls connect,
 * because singletons, preferences and System.out are shared across the whole process.
 */
package com.welvitix.procedure;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Dialog;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

import com.commonplatform.iplugin.IComputeEngine.TerminateMethod;
import com.commonplatform.iplugin.IRemoteCalculationManager;
import com.commonplatform.plugin.EngineInfo;
import com.commonplatform.plugin.PluginManager;
import com.commonplatform.plugin.ProcedureState;
import com.commonplatform.plugin.StateDate;
import com.welvitix.CredentialsManager;
import com.welvitix.Gui;
import com.welvitix.Protocol;
import com.welvitix.Restart;
import com.welvitix.WELVITIXPreferences;
import com.welvitix.queue.ssh.SSHToolbox;

/** Talks to the stand-in SSH server from within the program, as its windows would. */
class RemoteControlTest {

	/**
	 * Each environment variable overrides its fixed fallback. USER also fixes the home folder that
	 * SERVER points into.
	 */
	static final String USER = System.getenv().getOrDefault("WELVITIX_SSH_USER", "welvitix");
	static final String PASSWORD = System.getenv().getOrDefault("WELVITIX_SSH_PASSWORD", "welvitix-test");
	/**
	 * tmp/<procedure ID> folders under this path show whether a remote run was set up or has been
	 * removed.
	 */
	static final File SERVER = new File("/home/" + USER + "/WELVITIX_server");

	static String connect(Protocol protocol) throws Exception {
		// An assumption rather than an assertion, so a machine without the server jar reports the
		// test as skipped, not failed.
		org.junit.jupiter.api.Assumptions.assumeTrue(new File(SERVER, "cpserver.jar").isFile(), "stand-in SSH server not set up");
		Restart.credentials(Restart.MASTER);
		CredentialsManager.getInstance().getCredentials(protocol, USER, "localhost", PASSWORD, null, null, true);
		ProcedureDispatcher.setPluginManager(PluginManager.getInstance());
		// The result is the protocol prefix followed by user@localhost. With the variable unset,
		// it is the prefix followed by "welvitix@localhost".
		return protocol.getPrefix() + USER + "@localhost";
	}

	/** A slow one-step procedure on the server: 30 atoms, 800 ms each. */
	static CACheProcedure slowProcedure(File dir, String server) throws Exception {
		dir.mkdirs();
		// WATER repeated ten times gives the 30 atoms named in the doc comment, three per copy.
		// delay=800 sets the pace, so a run lasts about 30 × 800 ms = 24 s.
		CACheProcedure proc = LocalExecutionTest.procedure(dir, "slow.csf", LocalExecutionTest.WATER.repeat(10), "delay=800\n");
		IndexElement element = new IndexElement(null, "c", "slow", null, "OPT", "slow", "p", "procedure", "procedureLibrary");
		// The first procedure only supplies the work folder. The one returned carries params
		// naming the server, so dispatching it goes to that server.
		return new CACheProcedure(proc.getWorkDir(), new File(dir, "slow.csf"), new ProcedureParams(new String[] { new File(dir, "slow.csf").getPath() }, element, server));
	}

	/**
	 * Checks up to 600 times, 100 ms apart (about 60 s), and stops early once the condition holds.
	 * The final assertion makes a timeout fail with the message in what.
	 */
	static void waitFor(java.util.function.BooleanSupplier condition, String what) throws InterruptedException {
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(condition.getAsBoolean(), what);
	}

	@Test
	void enginesAreListedAndTheServerIsAddedInTheChooser() throws Exception {
		String server = connect(Protocol.QUEUE);
		IRemoteCalculationManager rcm = RemoteCalculationManagerFactory.get(server);
		EngineInfo[] engines = rcm.getEnginesInfo();
		assertEquals("ENGINE GAMESS 1", engines[0].toString());
		ProcedureDispatcher.getInstance().addRemote(server, rcm);
		assertTrue(ProcedureDispatcher.getInstance().isRemoteManagerAvailable(server));
		assertEquals(1, ProcedureDispatcher.getInstance().getEnginesInfo(server).length);

		assertEquals("Available plug-ins:\n * GAMESS - 1 process", addInChooser(Protocol.SSH, USER, "127.0.0.1", PASSWORD, null));
	}

	/** Adds a server in the chooser as a user does; returns what the chooser then tells. */
	static String addInChooser(Protocol protocol, String login, String host, String password, String certificatePassword) throws Exception {
		String added = protocol.getPrefix() + login + "@" + host;
		// Clearing any earlier entry first means the forString check below proves that the chooser
		// itself stored the credentials.
		CredentialsManager.getInstance().removeCredentials(added);
		// Opened through Gui.later, so this thread stays free to find the dialog by its title and
		// drive it.
		Gui.later(() -> new SelectServer(null, new SelectServerTest.Listener(), true).setVisible(true));
		Dialog chooser = Gui.dialog("Select Calculation Server");
		Gui.later(() -> Gui.button(chooser, "Add...").doClick());
		Dialog add = Gui.dialog("Add...");
		// Fields are taken in component order: 0 is the login, 1 the host, 2 the password and 4
		// the certificate password. Index 3 is left as it is.
		List<JTextField> fields = Gui.all(add, JTextField.class, f -> true);
		// Filling the fields on the event thread and waiting ensures they are set before OK is
		// clicked.
		SwingUtilities.invokeAndWait(() -> {
			Gui.find(add, javax.swing.JComboBox.class, c -> true).setSelectedItem(protocol);
			fields.get(0).setText(login);
			fields.get(1).setText(host);
			fields.get(2).setText(password);
			if (certificatePassword != null)
				fields.get(4).setText(certificatePassword);
		});
		Gui.later(() -> Gui.button(add, "OK").doClick());
		Dialog info = null;
		// Polls up to 300 times, 100 ms apart (about 30 s), for another showing dialog that holds
		// an option pane with a String message. That is the box the chooser shows after OK.
		for (int i = 0; i < 300 && info == null; i++) {
			Thread.sleep(100);
			for (java.awt.Window w : java.awt.Window.getWindows())
				if (w.isShowing() && w instanceof Dialog && w != chooser
						&& Gui.find((Dialog) w, javax.swing.JOptionPane.class, p -> p.getMessage() instanceof String) != null)
					info = (Dialog) w;
		}
		assertNotNull(info);
		String message = Gui.message(info);
		Dialog shown = info;
		SwingUtilities.invokeAndWait(shown::dispose);
		// The label list is passed as the failure message, so a miss shows what the chooser
		// actually lists.
		assertTrue(SelectServerTest.labels(chooser).contains(added), SelectServerTest.labels(chooser).toString());
		assertNotNull(CredentialsManager.getInstance().forString(added));
		// Cancel closes the chooser, so the next caller opens a fresh one.
		Gui.click(Gui.button(chooser, "Cancel"));
		return message;
	}

	@Test
	void runningRemoteExperimentsAreTerminated(@TempDir(cleanup = CleanupMode.NEVER) File dir) throws Exception {
		WELVITIXPreferences.setDebugModeEnabled(false);
		String ssh = connect(Protocol.SSH);
		CACheProcedure killed = slowProcedure(new File(dir, "a"), ssh);
		LocalExecutionTest.Recorder killRecorder = new LocalExecutionTest.Recorder();
		killed.addProcedureListener(killRecorder);
		ProcedureDispatcher.getInstance().runProcedure(killed, false);
		// The remote folder named by the procedure ID must already exist when runProcedure
		// returns.
		assertTrue(new File(SERVER, "tmp/" + killed.getID()).isDirectory());
		// Waiting for STARTED makes the termination hit a step that is actually running.
		waitFor(() -> killed.getState() == ProcedureState.STARTED, "started");
		// KILL_AND_DISCARD_FILES must lead to CANCELLED, heard as "cancelled", and the remote
		// folder must vanish. The folder is polled because its removal may lag.
		ProcedureDispatcher.getInstance().terminateProcedure(killed, TerminateMethod.KILL_AND_DISCARD_FILES);
		killRecorder.await();
		assertTrue(killRecorder.heard.contains("cancelled"), killRecorder.heard.toString());
		assertEquals(ProcedureState.CANCELLED, killed.getState());
		waitFor(() -> !new File(SERVER, "tmp/" + killed.getID()).exists(), "remote folder removed");

		// The second run goes over the queue protocol and uses STOP_AND_RETURN_FILES. It must
		// record STOPPED, and the log returned into b/slow.io must end with ", stopped".
		String queue = connect(Protocol.QUEUE);
		CACheProcedure stopped = slowProcedure(new File(dir, "b"), queue);
		LocalExecutionTest.Recorder stopRecorder = new LocalExecutionTest.Recorder();
		stopped.addProcedureListener(stopRecorder);
		ProcedureDispatcher.getInstance().runProcedure(stopped, false);
		waitFor(() -> stopped.getState() == ProcedureState.STARTED, "started");
		ProcedureDispatcher.getInstance().terminateProcedure(stopped, TerminateMethod.STOP_AND_RETURN_FILES);
		stopRecorder.await();
		// whenHappened is null if STOPPED was never reached. The procedure log is printed on
		// failure.
		assertNotNull(stopped.whenHappened(ProcedureState.STOPPED), stopped.getLog().toString());
		String log = Files.readString(new File(dir, "b/slow.io/gamess.log").toPath());
		assertTrue(log.trim().endsWith(", stopped"), log);
	}

	@Test
	void detachedExperimentsAreRetrievedAndListed(@TempDir(cleanup = CleanupMode.NEVER) File dir) throws Exception {
		WELVITIXPreferences.setDebugModeEnabled(false);
		String ssh = connect(Protocol.SSH);
		com.welvitix.proxy.WorkspaceProxyContainer.setWorkspaceProxy(new com.welvitix.proxy.WorkspaceProxy());
		CACheProcedure proc = slowProcedure(dir, ssh);
		LocalExecutionTest.Recorder recorder = new LocalExecutionTest.Recorder();
		proc.addProcedureListener(recorder);
		ProcedureDispatcher.getInstance().runProcedure(proc, false);
		// Right after submission, the status map from the server must already hold the procedure
		// ID as a key.
		Map<String, StateDate> status = ProcedureDispatcher.getInstance().getProcedureStatus(null, ssh);
		assertTrue(status.containsKey(proc.getID()), status.toString());
		// Detaching only after the remote state reports processing ensures a job is really running
		// on the server when the client lets go.
		waitFor(() -> proc.getRemoteState() != null && proc.getRemoteState().getState().isBeingProcessed(), "running on the server");
		ProcedureDispatcher.getInstance().detach(proc);
		waitFor(() -> proc.getState() == ProcedureState.DETACHED, "detached");
		ManagedProcedures.getInstance().serializeProcedures();

		// a new run reads the managed procedures from remoteprocs.ser, detached
		java.lang.reflect.Field instance = ManagedProcedures.class.getDeclaredField("m_instance");
		// Nulling the private static m_instance makes getInstance build a new singleton. The new
		// singleton can only know the procedure from the file written by serializeProcedures.
		instance.setAccessible(true);
		instance.set(null, null);
		ManagedProcedure again = ManagedProcedures.getInstance().getManagedProcedure(proc.getID());
		assertNotNull(again, "saved in remoteprocs.ser");
		CACheProcedure restored = (CACheProcedure) again.getProcedure();
		assertEquals(ProcedureState.DETACHED, restored.getState());

		// restored is a new object read back from the file, so the recorder is attached to it
		// before retrieve, for await to hear its end.
		restored.addProcedureListener(recorder);
		ProcedureDispatcher.getInstance().retrieve(restored);
		recorder.await();
		assertEquals(ProcedureState.FINISHED, restored.getState());
		// The log must start with "run: 30 atoms", showing that the whole output of the ten-water
		// input came back.
		assertTrue(Files.readString(new File(dir, "slow.io/gamess.log").toPath()).startsWith("run: 30 atoms"));
	}

	@Test
	void toolboxMainSubmitsAndWatchesAJob() throws Exception {
		connect(Protocol.QUEUE);
		// The job script sleeps 3 s, long enough to be seen RUNNING once and then gone.
		File job = new File(SERVER, "tmp/workDir/start.sh");
		job.getParentFile().mkdirs();
		Files.writeString(job.toPath(), "sleep 3\n");
		// Hands the work folder to USER, and waitFor blocks until chown ends, before the toolbox
		// runs.
		new ProcessBuilder("chown", "-R", USER, job.getParent()).start().waitFor();
		// Host, user and known-hosts file reach SSHToolbox.main only through these system
		// properties.
		System.setProperty("welvitix.ssh.host", "localhost");
		System.setProperty("welvitix.ssh.user", USER);
		System.setProperty("welvitix.ssh.knownHosts", new File(WELVITIXPreferences.getCACheUserPath(), "known_hosts.txt").getPath());
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Output is captured. The finally block restores System.out and deletes workDir even if
		// main throws.
		System.setOut(new PrintStream(out, true));
		try {
			SSHToolbox.main(new String[0]);
		} finally {
			System.setOut(old);
			com.commonplatform.plugin.Procedures.deleteDirectory(job.getParentFile());
		}
		// Expected output: "Submitted, jobID = N, exit status = 0", then a RUNNING line for N, and
		// last "No stat for N". For ID 17 the last line is "No stat for 17".
		String[] lines = out.toString().trim().split("\n");
		java.util.regex.Matcher submitted = java.util.regex.Pattern.compile("Submitted, jobID = (\\d+), exit status = 0").matcher(lines[0]);
		assertTrue(submitted.matches(), out.toString());
		assertTrue(lines[1].startsWith("jobID " + submitted.group(1) + ", state RUNNING"), out.toString());
		assertEquals("No stat for " + submitted.group(1), lines[lines.length - 1]);
	}

	@Test
	void remoteBatchIsSubmittedAndStopped(@TempDir(cleanup = CleanupMode.NEVER) File dir) throws Exception {
		WELVITIXPreferences.setDebugModeEnabled(false);
		// Both don't-show preferences are turned off, so the submitted and stopped dialogs do
		// appear.
		WELVITIXPreferences.setBooleanPreference("DO_NOT_SHOW_REMOTE_BATCH_STOPPED", false, 2);
		WELVITIXPreferences.setBooleanPreference("DO_NOT_SHOW_BATCH_SUBMITTED", false, 2);
		String queue = connect(Protocol.QUEUE);
		File library = new File(dir, "library");
		library.mkdirs();
		Files.writeString(new File(library, "SLOW.xml").toPath(), "<procedure id=\"SLOW\"><step engine=\"GAMESS\" settings=\"slow.set\"/></procedure>");
		Files.writeString(new File(library, "slow.set").toPath(), "delay=1000\n");
		IndexElement slow = new IndexElement(library.getPath(), "c", "slow", null, "SLOW", "slow", "p", "procedure", "procedureLibrary");
		List<File> samples = List.of(new File(dir, "a.csf"), new File(dir, "b.csf"));
		for (File sample : samples)
			Files.writeString(sample.toPath(), LocalExecutionTest.WATER.repeat(10));
		ProcedureParams params = new ProcedureParams(new String[] { samples.get(0).getPath() }, slow, queue);
		// The one-slot array lets the lambda hand back the instance that getInstance made on the
		// event thread.
		MassiveProcedureProcessor[] processor = new MassiveProcedureProcessor[1];
		SwingUtilities.invokeAndWait(() -> processor[0] = MassiveProcedureProcessor.getInstance(samples, params, null,
				Map.of("GAMESS", new EngineInfo("GAMESS", 1)), 1));
		// Two input files sent to a queue server must select REMOTELY_INPUT_FILES.
		assertEquals(MassiveProcedureProcessor.UseCase.REMOTELY_INPUT_FILES, processor[0].getUseCase());
		processor[0].execute();
		// Waits up to 120 s for submission. Stop must still be offered afterwards, because the
		// jobs keep running on the server.
		processor[0].get(120, java.util.concurrent.TimeUnit.SECONDS);
		assertTrue(processor[0].isStopAvailable());
		Dialog submitted = Gui.dialog("Experiments"); // the jobs go on in the background
		Gui.click(Gui.button(submitted, "OK"));

		// Started through Gui.later, so this thread can wait for the dialog that stopping opens.
		Gui.later(() -> processor[0].stopCalculations(true));
		Dialog stopped = null;
		// Up to 12 tries, each through Gui.dialog's own wait. The text area must report both
		// experiments as stopped.
		for (int i = 0; i < 12 && stopped == null; i++)
			stopped = Gui.dialog("Experiments");
		assertNotNull(stopped);
		assertTrue(Gui.find(stopped, javax.swing.JTextArea.class, t -> t.getText().contains("2 remote experiments were stopped.")) != null);
		Dialog shown = stopped;
		Gui.click(Gui.button(shown, "OK"));
		// experimentList is private and is read by reflection to check each submitted job.
		java.lang.reflect.Field field = MassiveProcedureProcessor.class.getDeclaredField("experimentList");
		field.setAccessible(true);
		@SuppressWarnings("unchecked")
		List<CACheProcedure> experiments = (List<CACheProcedure>) field.get(processor[0]);
		for (CACheProcedure experiment : experiments) {
			// Every experiment must end CANCELLED and lose its remote folder. After that, stop is
			// no longer offered.
			waitFor(() -> experiment.getState().isDone(), "ended");
			assertEquals(ProcedureState.CANCELLED, experiment.getState());
			waitFor(() -> !new File(SERVER, "tmp/" + experiment.getID()).exists(), "remote folder removed");
		}
		assertFalse(processor[0].isStopAvailable());
	}
}
