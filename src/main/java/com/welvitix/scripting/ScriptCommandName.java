/*
 * Maps each command type to the pretty name used as its key in script files, and builds the
 * matching ScriptCommand from parsed values. forPrettyName matches names exactly, case included,
 * and returns null for an unknown name. toScriptCommand returns null for any constant that has no
 * branch.
 */
package com.welvitix.scripting;

import java.util.Map;

public enum ScriptCommandName {
	
	BATCH_EXPERIMENT_WORKDIR_ONLY("batch experiment workdir only"),
	DEBUG_MODE("debug mode");
	
	private String prettyName;
	
	private ScriptCommandName(String prettyName) {
		this.prettyName = prettyName;
	}
	
	public String getPrettyName() {
		return this.prettyName;
	}
	
	public static ScriptCommandName forPrettyName(String prettyName) {
		for(ScriptCommandName candidate:ScriptCommandName.values()) {
			if(candidate.prettyName.equals(prettyName))
				return candidate;
		}
		return null;
	}
	
	public ScriptCommand toScriptCommand(Map<String, Object> values) {
		if(this == ScriptCommandName.BATCH_EXPERIMENT_WORKDIR_ONLY)
			return new BatchExperimentWorkdirOnlyCommand(values);
		if(this == ScriptCommandName.DEBUG_MODE)
			return new DebugModeCommand(values);
		return null;
	}
	

}
