/*
 * Keeps a script as an ordered list of one-entry maps, each keyed by a command's pretty name and
 * holding the command itself, which is the shape written to and read from YAML. append and
 * parseScript build these entries, and getCommand unwraps one by index. writeScript writes no
 * class names, so parseScript rebuilds each command through ScriptCommandName from its key.
 */
package com.welvitix.scripting;

import com.esotericsoftware.yamlbeans.YamlConfig;
import com.esotericsoftware.yamlbeans.YamlReader;
import com.esotericsoftware.yamlbeans.YamlWriter;
import com.welvitix.WELVITIXPreferences;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class for parsing scripts written in yaml format.
 * The scripts are converted into a list of ScriptCommand
 * objects. This list can then be looped over as the script is executed.
 */
public class Script {

	/**
	 * Each element has exactly one key, which getCommand relies on.
	 */
	private List<Map<String, Map<String, Object>>> commands = new ArrayList<>();
	

	public void append(ScriptCommand command) {
		// Make an entry to add
		Map<String, Map<String, Object>> entry = new HashMap<String, Map<String,Object>>();
		entry.put(command.getCommandName().getPrettyName(), command);

		// Then append it
		this.commands.add(entry);
	}

	public int getCommandCount() {
		return this.commands.size();
	}

	public ScriptCommand getCommand(int i) {
		// Takes the entry's sole key; after append or parseScript its value is always a
		// ScriptCommand, so the cast holds.
		String key = this.commands.get(i).keySet().iterator().next();
		return (ScriptCommand) this.commands.get(i).get(key);
	}

	public void writeScript(File location) throws IOException {
		try(FileWriter fileWriter = new FileWriter(location);) {

			YamlWriter writer = new YamlWriter(fileWriter);

			// Without class names the file holds only plain lists and maps, which is why parsing
			// must map names back to command classes.
			writer.getConfig().writeConfig.setWriteClassname(YamlConfig.WriteClassName.NEVER);

			writer.write(this.commands);

			writer.close();
		}
	}

	@SuppressWarnings("unchecked")
	public void parseScript(File location) throws IOException {
		// Parsing replaces the current commands rather than adding to them.
		this.commands.clear();
		try(FileReader fileReader = new FileReader(location)) {

			YamlReader reader = new YamlReader(fileReader);
			
			List<?> yamlObject = (List<?>) reader.read();
			for(int i = 0; i<yamlObject.size(); i++) {
				Map<String, Object> entry = (Map<String, Object>) yamlObject.get(i);
				String commandPrettyName = entry.keySet().iterator().next();
				// An unknown name yields null here, and the toScriptCommand call below then throws
				// NullPointerException.
				ScriptCommandName commandName = ScriptCommandName.forPrettyName(commandPrettyName);
				Map<String, Object> commandValues = (Map<String, Object>) entry.get(commandPrettyName); 
				ScriptCommand command = commandName.toScriptCommand(commandValues);
				Map<String, Map<String, Object>> parsedEntry = new HashMap<String, Map<String,Object>>();
				parsedEntry.put(commandPrettyName, command);
				this.commands.add(parsedEntry);
			}
		}
	}

	public static File getBatchedExperimentsScriptLocation() {
		File location = new File(WELVITIXPreferences.getCACheUserPath(), "ExpEnvironment");
		location = new File(location, "batched_experiments_script.txt");
		return location;
	}

	public static void main(String[] argv) throws IOException {
		File location = getBatchedExperimentsScriptLocation();
		Script script = new Script();
		script.parseScript(location);
	}
}
