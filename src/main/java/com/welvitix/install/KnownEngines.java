package com.welvitix.install;

/**
 * The compute engines the program knows, by the name their plug-ins report.
 */
public enum KnownEngines {
	ADMET("ADMET"), ADF("ADF"), ADFBAND("ADFBAND"), GAUSSIAN("GAUSSIAN"), GAMESS("GAMESS");

	private final String name;

	private KnownEngines(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** The engine of that name, or null. */
	public static KnownEngines getEngine(String name) {
		for (KnownEngines engine : values()) {
			if (engine.name.equals(name)) {
				return engine;
			}
		}
		return null;
	}
}
