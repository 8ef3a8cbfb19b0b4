/*
 * Drives the command-line batch runner end to end. Most tests start the application in a separate
 * JVM through java, which feeds standard input, collects the merged output and returns it with the
 * exit value. Those tests copy the shipped examples into a temporary folder, run a YAML script of
 * batch experiment commands, and check the console summary, the logs of each sample and the
 * rewritten samples. The install folder comes from the welvitix.install system property. The user
 * folder is passed to the child as welvitix.user, so each run gets its own settings. The last test
 * builds a batch command's procedure inside this JVM instead.
 */
package com.welvitix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.commonplatform.plugin.EngineInfo;
import com.commonplatform.plugin.PluginManager;
import com.welvitix.procedure.CACheProcedure;
import com.welvitix.procedure.ProcedureDispatcher;
import com.welvitix.scripting.BatchExperimentWorkdirOnlyCommand;

public class ScriptRunnerTest {

	/** Runs the program as its users do, in a JVM of its own; returns exit value and output. */
	public static Object[] run(File workDir, File user, String... args) throws Exception {
		return runWithInput(workDir, user, "", args);
	}

	/** The same, with the given text on the program's standard input. */
	public static Object[] runWithInput(File workDir, File user, String input, String... args) throws Exception {
		return java(workDir, user, input, List.of(), "com.welvitix.CACheApplication", args);
	}

	/** Runs a main class with the test's class path and extra JVM options. */
	public static Object[] java(File workDir, File user, String input, List<String> options, String mainClass, String... args) throws Exception {
		// The child uses this JVM's java binary and class path, so it sees the same classes as the
		// test. Headless mode keeps it from needing a display.
		List<String> command = new java.util.ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Dwelvitix.install=" + System.getProperty("welvitix.install"), "-Dwelvitix.user=" + user.getAbsolutePath(),
				"-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path")));
		command.addAll(options);
		command.add(mainClass);
		command.addAll(List.of(args));
		// Standard error is merged into the output, so error messages appear in the one string the
		// tests search.
		Process process = new ProcessBuilder(command).directory(workDir).redirectErrorStream(true).start();
		process.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
		// Closing standard input ends the program's input after the given text. With the empty
		// input of run, the program sees end of input at once.
		process.getOutputStream().close();
		// The output is read to its end before waiting, so a child that writes more than the pipe
		// holds is not left blocked with nobody draining it.
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// A child still alive after 300 seconds fails the test instead of hanging it.
		assertTrue(process.waitFor(300, TimeUnit.SECONDS));
		// Callers read element 0 as the exit value, an Integer, and element 1 as the whole output.
		return new Object[] { process.exitValue(), output };
	}

	@Test
	void scriptRunsEveryExperimentHere(@TempDir File dir) throws Exception {
		// The examples folder lies beside the install folder. Copying it keeps the run's work
		// folders and rewritten samples out of the source tree.
		FileUtils.copyDirectory(new File(System.getProperty("welvitix.install"), "../examples"), dir);
		Object[] result = run(dir, new File(dir, "user"), "project", "batch.yaml");
		String output = (String) result[1];
		assertEquals(0, result[0], output);
		assertTrue(output.contains("water.csf [GAMESS_CENTRE] finished"), output);
		assertTrue(output.contains("methane.csf [GAMESS_CENTRE_TWICE] finished"), output);
		assertTrue(output.contains("[2]GAMESS check on methane.csf with 1 processes"), output);
		assertTrue(output.trim().endsWith("2 of 2 experiments finished"), output);

		// The first line of the log records the step name, the atom count and element tally, the
		// process count and the centre that was found.
		String waterLog = Files.readString(new File(dir, "project/water.tmp/gamess.log").toPath());
		assertTrue(waterLog.startsWith("centre: 3 atoms {H=2, O=1}, processes 1, centre 0.2400 0.3100 0.0000"), waterLog);
		List<String> methaneLog = Files.readAllLines(new File(dir, "project/methane.tmp/gamess.log").toPath());
		// The two-step procedure writes one log line per step. The second step finds a centre of
		// zero, so it worked on the first step's centred output, which is also what the sample now
		// holds.
		assertEquals(2, methaneLog.size());
		assertTrue(methaneLog.get(0).startsWith("centre: 5 atoms {C=1, H=4}, processes 1, centre 1.0000 1.0000 1.0000"), methaneLog.get(0));
		assertTrue(methaneLog.get(1).startsWith("check: 5 atoms {C=1, H=4}, processes 1, centre 0.0000 0.0000 0.0000"), methaneLog.get(1));
		assertEquals("C 0.0000 0.0000 0.0000", Files.readAllLines(new File(dir, "project/methane.tmp/methane.csf").toPath()).get(0));
	}

	/** One batch experiment command of a script, in the chemical sample category. */
	public static String experiment(String sample, String procedure, String server) {
		// The text is one YAML list item whose indented keys are the command's fields. Tests
		// concatenate several items to build a script.
		return "- batch experiment workdir only:\n    sample path: " + sample + "\n    category name: chemical sample\n"
				+ "    property name: optimized geometry\n    procedure name: " + procedure + "\n    server: " + server + "\n";
	}

	@Test
	void mistakesInTheScriptFailTheirExperimentsAndTheRestRun(@TempDir File dir) throws Exception {
		FileUtils.copyDirectory(new File(System.getProperty("welvitix.install"), "../examples/project"), new File(dir, "project"));
		String refusing = "queue://welvitix@localhost";
		// Each of the five experiments meets a different outcome: an unknown procedure name, a
		// sample that does not exist, two on a queue server that the stored wrong password cannot
		// reach, and one that runs.
		Files.writeString(new File(dir, "script.yaml").toPath(), experiment("water.csf", "no such thing", "localhost")
				+ experiment("missing.csf", "centred geometry", "localhost") + experiment("water.csf", "centred geometry", refusing)
				+ experiment("water.csf", "centred geometry", refusing) + experiment("methane.csf", "centred geometry", "localhost"));
		File user = Restart.userWithServer(new File(dir, "user"), Protocol.QUEUE, "welvitix", "wrong password", null);
		// Restart.MASTER is typed as a single line on the program's standard input.
		Object[] result = runWithInput(dir, user, Restart.MASTER + "\n", "project", "script.yaml");
		String output = (String) result[1];
		// One failed experiment is enough to make the exit value 1, even though the last
		// experiment finished.
		assertEquals(1, result[0], output);
		assertTrue(output.contains("water.csf: no procedure \"no such thing\""), output);
		assertTrue(output.contains("missing.csf: no such sample"), output);
		assertFalse(new File(dir, "project/missing.tmp").exists());
		// Splitting on the message gives one more piece than it has occurrences. This checks the
		// message is printed once, although two experiments use that server.
		assertEquals(1, output.split(refusing + ": cannot connect", -1).length - 1, output);
		assertTrue(output.contains("methane.csf [GAMESS_CENTRE] finished"), output);
		assertTrue(output.trim().endsWith("1 of 5 experiments finished"), output);
		// A login that failed leaves no saved credentials for that server.
		assertFalse(Files.readString(new File(user, "credentials.properties").toPath()).contains("welvitix@localhost"), "asked again next run");
	}

	@Test
	void parallelStepsRequestTheEnginesProcesses(@TempDir File dir) throws Exception {
		// This test builds procedures inside this JVM, so it sets the dispatcher's plugin manager
		// itself before getProcedure is called.
		ProcedureDispatcher.setPluginManager(PluginManager.getInstance());
		FileUtils.copyDirectory(new File(System.getProperty("welvitix.install"), "../examples/project"), dir);
		// The test expects the 3 in the engine info to reach every step's requested processes when
		// the last constructor argument is true, and 1 when it is false.
		Map<String, EngineInfo> engines = Map.of("GAMESS", new EngineInfo("GAMESS", 3));
		CACheProcedure parallel = new BatchExperimentWorkdirOnlyCommand("methane.csf", "chemical sample", "optimized geometry",
				"centred geometry, checked", "localhost", true).getProcedure(dir.getPath(), engines);
		assertEquals(3, parallel.getStep(0).getNumberOfRequestedProcesses());
		assertEquals(3, parallel.getStep(1).getNumberOfRequestedProcesses());
		CACheProcedure serial = new BatchExperimentWorkdirOnlyCommand("water.csf", "chemical sample", "optimized geometry",
				"centred geometry", "localhost", false).getProcedure(dir.getPath(), engines);
		assertEquals(1, serial.getStep(0).getNumberOfRequestedProcesses());
	}
}
