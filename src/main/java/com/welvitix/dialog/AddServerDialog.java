/*
 * Collects the details of a new calculation server in a modal dialog and turns them into a
 * Credentials object when OK is pressed with a login and host filled in. Because the dialog is
 * application-modal, a caller's setVisible(true) returns only after OK or Cancel disposes it. Only
 * then should getCredentials be read, since the credentials field is the one piece of state the OK
 * handler and that getter share.
 */
package com.welvitix.dialog;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import com.welvitix.Credentials;
import com.welvitix.Protocol;
import com.welvitix.ResourceManager;

/**
 * Modal dialog for a new calculation server: protocol, login, host, a password or a private key
 * file, and for PLGrid the certificate password. getCredentials gives what was entered, or null
 * when it was cancelled.
 */
public class AddServerDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private final JComboBox<Protocol> protocol = new JComboBox<Protocol>(Protocol.values());
	private final JTextField login = new JTextField(20);
	private final JTextField host = new JTextField(20);
	private final JPasswordField password = new JPasswordField(20);
	private final JTextField privateKey = new JTextField(20);
	private final JPasswordField certificatePassword = new JPasswordField(20);
	/**
	 * Stays null unless OK succeeds, so Cancel, closing the window, or an OK with a blank login or
	 * host all leave getCredentials returning null.
	 */
	private Credentials credentials;

	public AddServerDialog(Window owner) {
		super(owner, ResourceManager.getResource("BUTTON_ADD"), ModalityType.APPLICATION_MODAL);
		JPanel fields = new JPanel(new GridLayout(6, 2, 5, 5));
		fields.add(new JLabel("Protocol:"));
		fields.add(protocol);
		fields.add(new JLabel("Login:"));
		fields.add(login);
		fields.add(new JLabel("Host:"));
		fields.add(host);
		fields.add(new JLabel("Password:"));
		fields.add(password);
		fields.add(new JLabel("Private key file:"));
		fields.add(privateKey);
		fields.add(new JLabel("Certificate password:"));
		fields.add(certificatePassword);
		fields.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		JButton ok = new JButton(ResourceManager.getResource("BUTTON_OK"));
		ok.addActionListener(e -> {
			// With a blank login or host, OK does nothing and the dialog stays open; both values
			// are trimmed first, so a host of only spaces counts as blank.
			if (!login.getText().trim().isEmpty() && !host.getText().trim().isEmpty()) {
				credentials = new Credentials((Protocol) protocol.getSelectedItem(), login.getText().trim(), host.getText().trim());
				// Empty optional fields become null rather than empty strings; the password is not
				// trimmed, so a password made of spaces is kept as entered.
				credentials.setPassword(password.getPassword().length > 0 ? new String(password.getPassword()) : null);
				credentials.setPrivateKeyPath(privateKey.getText().trim().isEmpty() ? null : privateKey.getText().trim());
				credentials.setCertificatePassword(certificatePassword.getPassword().length > 0 ? new String(certificatePassword.getPassword()) : null);
				dispose();
			}
		});
		JButton cancel = new JButton(ResourceManager.getResource("BUTTON_CANCEL"));
		cancel.addActionListener(e -> dispose());
		JPanel buttons = new JPanel();
		buttons.add(ok);
		buttons.add(cancel);

		getContentPane().add(fields, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(ok);
		pack();
		setLocationRelativeTo(owner);
	}

	/** What was entered, or null if the dialog was cancelled. */
	public Credentials getCredentials() {
		return credentials;
	}
}
