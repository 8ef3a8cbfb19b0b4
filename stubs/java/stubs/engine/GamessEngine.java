/*
 * Stand-in for the GAMESS compute engine plug-in (an external quantum chemistry program that
 * cannot be had here). It does plain work on its input instead: it reads the chemical sample
 * (one atom a line, "symbol x y z"), counts the atoms by element, moves the molecule so that its
 * centre sits at the origin, writes the moved sample over the work folder's copy and appends what
 * it counted to gamess.log.
 */
package stubs.engine;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import com.commonplatform.iplugin.IComputeEngine;
import com.commonplatform.plugin.ProcedureStep;
import com.commonplatform.plugin.settings.SettingsBean;

public class GamessEngine implements IComputeEngine {

	public static final String LOG = "gamess.log";

	private File workDir;
	private Settings settings;
	private volatile TerminateMethod terminated;

	/** key=value lines; "delay" is the milliseconds spent on each atom. */
	public static class Settings extends Properties implements SettingsBean {

		private static final long serialVersionUID = 1L;

		/** Takes "key=value" pairs separated by semicolons. */
		@Override
		public void customize(String customization) {
			for (String pair : customization.split(";")) {
				String[] keyValue = pair.split("=", 2);
				if (keyValue.length == 2) {
					setProperty(keyValue[0].trim(), keyValue[1].trim());
				}
			}
		}
	}

	@Override
	public String getName() {
		return "GAMESS";
	}

	@Override
	public int getMaxProcesses() {
		return Runtime.getRuntime().availableProcessors();
	}

	@Override
	public void setWorkDirectory(File workDir) {
		this.workDir = workDir;
	}

	@Override
	public void setSettings(String settingsFile) {
		settings = new Settings();
		try {
			settings.load(Files.newBufferedReader(new File(workDir, settingsFile).toPath()));
		} catch (IOException e) {
			throw new IllegalArgumentException("Cannot read settings " + settingsFile, e);
		}
	}

	@Override
	public SettingsBean getSettingsBean() {
		return settings;
	}

	@Override
	public int execute(ProcedureStep step, String[] inputFileNames, Reporter reporter, Map<File, TransferrableFiles> outputFiles) throws Exception {
		File sample = new File(inputFileNames[0]).isAbsolute() ? new File(inputFileNames[0]) : new File(workDir, inputFileNames[0]);
		File log = new File(workDir, LOG);
		String title = settings == null ? "run" : settings.getProperty("title", "run");
		long delay = settings == null ? 0 : Long.parseLong(settings.getProperty("delay", "0"));
		reporter.report(MessageChannel.TASK_STATUS, "GAMESS " + title + " on " + sample.getName() + " with "
				+ step.getNumberOfRequestedProcesses() + " processes");

		List<String[]> atoms = new ArrayList<String[]>();
		for (String line : Files.readAllLines(sample.toPath(), StandardCharsets.UTF_8)) {
			String[] fields = line.trim().split("\\s+");
			if (fields.length == 4) {
				atoms.add(fields);
			}
		}
		if (atoms.isEmpty()) {
			append(log, title + ": no atoms in " + sample.getName() + "\n");
			outputFiles.put(log, TransferrableFiles.CUSTOM);
			reporter.report(MessageChannel.DETAILS, "no atoms in " + sample.getName());
			return 1;
		}

		Map<String, Integer> counts = new TreeMap<String, Integer>();
		double[] centre = new double[3];
		for (String[] atom : atoms) {
			if (terminated == TerminateMethod.KILL_AND_DISCARD_FILES) {
				return -1;
			}
			if (terminated == TerminateMethod.STOP_AND_RETURN_FILES) {
				break;
			}
			counts.merge(atom[0], 1, Integer::sum);
			for (int i = 0; i < 3; i++) {
				centre[i] += Double.parseDouble(atom[i + 1]) / atoms.size();
			}
			reporter.report(MessageChannel.DETAILS, "atom " + atom[0]);
			Thread.sleep(delay);
		}

		StringBuilder moved = new StringBuilder();
		for (String[] atom : atoms) {
			moved.append(String.format(java.util.Locale.ROOT, "%s %.4f %.4f %.4f%n", atom[0], Double.parseDouble(atom[1]) - centre[0],
					Double.parseDouble(atom[2]) - centre[1], Double.parseDouble(atom[3]) - centre[2]));
		}
		if (terminated == null) {
			Files.writeString(sample.toPath(), moved.toString(), StandardCharsets.UTF_8);
			outputFiles.put(sample, TransferrableFiles.CSF);
		}
		append(log, String.format(java.util.Locale.ROOT, "%s: %d atoms %s, processes %d, centre %.4f %.4f %.4f%s%n", title, atoms.size(),
				counts, step.getNumberOfRequestedProcesses(), centre[0], centre[1], centre[2], terminated == null ? "" : ", stopped"));
		outputFiles.put(log, TransferrableFiles.CUSTOM);
		return 0;
	}

	@Override
	public void terminate(TerminateMethod method) {
		terminated = method;
	}

	private static void append(File file, String text) throws IOException {
		Files.writeString(file.toPath(), text, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}
}
