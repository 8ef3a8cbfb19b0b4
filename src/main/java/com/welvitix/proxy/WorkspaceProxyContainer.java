package com.welvitix.proxy;

/**
 * Holds the proxy a workspace registers; null until one does.
 */
public class WorkspaceProxyContainer {

	private static volatile WorkspaceProxy workspaceProxy;

	public static WorkspaceProxy getWorkspaceProxy() {
		return workspaceProxy;
	}

	public static void setWorkspaceProxy(WorkspaceProxy proxy) {
		workspaceProxy = proxy;
	}
}
