/*
 * Runs procedures on this machine through LocalProcedureManager and the stub engine. Tests check
 * the listener events, states, completion codes, output lines and the files that come back. The
 * procedure helper writes a sample and a work folder holding a one-step procedure file, its
 * settings and a copy of the sample; tests submit that procedure with a Recorder and wait on its
 * latch. Other tests cover terminating queued and running procedures, reading procedures from a
 * library folder, restoring saved managed procedures, and Java serialization of events and
 * procedures.
 */
package com.welvitix.procedure;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

import com.commonplatform.iplugin.IComputeEngine.TerminateMethod;
import com.commonplatform.iplugin.IComputeEngine.TransferrableFiles;
import com.commonplatform.plugin.PluginManager;
import com.commonplatform.plugin.Procedure;
import com.commonplatform.plugin.ProcedureData;
import com.commonplatform.plugin.ProcedureEvent;
import com.commonplatform.plugin.ProcedureEventType;
import com.commonplatform.plugin.ProcedureState;
import com.commonplatform.plugin.Procedures;
import com.welvitix.install.License;

class LocalExecutionTest {

	/**
	 * The three atoms have the coordinate mean (0.24, 0.31, 0): x = (0 + 0.96 − 0.24) / 3 = 0.24
	 * and y = 0.93 / 3 = 0.31. That is the shift the tests expect in returned samples.
	 */
	static final String WATER = "O 0.0 0.0 0.0\nH 0.96 0.0 0.0\nH -0.24 0.93 0.0\n";

	/**
	 * Records what a procedure's listeners hear, and lets a test wait for its end. The program
	 * deletes a work folder after its listeners heard of the end, so these tests leave their
	 * temporary folders in place rather than race it.
	 */
	static class Recorder extends CACheProcedureAdapter {
		/**
		 * Synchronized lists let the test thread read entries that listener calls add from other
		 * threads.
		 */
		final List<String> heard = Collections.synchronizedList(new ArrayList<>());
		final List<String> output = Collections.synchronizedList(new ArrayList<>());
		/**
		 * The latch counts down once on finished, failed or cancelled, so await returns at the
		 * first end, whichever kind it is.
		 */
		final CountDownLatch ended = new CountDownLatch(1);
		String reason;

		public void procedureStarted(CACheProcedure e) {
			heard.add("started");
		}

		public void handleOutput(String msg) {
			output.add(msg);
		}

		public void procedureFinished(CACheProcedure e) {
			heard.add("finished");
			ended.countDown();
		}

		public void procedureFailed(CACheProcedure e, String reason) {
			heard.add("failed");
			this.reason = reason;
			ended.countDown();
		}

		public void procedureCancelled(CACheProcedure e) {
			heard.add("cancelled");
			ended.countDown();
		}

		void await() throws InterruptedException {
			// Waits up to 120 seconds and, if no end arrived, fails with what was heard so far.
			assertTrue(ended.await(120, TimeUnit.SECONDS), "procedure did not end: " + heard);
		}
	}

	/** A one-step GAMESS procedure prepared in its work folder beside the sample. */
	static CACheProcedure procedure(File dir, String name, String sample, String settings) throws Exception {
		File input = new File(dir, name);
		Files.writeString(input.toPath(), sample);
		// The work folder is named after the sample plus .work. It holds OPT.xml, which names one
		// engine step and its settings file, the settings themselves, and a copy of the sample.
		File work = new File(dir, name + ".work");
		work.mkdirs();
		Files.writeString(new File(work, "OPT.xml").toPath(), "<procedure id=\"OPT\"><step engine=\"GAMESS\" settings=\"gamess.set\"/></procedure>");
		Files.writeString(new File(work, "gamess.set").toPath(), settings);
		Files.copy(input.toPath(), new File(work, name).toPath());
		return new CACheProcedure(work, input, null);
	}

	static LocalProcedureManager manager() {
		return new LocalProcedureManager(PluginManager.getInstance());
	}

	@Test
	void procedureRunsThroughTheEngineAndReturnsItsResults(@TempDir(cleanup = CleanupMode.NEVER) File dir) throws Exception {
		CACheProcedure proc = procedure(dir, "water.csf", WATER, "title=opt\n");
		Recorder recorder = new Recorder();
		manager().submit(proc, recorder);
		recorder.await();

		assertEquals(List.of("started", "finished"), recorder.heard);
		assertEquals(ProcedureState.FINISHED, proc.getState());
		// The expected lines show the settings title opt and a process count of 1 reaching the
		// engine, and the engine's own output passed on to the listener.
		assertTrue(recorder.output.contains("[2]GAMESS opt on water.csf with 1 processes"), recorder.output.toString());
		assertTrue(recorder.output.contains("[1]atom O"));
		assertEquals(0, proc.getCompletionCode());
		// The final output map sends the sample's own path back as a CSF file, so the result
		// replaces the input.
		assertEquals(TransferrableFiles.CSF, proc.getFinalOutputFiles().get(new File(dir, "water.csf")));

		List<String> moved = Files.readAllLines(new File(dir, "water.csf").toPath());
		// The oxygen has moved from the origin by minus the centre (0.24, 0.31, 0).
		assertEquals("O -0.2400 -0.3100 0.0000", moved.get(0));
		String log = Files.readString(new File(dir, "water.io/gamess.log").toPath());
		assertTrue(log.startsWith("opt: 3 atoms {H=2, O=1}, processes 1"), log);
		// the work folder goes once the listeners have heard of the end
		for (int i = 0; i < 50 && proc.getWorkDir().exists(); i++)
			Thread.sleep(100);
		assertFalse(proc.getWorkDir().exists(), "work folder removed after success");
	}

	@Test
	void resultsThatCannotBeMovedFailTheProcedureAndStayInItsWorkFolder(@TempDir(cleanup = CleanupMode.NEVER) File dir) throws Exception {
		// A plain file already named water.io keeps the results folder from being created.
		Files.writeString(new File(dir, "water.io").toPath(), "a file where the results folder would go");
		CACheProcedure proc = procedure(dir, "water.csf", WATER, "title=opt\n");
		Recorder recorder = new Recorder();
		manager().submit(proc, recorder);
		recorder.await();

		assertEquals(List.of("started", "failed"), recorder.heard);
		assertEquals(ProcedureState.FAILED, proc.getState());
		assertTrue(recorder.output.contains("[3]Cannot create output folder " + new File(dir, "water.io").getPath()), recorder.output.toString());
		// An empty task on the event thread makes the test wait until the end handling queued
		// there has run. The check below then sees the work folder as that handling left it.
		javax.swing.SwingUtilities.invokeAndWait(() -> {}); // the end's handling is over
		assertTrue(new File(proc.getWorkDir(), "gamess.log").isFile(), "unmoved results kept");
	}

	@Test
	void failingStepReportsFailure(@TempDir(cleanup = CleanupMode.NEVER) File dir) throws Exception {
		// A sample with no atom lines makes the engine exit with 1. That exit value becomes both
		// the failure reason and the completion code.
		CACheProcedure proc = procedure(dir, "empty.csf", "nothing here\n", "title=opt\n");
		Recorder recorder = new Recorder();
		manager().submit(proc, recorder);
		recorder.await();

		assertEquals(List.of("started", "failed"), recorder.heard);
		assertEquals(ProcedureState.FAILED, proc.getState());
		assertEquals("The engine ended with exit value 1", recorder.reason);
		assertEquals(1, proc.getCompletionCode());
		assertTrue(recorder.output.contains("[1]no atoms in empty.csf"));
	}

	@Test
	void queuedAndRunningProceduresCanBeTerminated(@TempDir(cleanup = CleanupMode.NEVER) File dir) throws Exception {
		LocalProcedureManager manager = manager();
		// One more procedure is submitted than there are calculation threads, so the last one
		// stays queued while the others run. With 4 workers, m0 to m3 run and m4 waits.
		int workers = CACheProcedureManager.getCalcThreadCount(License.DEFAULT_CLIENT_CORE_LIMIT);
		// The delay setting and the 20-fold sample keep the running procedures busy long enough to
		// be terminated while they run.
		String slow = "delay=300\n";
		String many = WATER.repeat(20);
		List<CACheProcedure> running = new ArrayList<>();
		List<Recorder> recorders = new ArrayList<>();
		for (int i = 0; i < workers + 1; i++) {
			CACheProcedure proc = procedure(dir, "m" + i + ".csf", many, slow);
			Recorder recorder = new Recorder();
			manager.submit(proc, recorder);
			running.add(proc);
			recorders.add(recorder);
		}
		// With every worker busy, the manager reports that it cannot take one more procedure.
		assertFalse(manager.isReadyForProcedure(1));
		CACheProcedure queued = running.get(workers);
		// Killing the queued procedure reports only cancelled, because it never started.
		manager.terminateProcedure(queued.getID(), TerminateMethod.KILL_AND_DISCARD_FILES);
		recorders.get(workers).await();
		assertEquals(List.of("cancelled"), recorders.get(workers).heard);
		assertEquals(ProcedureState.CANCELLED, queued.getState());

		// Polls for up to about five seconds until the first procedure has started, so the kill
		// reaches a running engine.
		for (int i = 0; i < 50 && running.get(0).getState() != ProcedureState.STARTED; i++)
			Thread.sleep(100);
		manager.terminateProcedure(running.get(0).getID(), TerminateMethod.KILL_AND_DISCARD_FILES);
		recorders.get(0).await();
		assertEquals(List.of("started", "cancelled"), recorders.get(0).heard);
		assertEquals(ProcedureState.CANCELLED, running.get(0).getState());

		// With one worker, only m0 ran and it is already cancelled. With more workers, every
		// running one but the last is killed and the last is stopped, which returns its files.
		// With 4 workers, m1 and m2 are killed and m3 is stopped; with 2, the kill loop runs no
		// times.
		if (workers > 1) {
			for (int i = 1; i < workers - 1; i++)
				manager.terminateProcedure(running.get(i).getID(), TerminateMethod.KILL_AND_DISCARD_FILES);
			CACheProcedure stopped = running.get(workers - 1);
			manager.terminateProcedure(stopped.getID(), TerminateMethod.STOP_AND_RETURN_FILES);
			recorders.get(workers - 1).await();
			assertEquals(ProcedureState.STOPPED, stopped.getState());
			// Stopping ends in the STOPPED state, yet the listeners hear cancelled.
			assertEquals(List.of("started", "cancelled"), recorders.get(workers - 1).heard);
			assertTrue(recorders.get(workers - 1).output.contains("[2]Stopped"));
			// The stopped run's log is returned to its .io folder and ends with the engine's
			// stopped note.
			String log = Files.readString(new File(dir, "m" + (workers - 1) + ".io/gamess.log").toPath());
			assertTrue(log.trim().endsWith(", stopped"), log);
		}
		// Once every procedure has ended, none are still managed.
		assertEquals(0, manager.getManagedProceduresCount());
	}

	@Test
	void procedureIsRetrievedFromTheLibraryAndParsed(@TempDir(cleanup = CleanupMode.NEVER) File dir) throws Exception {
		File library = new File(dir, "install/Procedures/TWO");
		library.mkdirs();
		// The first step sets processes and the second sets nodes, and the parse must carry both
		// into the step data.
		Files.writeString(new File(library, "TWO.xml").toPath(), "<procedure id=\"TWO\">"
				+ "<step engine=\"GAMESS\" settings=\"a.set\" processes=\"2\"/><step engine=\"GAMESS\" settings=\"b.set\" nodes=\"3\"/></procedure>");
		Files.writeString(new File(library, "a.set").toPath(), "title=a\n");
		Files.writeString(new File(library, "b.set").toPath(), "title=b\n");

		File work = new File(dir, "work");
		// retrieveProcedure copies the library folder named by the id into the given work folder
		// and returns that folder.
		assertEquals(work, Procedures.retrieveProcedure("TWO", null, new File(dir, "install"), work));
		ProcedureData data = Procedures.parseProcedure(Procedures.findFile(work, "xml"));
		assertEquals(2, data.getSteps().length);
		assertEquals("GAMESS", data.getSteps()[0].getEngineName());
		assertEquals(2, data.getSteps()[0].getNumberOfRequestedProcesses());
		assertEquals(3, data.getSteps()[1].getNumberOfRequestedNodes());
		assertEquals("b.set", data.getSteps()[1].getFile(TransferrableFiles.SETTINGS));
		assertTrue(new File(work, "b.set").isFile());

		File other = new File(dir, "other");
		other.mkdirs();
		// Only the steps' settings files are copied, giving two files in the other folder.
		Procedures.retrieveParametersFiles(data.getSteps(), new File(dir, "install"), other);
		assertEquals(2, other.list().length);
		// An id with no library folder throws IOException.
		assertThrows(java.io.IOException.class, () -> Procedures.retrieveProcedure("NONE", null, new File(dir, "install"), null));
		Procedures.deleteDirectory(work);
		assertFalse(work.exists());
	}

	@Test
	void savedProceduresAreReadOnceWhenAReadIsRetried(@TempDir(cleanup = CleanupMode.NEVER) File dir) throws Exception {
		CACheProcedure proc = procedure(dir, "water.csf", WATER, "title=opt\n");
		// The file follows the saved layout of a count followed by that many objects. It claims 2
		// but holds one procedure and then an int.
		try (ObjectOutputStream out = new ObjectOutputStream(new java.io.FileOutputStream(new File(dir, "procedures.ser")))) {
			out.writeInt(2);
			out.writeObject(new ManagedProcedure(proc, true));
			out.writeInt(7); // not an object: the second read fails, and so does every retry
		}
		// Only the one readable procedure is restored, and retrying the failing read adds no
		// second copy of it.
		assertEquals(1, new ManagedProcedures(dir).size());
	}

	@SuppressWarnings("unchecked")
	static <T> T roundTrip(T object) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(object);
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			return (T) in.readObject();
		}
	}

	@Test
	void eventsAndProceduresSurviveSerialization(@TempDir(cleanup = CleanupMode.NEVER) File dir) throws Exception {
		// An event made without arguments has the POISON type.
		assertEquals(ProcedureEventType.POISON, new ProcedureEvent().getType());
		ProcedureEvent event = new ProcedureEvent("id1", "GAMESS", ProcedureEventType.FINISHED);
		event.put("Compute Engine exit value", 0);
		event.put("Output files", new java.util.HashMap<>(java.util.Map.of(new File("a.csf"), TransferrableFiles.CSF)));
		event.getProcedureLog().put(ProcedureState.STARTED, new java.util.Date(5));
		ProcedureEvent back = roundTrip(event);
		assertEquals(ProcedureEventType.FINISHED, back.getType());
		assertEquals("id1", back.getProcedureID());
		assertEquals(0, back.get("Compute Engine exit value"));
		assertEquals(TransferrableFiles.CSF, ((java.util.Map<?, ?>) back.get("Output files")).get(new File("a.csf")));
		assertEquals(new java.util.Date(5), back.getProcedureLog().get(ProcedureState.STARTED));

		CACheProcedure proc = procedure(dir, "water.csf", WATER, "title=opt\n");
		// The copy constructor gives a procedure whose steps can change without touching the
		// original, as the next check shows.
		Procedure copy = new Procedure(proc);
		copy.getStep(0).setNumberOfRequestedProcesses(4);
		assertEquals(1, proc.getStep(0).getNumberOfRequestedProcesses());
		CACheProcedure procBack = roundTrip(proc);
		assertEquals(proc.getID(), procBack.getID());
		// A procedure read back is in the CREATED state and keeps its id, library id and main
		// input name.
		assertEquals(ProcedureState.CREATED, procBack.getState());
		assertEquals("OPT", procBack.getLibraryID());
		assertEquals("water.csf", procBack.getMainInputFileName());
		assertEquals(4, ((Procedure) roundTrip(copy)).getStep(0).getNumberOfRequestedProcesses());
	}
}
