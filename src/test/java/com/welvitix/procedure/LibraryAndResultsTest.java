/*
 * Covers the procedure library and the steps around a run. These include the three linked Swing
 * lists of categories, properties and procedures, filtering by available engines, editing the
 * library, per-step settings, backups and the return of results. They also include merging of
 * movie map files and a batch run with its progress dialog. Library selections change on the event
 * thread through invokeAndWait, so the dependent list has been refilled before it is read. Tests
 * that need their own index point welvitix.install at a temporary folder holding
 * Procedures/index<n>.xml, call getCopy(n), and restore the property in finally.
 */
package com.welvitix.procedure;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

import com.commonplatform.iplugin.IComputeEngine.TransferrableFiles;
import com.commonplatform.plugin.PluginManager;
import com.commonplatform.plugin.ProcedureState;
import com.welvitix.Gui;
import com.welvitix.WELVITIXPreferences;

import stubs.engine.GamessEngine;

class LibraryAndResultsTest {

	/**
	 * Names are read from the list's model rather than from what it renders, so the result does
	 * not depend on Swing painting.
	 */
	static List<String> names(JList<IndexElement> list) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getModel().getSize(); i++)
			names.add(list.getModel().getElementAt(i).getName());
		return names;
	}

	@Test
	void libraryListsAreLinkedAndLookedUp() throws Exception {
		ProcedureLibrary library = ProcedureLibrary.getCopy();
		assertEquals(List.of("chemical sample"), names(library.getCategoryList()));
		// Selecting a category fills the property list, and selecting a property fills the
		// procedure list. The dependent lists are read only after these selections.
		SwingUtilities.invokeAndWait(() -> library.getCategoryList().setSelectedIndex(0));
		assertEquals(List.of("optimized geometry"), names(library.getPropertyList()));
		SwingUtilities.invokeAndWait(() -> library.getPropertyList().setSelectedIndex(0));
		assertEquals(List.of("centred geometry", "centred geometry, checked"), names(library.getProcedureList()));

		assertEquals("centred geometry, checked", library.getIndexElement("GAMESS_CENTRE_TWICE").getName());
		// A lookup by the three names finds the same element as a lookup by id. It returns null
		// when no procedure of that name exists under that category and property.
		IndexElement byNames = library.getIndexElement("chemical sample", "optimized geometry", "centred geometry");
		assertEquals("GAMESS_CENTRE", byNames.getId());
		assertEquals("optimized geometry", byNames.getPropertyName());
		assertNull(library.getIndexElement("chemical sample", "optimized geometry", "nothing"));
	}

	@Test
	void proceduresNeedingMissingEnginesAreFilteredOut(@TempDir(cleanup = CleanupMode.NEVER) File dir) throws Exception {
		File procedures = new File(dir, "Procedures");
		procedures.mkdirs();
		// Procedures A to E each name the engines they need in licensedProducts. Only the GAMESS
		// engine is available here, so B, C and E are dropped, while D, which names none, stays.
		Files.writeString(new File(procedures, "index5.xml").toPath(), "<PropertyIndex><category id=\"c\" name=\"chemical sample\">"
				+ "<property id=\"p\" name=\"optimized geometry\">"
				+ "<procedure id=\"A\" name=\"gamess\" licensedProducts=\"GAMESS\"/>"
				+ "<procedure id=\"B\" name=\"gaussian\" licensedProducts=\"GAUSSIAN\"/>"
				+ "<procedure id=\"C\" name=\"both\" licensedProducts=\"GAMESS,GAUSSIAN\"/>"
				+ "<procedure id=\"D\" name=\"any\"/></property>"
				+ "<property id=\"q\" name=\"energy\"><procedure id=\"E\" name=\"gaussian only\" licensedProducts=\"GAUSSIAN\"/></property>"
				+ "</category></PropertyIndex>");
		String install = System.getProperty("welvitix.install");
		System.setProperty("welvitix.install", dir.getPath());
		try {
			ProcedureLibrary library = ProcedureLibrary.getCopy(5);
			SwingUtilities.invokeAndWait(() -> library.getCategoryList().setSelectedIndex(0));
			// The energy property disappears together with E, its only procedure.
			assertEquals(List.of("optimized geometry"), names(library.getPropertyList()));
			SwingUtilities.invokeAndWait(() -> library.getPropertyList().setSelectedIndex(0));
			assertEquals(List.of("gamess", "any"), names(library.getProcedureList()));
			assertNull(library.getIndexElement("B"));
			// The engine names for A come from its licensedProducts attribute.
			assertArrayEquals(new String[] { "GAMESS" }, library.getEngineNames("A"));
		} finally {
			System.setProperty("welvitix.install", install);
		}
	}

	@Test
	void editedLibraryKeepsItsCategoriesApartAndCanBeFilteredAgain(@TempDir(cleanup = CleanupMode.NEVER) File dir) throws Exception {
		File procedures = new File(dir, "Procedures");
		procedures.mkdirs();
		// Both categories hold a property with the same id. This checks that choosing the second
		// category shows only that category's own procedure.
		Files.writeString(new File(procedures, "index6.xml").toPath(), "<PropertyIndex>"
				+ "<category id=\"a\" name=\"first\"><property id=\"e\" name=\"energy\"><procedure id=\"A\" name=\"a1\"/></property></category>"
				+ "<category id=\"b\" name=\"second\"><property id=\"e\" name=\"energy\"><procedure id=\"B\" name=\"b1\"/></property></category>"
				+ "</PropertyIndex>");
		// A truncated index file makes getCopy(7) return null rather than throw.
		Files.writeString(new File(procedures, "index7.xml").toPath(), "<PropertyIndex><category");
		String install = System.getProperty("welvitix.install");
		System.setProperty("welvitix.install", dir.getPath());
		try {
			assertNull(ProcedureLibrary.getCopy(7), "an index that cannot be read gives no library");
			ProcedureLibrary library = ProcedureLibrary.getCopy(6);
			SwingUtilities.invokeAndWait(() -> library.getCategoryList().setSelectedIndex(1));
			SwingUtilities.invokeAndWait(() -> library.getPropertyList().setSelectedIndex(0));
			assertEquals(List.of("b1"), names(library.getProcedureList()));
			org.dom4j.Element added = org.dom4j.DocumentHelper.createElement("procedure").addAttribute("id", "N").addAttribute("name", "new");
			// An added procedure goes into the selected property of the selected category, ahead
			// of the entries already there.
			SwingUtilities.invokeAndWait(() -> library.addProcedure(added, null));
			assertEquals(List.of("new", "b1"), names(library.getProcedureList()));

			SwingUtilities.invokeAndWait(library::deleteSelectedProcedure);
			// The added procedure is deleted first. Stripping with "first" then leaves only that
			// category in the list.
			SwingUtilities.invokeAndWait(() -> library.stripDocument("first", null));
			assertEquals(List.of("first"), names(library.getCategoryList()));
		} finally {
			System.setProperty("welvitix.install", install);
		}
	}

	@Test
	void settingsOfEachStepComeFromTheEngine() throws Exception {
		// Settings are parsed from the library entry of the two-step procedure, and the stub
		// engine supplies the settings object of each step.
		ProcedureSettings settings = ProcedureSettings.parse(ProcedureLibrary.getCopy().getIndexElement("GAMESS_CENTRE_TWICE"));
		assertEquals(2, settings.getCount());
		assertEquals("check.set", settings.getStep(1).getFile(TransferrableFiles.SETTINGS));
		assertEquals("centre", ((GamessEngine.Settings) settings.getSettings(0)).getProperty("title"));
		assertEquals("check", ((GamessEngine.Settings) settings.getSettings(1)).getProperty("title"));
		// The argument holds key=value pairs separated by semicolons, and every pair is applied to
		// every step: step 0 takes the title tuned and step 1 takes the delay 5.
		settings.adjustSettings("title=tuned; delay=5");
		assertEquals("tuned", ((GamessEngine.Settings) settings.getSettings(0)).getProperty("title"));
		assertEquals("5", ((GamessEngine.Settings) settings.getSettings(1)).getProperty("delay"));
	}

	@Test
	void resultsComeBackBesideTheInputWithABackup(@TempDir(cleanup = CleanupMode.NEVER) File dir) throws Exception {
		WELVITIXPreferences.setDebugModeEnabled(false);
		File sample = new File(dir, "water.csf");
		Files.writeString(sample.toPath(), LocalExecutionTest.WATER);
		IndexElement centre = ProcedureLibrary.getCopy().getIndexElement("GAMESS_CENTRE");
		// Building the procedure prepares its work folder beside the sample, named after the
		// sample with .tmp. It fills that folder with the procedure file and the step settings
		// from the library.
		CACheProcedure proc = new CACheProcedure(new ProcedureParams(new String[] { sample.getPath() }, centre, "localhost"), TransferrableFiles.CSF);
		proc.setCreateBackup(true);
		assertEquals(new File(dir, "water.tmp"), proc.getWorkDir());
		assertTrue(new File(proc.getWorkDir(), "GAMESS_CENTRE.xml").isFile());
		assertTrue(new File(proc.getWorkDir(), "centre.set").isFile());
		// With backups on, an undo copy of the sample is kept in the work folder under the
		// sample's name plus _copyForUndo.
		assertEquals("water.csf_copyForUndo", proc.getCopyForUndo().fileName);
		assertEquals(LocalExecutionTest.WATER, Files.readString(new File(proc.getWorkDir(), "water.csf_copyForUndo").toPath()));

		LocalExecutionTest.Recorder recorder = new LocalExecutionTest.Recorder();
		new LocalProcedureManager(PluginManager.getInstance()).submit(proc, recorder);
		recorder.await();
		assertEquals(ProcedureState.FINISHED, proc.getState());
		// After the run, the old sample is kept as water.csf.bak1 and the sample is replaced by
		// the centred result. The centre of WATER is (0.24, 0.31, 0), so the oxygen at the origin
		// moves to (−0.24, −0.31, 0).
		assertEquals(LocalExecutionTest.WATER, Files.readString(new File(dir, "water.csf.bak1").toPath()));
		assertEquals("O -0.2400 -0.3100 0.0000", Files.readAllLines(sample.toPath()).get(0));
		// The engine's log comes back into water.io beside the sample rather than staying in the
		// work folder.
		assertTrue(Files.readString(new File(dir, "water.io/gamess.log").toPath()).startsWith("centre: 3 atoms"));
		assertTrue(recorder.output.contains("[2]Updating the chemical sample"));
	}

	@Test
	void mapsAreMergedAsTheirHeadersSay(@TempDir(cleanup = CleanupMode.NEVER) File dir) throws Exception {
		File previous = new File(dir, "Dynamics1.map");
		File current = new File(dir, "restart.map");
		String nl = System.lineSeparator();
		StringBuilder binary = new StringBuilder();
		for (int i = 0; i < 9988; i++)
			binary.append((char) ('a' + i % 26));
		// The previous map has filler text before its MovieFrames header. The merge keeps that
		// filler as it is and rewrites only the header lines that follow it.
		Files.writeString(previous.toPath(), binary + "MMovieFrames\n\nMovieType 1\nTime ps 0.0 10.0 11\nStartFrames\nframeA1\nframeA2\n");
		Files.writeString(current.toPath(), "headerMovieFrames\r\nMovieType 1\nTime ps 10.0 14.0 5\nStartFrames\nframeB1\n");

		// The merged map is written into the previous file, which is also the value returned.
		assertSame(previous, MapMerger.mergeMaps(previous, current));
		// Time holds start, end and frame count. Eleven frames over 0 to 10 give a step of 1.0, so
		// 11 + 5 = 16 frames end at 0 + 15 × 1.0 = 15.0. Header lines end with the platform
		// separator while the frames keep their own line ends, and neither the current file's
		// header nor the previous file's blank line is copied.
		assertEquals(binary + "MMovieFrames" + nl + "MovieType 1" + nl + "Time ps 0.0 15.0 16" + nl + "StartFrames" + nl
				+ "frameA1\nframeA2\nframeB1\n", Files.readString(previous.toPath()));
	}

	@Test
	void batchOfSamplesRunsHereWithItsProgressDialog(@TempDir(cleanup = CleanupMode.NEVER) File dir) throws Exception {
		WELVITIXPreferences.setDebugModeEnabled(false);
		ProcedureDispatcher.setPluginManager(PluginManager.getInstance());
		List<File> samples = new ArrayList<>();
		// The three samples are copies of the same water sample, so each must end with the same
		// centred first line.
		for (String name : new String[] { "a.csf", "b.csf", "c.csf" }) {
			samples.add(new File(dir, name));
			Files.writeString(samples.get(samples.size() - 1).toPath(), LocalExecutionTest.WATER);
		}
		IndexElement centre = ProcedureLibrary.getCopy().getIndexElement("GAMESS_CENTRE");
		ProcedureParams params = new ProcedureParams(new String[] { samples.get(0).getPath() }, centre, "localhost");
		// a batch restored after a restart, never run here, does not block a new one
		java.lang.reflect.Field instance = MassiveProcedureProcessor.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		CACheProcedure earlier = LocalExecutionTest.procedure(dir, "earlier.csf", LocalExecutionTest.WATER, "title=r\n");
		ManagedProcedures.getInstance().getOrMakeManagedProcedure(earlier);
		new File(com.welvitix.Util.EXP_ENV_PATH).mkdirs();
		// The batch file in the experiment folder holds a use case, a count and that many
		// procedure ids. Here it names one managed procedure that was never submitted.
		try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(new java.io.FileOutputStream(new File(com.welvitix.Util.EXP_ENV_PATH, "batch.ser")))) {
			out.writeObject(MassiveProcedureProcessor.UseCase.REMOTELY_INPUT_FILES);
			out.writeInt(1);
			out.writeUTF(earlier.getID());
		}
		// Restoring from this file must yield an instance.
		assertNotNull(MassiveProcedureProcessor.getCurrentInstance(null));
		MassiveProcedureProcessor[] processor = new MassiveProcedureProcessor[1];

		// a remote batch whose first sample cannot be built has nothing to stop
		ProcedureParams remote = new ProcedureParams(new String[] { samples.get(0).getPath() }, centre, "queue://jdoe@localhost");
		// The missing first sample cannot be built, so a message dialog titled Experiments appears
		// before anything runs.
		Gui.later(() -> processor[0] = MassiveProcedureProcessor.getInstance(List.of(new File(dir, "missing.csf"), samples.get(0)), remote, null,
				java.util.Map.of(), 1));
		java.awt.Dialog refusal = Gui.dialog("Experiments");
		assertTrue(Gui.message(refusal).startsWith("The experiment could not be built"), Gui.message(refusal));
		SwingUtilities.invokeAndWait(refusal::dispose);
		// An empty task on the event thread makes the test wait until the work queued by dispose
		// has run.
		SwingUtilities.invokeAndWait(() -> {});
		assertFalse(processor[0].isStopAvailable());
		// Progress dialogs left open by the refused batch are closed, so the later check for a
		// showing dialog sees only the new batch's dialog.
		for (java.awt.Window w : java.awt.Window.getWindows())
			if (w instanceof com.welvitix.ProgressDialog)
				SwingUtilities.invokeAndWait(w::dispose);
		// The local batch receives the first engine info the plugin manager reports, under the
		// GAMESS key. With the localhost server its use case is LOCALLY_INPUT_FILES.
		SwingUtilities.invokeAndWait(() -> processor[0] = MassiveProcedureProcessor.getInstance(samples, params, null,
				java.util.Map.of("GAMESS", PluginManager.getInstance().getEnginesInfo(false, true)[0]), 1));
		assertEquals(MassiveProcedureProcessor.UseCase.LOCALLY_INPUT_FILES, processor[0].getUseCase());
		assertTrue(Gui.dialog("Batch Experiments") != null);
		processor[0].execute();
		// execute starts the SwingWorker, and get waits up to 60 seconds for it to finish and
		// throws on timeout.
		processor[0].get(60, java.util.concurrent.TimeUnit.SECONDS);

		for (File sample : samples) {
			assertEquals("O -0.2400 -0.3100 0.0000", Files.readAllLines(sample.toPath()).get(0));
			String base = sample.getName().replace(".csf", "");
			// Work folders are deleted after the end is reported, so each one is polled for up to
			// about five seconds before the check.
			for (int i = 0; i < 50 && new File(dir, base + ".tmp").exists(); i++)
				Thread.sleep(100);
			assertFalse(new File(dir, base + ".tmp").exists(), "work folder of " + base);
		}
		// the dialog closes when the last progress, which SwingWorker delivers on a timer, arrives
		for (int i = 0; i < 50 && progressShowing(); i++)
			Thread.sleep(100);
		assertFalse(progressShowing());
	}

	static boolean progressShowing() {
		for (java.awt.Window w : java.awt.Window.getWindows())
			if (w instanceof com.welvitix.ProgressDialog && w.isShowing())
				return true;
		return false;
	}
}
