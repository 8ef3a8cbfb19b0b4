/*
 * Stand-in for the calculation server's command that starts each engine before listing it (the
 * server program cannot be had here): an engine that cannot be made is left out.
 */
package com.commonplatform.plugin;

import com.welvitix.install.WELVITIXLicense;

public class QueryAndDumpEnginesInfo {

	public static void main(String[] args) {
		PluginManager plugins = PluginManager.getInstance();
		for (EngineInfo engine : plugins.getEnginesInfo(false, WELVITIXLicense.isDemoMode())) {
			if (plugins.getEngine(engine.getEngineName()) != null) {
				System.out.println(engine);
			}
		}
	}
}
