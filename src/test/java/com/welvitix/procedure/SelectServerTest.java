/*
 * Drives the SelectServer dialog through its Swing parts: it is opened with Gui.later, found by
 * title, then read or changed through its list, check box and buttons. Listener records each
 * callback as a string, so a test can assert exactly what the chooser reported and in what order.
 * The first test stores two remote entries under a fresh host, checks list order and the default
 * marker, deletes one, is refused deletion of localhost, then makes localhost current and default.
 * The second test checks that a malformed address is refused, and that cancelling a password
 * prompt leaves the chooser usable.
 */
package com.welvitix.procedure;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Dialog;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import com.commonplatform.plugin.EngineInfo;
import com.commonplatform.plugin.PluginManager;
import com.welvitix.CredentialsManager;
import com.welvitix.Restart;
import com.welvitix.Gui;
import com.welvitix.Protocol;
import com.welvitix.WELVITIXPreferences;

class SelectServerTest {

	public static class Listener implements ServerConnectionListener {
		final List<String> heard = new ArrayList<>();

		/**
		 * Only this callback carries data, the engine names, e.g. "connected [GAMESS]".
		 */
		public void connected(Map<String, EngineInfo> engines) {
			heard.add("connected " + engines.keySet());
		}

		public void failed(Exception ex) {
			heard.add("failed");
		}

		public void cancelled() {
			heard.add("cancelled");
		}

		public void timeouted() {
			heard.add("timeouted");
		}
	}

	/**
	 * Reads the first JList's model in order through String.valueOf, so entries compare as
	 * displayed, " (default)" suffix included.
	 */
	public static List<String> labels(Dialog dialog) {
		JList<?> list = Gui.find(dialog, JList.class, l -> true);
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < list.getModel().getSize(); i++)
			labels.add(String.valueOf(list.getModel().getElementAt(i)));
		return labels;
	}

	static void select(Dialog dialog, String label) throws Exception {
		JList<?> list = Gui.find(dialog, JList.class, l -> true);
		SwingUtilities.invokeAndWait(() -> list.setSelectedValue(label, true));
	}

	static Dialog open(Listener listener) throws Exception {
		Gui.later(() -> new SelectServer(null, listener, true).setVisible(true));
		return Gui.dialog("Select Calculation Server");
	}

	@Test
	void listDeleteMakeDefaultAndChoose() throws Exception {
		Restart.credentials(Restart.MASTER);
		// A host name from nanoTime keeps the entries apart from those left by earlier runs.
		String host = "h" + System.nanoTime() + ".example";
		CredentialsManager manager = CredentialsManager.getInstance();
		manager.getCredentials(Protocol.QUEUE, "alice", host, "pw1", null, null, true);
		manager.getCredentials(Protocol.SSH, "bob", host, "pw2", null, null, true);
		// With the SSH entry as default, it must be listed second with " (default)", ahead of the
		// queue entry even though that entry was stored first.
		WELVITIXPreferences.setDefaultCalculationServer("ssh://bob@" + host);
		ProcedureDispatcher.setPluginManager(PluginManager.getInstance());
		SelectServer.setAvailableLocalEngines(PluginManager.getInstance().getEnginesInfo(false, true));

		Listener listener = new Listener();
		Dialog dialog = open(listener);
		List<String> labels = labels(dialog);
		assertEquals("localhost", labels.get(0));
		assertEquals("ssh://bob@" + host + " (default)", labels.get(1));
		assertEquals("queue://alice@" + host, labels.get(2));

		select(dialog, "ssh://bob@" + host + " (default)");
		// The check box shows whether the selected entry is the default.
		assertTrue(Gui.find(dialog, JCheckBox.class, c -> true).isSelected());
		// Delete must remove both the list entry and the stored credentials.
		Gui.click(Gui.button(dialog, "Delete"));
		assertFalse(labels(dialog).contains("ssh://bob@" + host + " (default)"));
		assertNull(manager.forString("ssh://bob@" + host));

		select(dialog, "localhost");
		// Clicked through Gui.later, because the refusal box it opens would block this thread.
		Gui.later(() -> Gui.button(dialog, "Delete").doClick());
		Dialog refusal = Gui.dialog("Message");
		assertEquals("This computer (localhost) cannot be deleted.", Gui.message(refusal));
		SwingUtilities.invokeAndWait(refusal::dispose);
		assertTrue(labels(dialog).contains("localhost"));

		select(dialog, "localhost");
		// Ticking the box with localhost selected and pressing OK makes it both current and
		// default. The listener hears exactly one connect.
		Gui.click(Gui.find(dialog, JCheckBox.class, c -> true));
		Gui.click(Gui.button(dialog, "OK"));
		assertFalse(dialog.isShowing());
		assertEquals("localhost", WELVITIXPreferences.getCurrentCalculationServer());
		assertEquals("localhost", WELVITIXPreferences.getDefaultCalculationServer());
		assertEquals(List.of("connected [GAMESS]"), listener.heard);
		// Clearing the default keeps it from leaking into other tests.
		WELVITIXPreferences.setDefaultCalculationServer(null);
	}

	@Test
	void invalidServerAddressIsRefused() throws Exception {
		Restart.credentials(Restart.MASTER);
		ProcedureDispatcher.setPluginManager(PluginManager.getInstance());
		Dialog dialog = open(new Listener());
		Gui.later(() -> Gui.button(dialog, "Add...").doClick());
		Dialog add = Gui.dialog("Add...");
		// Password fields are excluded, so 0 is the login and 1 the host. The host contains a
		// space.
		List<JTextField> fields = Gui.all(add, JTextField.class, f -> !(f instanceof javax.swing.JPasswordField));
		SwingUtilities.invokeAndWait(() -> {
			fields.get(0).setText("jdoe");
			fields.get(1).setText("bad host");
		});
		Gui.later(() -> Gui.button(add, "OK").doClick());
		Dialog refusal = Gui.dialog("Message");
		assertTrue(Gui.message(refusal).startsWith("Invalid server address."), Gui.message(refusal));
		SwingUtilities.invokeAndWait(refusal::dispose);
		// After the refusal, a second box reports the server unavailable, and no credentials are
		// stored.
		Dialog unavailable = Gui.dialog("Message");
		assertTrue(Gui.message(unavailable).startsWith("The server is not available. ssh://jdoe@bad host"));
		SwingUtilities.invokeAndWait(unavailable::dispose);
		assertNull(CredentialsManager.getInstance().forString("ssh://jdoe@bad host"));
		Gui.click(Gui.button(dialog, "Cancel"));

		// choosing a server whose password prompt is cancelled leaves the chooser usable
		String host = "h" + System.nanoTime() + ".example";
		CredentialsManager.getInstance().getCredentials(Protocol.SSH, "jdoe", host, "pw", null, null, true);
		// Clearing the password makes choosing this entry open the login prompt.
		CredentialsManager.getInstance().forString("ssh://jdoe@" + host).setPassword(null);
		Dialog chooser = open(new Listener());
		select(chooser, "ssh://jdoe@" + host);
		Gui.later(() -> Gui.button(chooser, "OK").doClick());
		Dialog prompt = Gui.dialog("Server Login");
		Gui.click(Gui.button(prompt, "Cancel"));
		// An empty invokeAndWait returns only after earlier queued events, the Cancel click's
		// handling among them, have run.
		SwingUtilities.invokeAndWait(() -> {}); // the click's handling is over
		assertTrue(Gui.button(chooser, "OK").isEnabled());
		assertTrue(Gui.button(chooser, "Cancel").isEnabled());
		CredentialsManager.getInstance().removeCredentials("ssh://jdoe@" + host);
		Gui.click(Gui.button(chooser, "Cancel"));
	}
}
