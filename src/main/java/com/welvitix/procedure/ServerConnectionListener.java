/*
 * Callbacks a server connection uses to report engines found, an error, a user cancel or a
 * timeout.
 */
package com.welvitix.procedure;

import com.commonplatform.plugin.EngineInfo;

import java.util.Map;

public interface ServerConnectionListener {
	void connected(Map<String, EngineInfo> availableEngines);
	void failed(Exception e);
	void cancelled();
	void timeouted();
}
