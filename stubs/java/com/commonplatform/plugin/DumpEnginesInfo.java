/*
 * Stand-in for the calculation server's command that lists its engines (the server program
 * cannot be had here). Run in WELVITIX_server on the stand-in SSH host, it prints one EngineInfo
 * line for each engine plug-in on its class path, under the same licence rule as the client.
 */
package com.commonplatform.plugin;

import com.welvitix.install.WELVITIXLicense;

public class DumpEnginesInfo {

	public static void main(String[] args) {
		for (EngineInfo engine : PluginManager.getInstance().getEnginesInfo(false, WELVITIXLicense.isDemoMode())) {
			System.out.println(engine);
		}
	}
}
