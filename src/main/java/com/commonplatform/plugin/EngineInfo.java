package com.commonplatform.plugin;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An engine a calculation host offers and the most processes a step may use on it. Its text
 * form, one line "ENGINE &lt;name&gt; &lt;max processes&gt;", is what servers print.
 */
public class EngineInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final Pattern LINE = Pattern.compile("^ENGINE (\\S+) (\\d+)$");

	private final String engineName;
	private final int maxProcesses;

	public EngineInfo(String engineName, int maxProcesses) {
		this.engineName = engineName;
		this.maxProcesses = maxProcesses;
	}

	public String getEngineName() {
		return engineName;
	}

	public int getMaxProcesses() {
		return maxProcesses;
	}

	@Override
	public String toString() {
		return "ENGINE " + engineName + " " + maxProcesses;
	}

	public static boolean isEngineInfo(String line) {
		return LINE.matcher(line.trim()).matches();
	}

	public static EngineInfo fromString(String line) {
		Matcher matcher = LINE.matcher(line.trim());
		if (!matcher.matches()) {
			throw new IllegalArgumentException("Not an engine line: " + line);
		}
		return new EngineInfo(matcher.group(1), Integer.parseInt(matcher.group(2)));
	}
}
