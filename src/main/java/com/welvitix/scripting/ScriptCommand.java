/*
 * Script commands are string-keyed argument maps that also report their ScriptCommandName.
 */
package com.welvitix.scripting;

import java.util.HashMap;

public abstract class ScriptCommand extends HashMap<String, Object> {

	private static final long serialVersionUID = -1427113537898410894L;

	public abstract ScriptCommandName getCommandName();

}
