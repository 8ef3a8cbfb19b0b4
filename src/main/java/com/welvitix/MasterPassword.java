package com.welvitix;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

/**
 * The master password that encrypts the stored server passwords. It is asked for once a run:
 * in a dialog, or on the console when there is no display.
 */
public class MasterPassword {

	private static final String PROMPT = "Master password for the stored server credentials:";

	private static volatile String password;

	/** The password given this run, or null. */
	public static String getPassword() {
		return password;
	}

	/** Asks for the password unless it was given already; a cancelled question leaves it null. */
	public static synchronized void collectMasterPassword(Window parent) {
		if (password != null) {
			return;
		}
		String answer = GraphicsEnvironment.isHeadless() ? askConsole() : askDialog(parent);
		password = answer == null || answer.isEmpty() ? null : answer;
	}

	private static String askDialog(Window parent) {
		String[] answer = new String[1];
		Runnable ask = () -> {
			JPasswordField field = new JPasswordField(20);
			int choice = JOptionPane.showConfirmDialog(parent, new Object[] { PROMPT, field }, "Master Password",
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
			answer[0] = choice == JOptionPane.OK_OPTION ? new String(field.getPassword()) : null;
		};
		if (SwingUtilities.isEventDispatchThread()) {
			ask.run();
		} else {
			try {
				SwingUtilities.invokeAndWait(ask);
			} catch (Exception e) {
				return null;
			}
		}
		return answer[0];
	}

	private static String askConsole() {
		Console console = System.console();
		if (console != null) {
			char[] typed = console.readPassword("%s ", PROMPT);
			return typed == null ? null : new String(typed);
		}
		System.out.println(PROMPT);
		try {
			return new BufferedReader(new InputStreamReader(System.in)).readLine();
		} catch (IOException e) {
			return null;
		}
	}
}
