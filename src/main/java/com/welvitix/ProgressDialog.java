package com.welvitix;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * A non-modal dialog with a message, a progress bar from 0 to 100 and a cancel button. It hides
 * itself when the progress reaches 100.
 */
public class ProgressDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private final JProgressBar progressBar = new JProgressBar(0, 100);
	private volatile boolean cancelled;

	public ProgressDialog(JFrame parent, String title, String message, String cancelLabel) {
		super(parent, title, false);
		JButton cancel = new JButton(cancelLabel);
		cancel.addActionListener(e -> cancelled = true);
		JPanel buttons = new JPanel();
		buttons.add(cancel);
		JPanel content = new JPanel(new BorderLayout(5, 5));
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		content.add(new JLabel(message), BorderLayout.NORTH);
		content.add(progressBar, BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		setContentPane(content);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		pack();
		setLocationRelativeTo(parent);
	}

	/** Shows the progress, 0 to 100; at 100 the dialog closes. Called on the event thread. */
	public void setProgressValue(int value) {
		progressBar.setValue(value);
		if (value >= 100) {
			dispose();
		}
	}

	public boolean isCancelled() {
		return cancelled;
	}
}
