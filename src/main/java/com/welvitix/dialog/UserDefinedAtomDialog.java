/*
 * Runs a modal form that asks for a one- or two-character symbol and a host element for a
 * user-defined atom. The constructor builds the components first, then fills in the host name and
 * the symbol. OK accepts the input only after validateInput passes. The change button swaps the
 * host through a periodic table dialog. Both buttons hide the dialog rather than dispose it, so
 * after setVisible(true) returns, a caller can still read isCancelled, getHostAnum and getSymbol.
 */
package com.welvitix.dialog;

import com.welvitix.ResourceManager;
import com.welvitix.chemicalsample.PeriodicTable;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * Dialog to prompt for a user-defined atom characteristics.
 *
 */
public class UserDefinedAtomDialog extends JDialog {

	private static final long serialVersionUID = 1L;
	/**
	 * Only OK clears this, so closing the window counts as Cancel.
	 */
	private boolean isCancelled = true;
	/**
	 * Atomic number of the host element. It is set by the constructor and replaced only when a
	 * host is chosen in changeHostAction.
	 */
	private int hostAnum;
	private JLabel hostAtomLabel;
	private JButton changeHostButton;
	private JTextField symbolTextField;
	private JButton cancelButton;
	private JButton okButton;
	private JLabel symbolLabel;
	private JLabel similarToLabel;

	/**
	 * Main method to display this JDialog
	 */
	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JFrame frame = new JFrame();
				try {
					UIManager
							.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
				} catch (Exception e) {
				}

				// Passes 6 as the host atomic number and "LP" as the starting symbol, the same
				// values the placeholder texts in initGUI show.
				UserDefinedAtomDialog inst = new UserDefinedAtomDialog(frame, 6,
						"LP");
				inst.setVisible(true);
			}
		});
	}

	/**
	 *
	 * @param ref component the dialog is positioned relative to
	 * @param hostAnum atomic number of the host element
	 * @param userSym initial user-defined symbol
	 */
	public UserDefinedAtomDialog(Component ref, int hostAnum, String userSym) {
		// initGUI must run first, because it creates the label and text field written on the next
		// lines; otherwise they would still be null. The placeholder texts it sets are overwritten
		// right here.
		initGUI();
		hostAtomLabel.setText(PeriodicTable.getElementName(hostAnum));
		symbolTextField.setText(userSym);
		this.hostAnum = hostAnum;
		// Runs after initGUI has called pack, so the size is known when the dialog is centred on
		// ref.
		setLocationRelativeTo(ref);
	}

	private void initGUI() {
		try {
			// Modal, so a caller's setVisible(true) blocks until one of the buttons hides the
			// dialog.
			this.setModal(true);
			GroupLayout thisLayout = new GroupLayout(
					this.getContentPane());
			this.getContentPane().setLayout(thisLayout);
			this.setTitle(ResourceManager
					.getResource("USER_DEF_ATOM_DIALOG_TITLE"));
			{
				similarToLabel = new JLabel();
				similarToLabel.setText(ResourceManager
						.getResource("USER_DEF_ATOM_SIMILAR_TO"));
			}
			{
				hostAtomLabel = new JLabel();
				hostAtomLabel.setText("Carbon");
			}
			{
				changeHostButton = new JButton();
				changeHostButton.setText(ResourceManager
						.getResource("BUTTON_CHANGE") + "...");
				changeHostButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						changeHostAction();
					}
				});
			}
			{
				symbolLabel = new JLabel();
				symbolLabel.setText(ResourceManager
						.getResource("USER_DEF_ATOM_DEF_SYMBOL"));
			}
			{
				symbolTextField = new JTextField();
				symbolTextField.setText("LP");
			}
			{
				cancelButton = new JButton();
				cancelButton.setText(ResourceManager
						.getResource("BUTTON_CANCEL"));
				cancelButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// Sets the flag again, so a cancel after an earlier accepted OK on the
						// same instance is still reported as cancelled.
						isCancelled = true;
						setVisible(false);
					}
				});
			}
			{
				okButton = new JButton();
				okButton.setText(ResourceManager.getResource("BUTTON_OK"));
				okButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// On failed validation an error message has already been shown, and the
						// dialog stays open with isCancelled unchanged.
						if (validateInput()) {
							isCancelled = false;
							setVisible(false);
						}
					}
				});
			}
			// Stacks the controls top to bottom. The flexible gap (minimum 0, preferred 38) keeps
			// the OK and Cancel row at the bottom when the dialog grows taller.
			thisLayout
					.setVerticalGroup(thisLayout
							.createSequentialGroup()
							.addContainerGap()
							.add(similarToLabel, GroupLayout.PREFERRED_SIZE,
									GroupLayout.PREFERRED_SIZE,
									GroupLayout.PREFERRED_SIZE)
							.addPreferredGap(LayoutStyle.RELATED)
							.add(hostAtomLabel, GroupLayout.PREFERRED_SIZE,
									GroupLayout.PREFERRED_SIZE,
									GroupLayout.PREFERRED_SIZE)
							.addPreferredGap(LayoutStyle.RELATED)
							.add(changeHostButton, GroupLayout.PREFERRED_SIZE,
									GroupLayout.PREFERRED_SIZE,
									GroupLayout.PREFERRED_SIZE)
							.add(27)
							.add(symbolLabel, GroupLayout.PREFERRED_SIZE,
									GroupLayout.PREFERRED_SIZE,
									GroupLayout.PREFERRED_SIZE)
							.addPreferredGap(LayoutStyle.RELATED)
							.add(symbolTextField, GroupLayout.PREFERRED_SIZE,
									GroupLayout.PREFERRED_SIZE,
									GroupLayout.PREFERRED_SIZE)
							.add(0, 38, Short.MAX_VALUE)
							.add(thisLayout
									.createParallelGroup(
											GroupLayout.BASELINE)
									.add(GroupLayout.BASELINE,
											okButton,
											GroupLayout.PREFERRED_SIZE,
											GroupLayout.PREFERRED_SIZE,
											GroupLayout.PREFERRED_SIZE)
									.add(GroupLayout.BASELINE,
											cancelButton,
											GroupLayout.PREFERRED_SIZE,
											GroupLayout.PREFERRED_SIZE,
											GroupLayout.PREFERRED_SIZE))
							.addContainerGap());
			// The labels share one column with a preferred width of 160. The change button and
			// text field are 85 wide, OK and Cancel are 71 wide, and a flexible gap before OK
			// absorbs extra width.
			thisLayout
					.setHorizontalGroup(thisLayout
							.createSequentialGroup()
							.addContainerGap()
							.add(thisLayout
									.createParallelGroup()
									.add(GroupLayout.LEADING, similarToLabel, 0,
											160, Short.MAX_VALUE)
									.add(GroupLayout.LEADING, hostAtomLabel, 0,
											160, Short.MAX_VALUE)
									.add(GroupLayout.LEADING,
											thisLayout
													.createSequentialGroup()
													.add(thisLayout
															.createParallelGroup()
															.add(GroupLayout.LEADING,
																	changeHostButton,
																	GroupLayout.PREFERRED_SIZE,
																	85,
																	GroupLayout.PREFERRED_SIZE)
															.add(GroupLayout.LEADING,
																	symbolTextField,
																	GroupLayout.PREFERRED_SIZE,
																	85,
																	GroupLayout.PREFERRED_SIZE)
															.add(GroupLayout.LEADING,
																	thisLayout
																			.createSequentialGroup()
																			.add(0,
																					7,
																					Short.MAX_VALUE)
																			.add(okButton,
																					GroupLayout.PREFERRED_SIZE,
																					71,
																					GroupLayout.PREFERRED_SIZE)
																			.add(7)))
													.add(cancelButton,
															GroupLayout.PREFERRED_SIZE,
															71,
															GroupLayout.PREFERRED_SIZE)
													.addPreferredGap(LayoutStyle.RELATED))
									.add(GroupLayout.LEADING, symbolLabel, 0,
											160, Short.MAX_VALUE)).add(7));
			// Forces OK and Cancel to the same width, whichever label is longer.
			thisLayout.linkSize(new java.awt.Component[] { okButton,
					cancelButton }, GroupLayout.HORIZONTAL);
			pack();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 *
	 * @return true if the dialog was cancelled
	 */
	public boolean isCancelled() {
		return isCancelled;
	}

	/**
	 *
	 * @return the atomic number of the host element
	 */
	public int getHostAnum() {
		return hostAnum;
	}

	/**
	 *
	 * @return the trimmed user-defined symbol
	 */
	public String getSymbol() {
		// Trimmed the same way as in validateInput, so the returned text is exactly what was
		// checked; for example " Xy " returns "Xy".
		return symbolTextField.getText().trim();
	}

	private boolean validateInput() {
		String input = symbolTextField.getText().trim();
		String title = ResourceManager.getResource("USER_DEF_ATOM_DIALOG_TITLE");
		// Rejects blank input: "" or "   " trims to length 0, shows an error, and keeps the dialog
		// open.
		if (input.length() == 0) {
			JOptionPane.showMessageDialog(this,
					ResourceManager.getResource("USER_DEF_ATOM_EMPTY_SYMBOL"),
					title, JOptionPane.ERROR_MESSAGE);
			return false;
		}
		// The limit is two characters after trimming, so "Ab" passes this check but "Abc" does
		// not.
		if (input.length() > 2) {
			JOptionPane.showMessageDialog(this,
					ResourceManager.getResource("USER_DEF_ATOM_TWO_CHAR"),
					title, JOptionPane.ERROR_MESSAGE);
			return false;
		}
		// The lookup is case-sensitive, so only a symbol that exactly matches a real element gives
		// a positive number and is refused. The refusal message names that element.
		int anum = PeriodicTable.getAtomicNumberCaseSensitive(input);
		if (anum > 0) {
			String message = ResourceManager
					.getMessage("USER_DEF_ATOM_VALID_SYMBOL", new String[] {
							input, PeriodicTable.getElementName(anum) });
			JOptionPane.showMessageDialog(this, message, title,
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}

	private void changeHostAction() {
		// Opens the element picker already set to the current host, with this dialog as its owner.
		PeriodicTableDialog periodicTable = new PeriodicTableDialog(this,
				hostAnum);
		periodicTable.setLocationRelativeTo(this);
		periodicTable.setVisible(true);
		// The host number and its label change only when the picker was not cancelled, so they
		// always stay in step.
		if (!periodicTable.isCancelled()) {
			hostAnum = periodicTable.getSelectedElement();
			hostAtomLabel.setText(PeriodicTable.getElementName(hostAnum));
		}
	}

}
