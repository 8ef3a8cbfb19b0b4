package com.welvitix.scripting;

import java.util.Map;

/**
 * Script command carrying one flag for whether work directories are kept.
 */
public class DebugModeCommand extends ScriptCommand {

	private static final long serialVersionUID = 1L;
	
	private static final String KEEP_WORKDIRS_KEY = "keep workdirs";

	public DebugModeCommand(boolean keepWorkdirs) {
		this.put(KEEP_WORKDIRS_KEY, keepWorkdirs);
	}

	public DebugModeCommand(Map<String, Object> values) {
		this.putAll(values);
	}

	@Override
	public ScriptCommandName getCommandName() {
		return ScriptCommandName.DEBUG_MODE;
	}
	
	/**
	 * A Boolean, or a parsed string equal to true ignoring case, turns it on; absent or other
	 * values mean false.
	 */
	public boolean isKeepWorkdirs() {
		Object result = this.get(KEEP_WORKDIRS_KEY);
		if(result instanceof Boolean)
			return (boolean) result;
		if(result instanceof String) {
			/*
			 * In this case the boolean representation was parsed as a String, so we
			 * just return whether the string is "true".
			 */
			return Boolean.valueOf(result.toString());
		}
		return false;
	}
}
