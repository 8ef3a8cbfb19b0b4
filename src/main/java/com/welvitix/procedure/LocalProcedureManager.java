/*
 * Local procedure manager whose calculation thread count is derived from the license's default
 * client core limit.
 */
package com.welvitix.procedure;

import com.commonplatform.plugin.PluginManager;
import com.welvitix.install.License;

public class LocalProcedureManager extends CACheProcedureManager {

	public LocalProcedureManager(PluginManager pluginManager) {
		super(pluginManager, CACheProcedureManager.getCalcThreadCount(License.DEFAULT_CLIENT_CORE_LIMIT));
	}

}
