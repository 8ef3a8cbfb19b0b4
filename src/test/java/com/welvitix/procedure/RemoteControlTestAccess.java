package com.welvitix.procedure;

import java.io.File;

/** Lets the remote tests of other packages make slow procedures and hear how they end. */
public class RemoteControlTestAccess {

	public static CACheProcedure slowProcedure(File dir, String server) throws Exception {
		return RemoteControlTest.slowProcedure(dir, server);
	}

	public static String addInChooser(com.welvitix.Protocol protocol, String login, String host, String password, String certificatePassword)
			throws Exception {
		return RemoteControlTest.addInChooser(protocol, login, host, password, certificatePassword);
	}

	public static class Recorder extends LocalExecutionTest.Recorder {
		public void await() throws InterruptedException {
			super.await();
		}

		public boolean heardCancelled() {
			return heard.contains("cancelled");
		}
	}
}
