package com.welvitix.dialog;

import com.welvitix.WELVITIXPreferences;
import com.welvitix.actions.ResourceManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * A simple message dialog that allows registering preferences to
 * decide whether or not to show the same message again.
 *
 */
public class MessageDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    /*
     * Number of columns in the text areas where each message is shown.
     */
    private static final int TEXT_AREA_COLUMNS = 60;
    private static int CHARS_PER_LINE = 96;

    private JCheckBox doNotShowMessageAgain;
    private JButton okButton;
    private String key;
    private boolean cancelled;

    public static void main(String[] args) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JFrame frame = new JFrame();
                try {
                    UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
                } catch (Exception e) {
                }

                MessageDialog.showCancellableMessage(frame, "Title", "MessageMessageMessageMessageMessageMessageMessageMessage\nSecond line\nThird line", "testKey",
                        JOptionPane.WARNING_MESSAGE);
            }
        });
    }

    /**
     * This is true only after Cancel was pressed. Closing the window frame leaves it false.
     */
    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * This is false when no key was given, because the check box was then never created.
     */
    public boolean isDontShowMessageAgain() {
        return doNotShowMessageAgain != null && doNotShowMessageAgain.isSelected();
    }

    /**
     * Generates a JDialog equivalent to showMessageDialog of JOptionPane.
     *
     * If a key is provided a check box is rendered to toggle whether the same message
     * will be shown again. Nothing is shown if the preference stored under the key
     * says the message should not be shown again.
     *
     * The parent component should be a Window so that the dialog is properly
     * handled.
     */
    public static void showMessage(Window parent, String title, String message, String key, int iconType) {
        // If a true value is stored under key, nothing is built or shown and the method returns at
        // once.
        if (!WELVITIXPreferences.getBooleanPreference(key, JOptionPane.WARNING_MESSAGE)) {

            MessageDialog dialog = new MessageDialog(parent, title, message, key, iconType);
            beautify(dialog, parent, title, message, iconType, false);
        }
    }

    /**
     * This overload passes a null key, so no check box is shown and preferences are never read or
     * written. The message always appears.
     */
    public static MessageDialog showCancellableMessage(Window parent, String title, String message, int iconType) {
        MessageDialog dialog = new MessageDialog(parent, title, message, null, iconType);
        beautify(dialog, parent, title, message, iconType, true);
        return dialog;
    }

    /**
     * Shows a modal message with OK and Cancel buttons.
     *
     * If a key is provided a check box is rendered to toggle whether the same message
     * will be shown again. Returns the dialog, which tells whether it was cancelled,
     * or null if the message was not shown.
     *
     * The parent component should be a Window so that the dialog is properly
     * handled.
     */
    public static MessageDialog showCancellableMessage(Window parent, String title, String message, String key, int iconType) {
        MessageDialog dialog = null;

        // When the stored preference suppresses the message, null is returned, so callers must
        // check for null before calling isCancelled.
        if (!WELVITIXPreferences.getBooleanPreference(key, JOptionPane.WARNING_MESSAGE)) {
            dialog = new MessageDialog(parent, title, message, key, iconType);
            beautify(dialog, parent, title, message, iconType, true);
        }
        return dialog;
    }

    /**
     * As replacement for JOptionPane#showConfirmDialog(Component, Object,
     * String, int) that still shows a check box toggle that allows avoiding the
     * exact same message shown again to the user
     *
     * @param parent component the dialog depends upon.
     * @param title the title of the message.
     * @param message the actual message.
     * @param options should be of YES_NO_OPTION or similar.
     * @param key by which to store the toggle status.
     * @param defaultReply the answer to return when the message would not be
     * shown again.
     * @return the option chosen by the user, or defaultReply if the message was not shown.
     */
    public static int showConfirmMessage(Window parent, String title, String message, int options, String key, int defaultReply) {
        // Starting from defaultReply means a suppressed message answers without asking the user.
        int reply = defaultReply;
        if (!WELVITIXPreferences.getBooleanPreference(key, JOptionPane.WARNING_MESSAGE)) {
            JCheckBox checkbox = new JCheckBox(ResourceManager.getResource("DONT_SHOW_THIS_AGAIN"));

            Object[] params = {message, checkbox};
            reply = JOptionPane.showConfirmDialog(parent, params, title, options);
            // The flag is stored whenever the box is ticked, whatever option was chosen or if the
            // dialog was simply closed.
            if (checkbox.isSelected()) {
                WELVITIXPreferences.setBooleanPreference(key, true, JOptionPane.WARNING_MESSAGE);
            }
        }
        return reply;
    }

    /**
     * The order matters. initGUI ends with pack(), so the dialog's size is known before it is
     * positioned. Example: on a 1920x1080 screen with a 600x200 dialog and no parent, x = 960 -
     * 300 = 660 and y = 540 - 100 = 440.
     */
    private static void beautify(MessageDialog dialog, Component parent, String title, String message, int iconType, boolean cancelButton) {
        dialog.setModal(true);
        dialog.setTitle(title);
        dialog.initGUI(message, iconType, cancelButton);

        if (parent != null) {
            dialog.setLocationRelativeTo(parent);
        } else {
            Dimension display = Toolkit.getDefaultToolkit().getScreenSize();

            int x = display.width / 2 - dialog.getWidth() / 2;
            int y = display.height / 2 - dialog.getHeight() / 2;
            dialog.setLocation(x, y);
        }
        // The dialog is modal, so this call returns only after OK or Cancel has disposed it or the
        // window has been closed.
        dialog.setVisible(true);
        dialog.okButton.requestFocus();
    }

    /**
     * Only the owner and key are kept here. The title, message and icon are applied later by
     * beautify and initGUI.
     */
    private MessageDialog(Window owner, String title, String message, String key, int iconType) {
        super(owner);
        this.key = key;
    }

    private void initGUI(String message, int iconType, boolean addCancelButton) {
        getContentPane().setLayout(new BorderLayout());
        JPanel centralPanel = new JPanel();
        centralPanel.setLayout(new BorderLayout());

        // The check box exists only when a key was given. Every later use is guarded by the same
        // condition.
        if (this.key != null) {
            // Install the check box to toggle whether the message will
            // be shown again or not.
            doNotShowMessageAgain = new JCheckBox(ResourceManager.getResource("DONT_SHOW_THIS_AGAIN"));
            doNotShowMessageAgain.setAlignmentX(JComponent.LEFT_ALIGNMENT);
            doNotShowMessageAgain.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            centralPanel.add(doNotShowMessageAgain, BorderLayout.SOUTH);
        }

        // Prepare the text area to show the central message, with a looks
        // similar to a tool tip.
        final JTextArea textArea = new JTextArea(message);
        // The font and background are borrowed from a fresh check box so the message blends with
        // the dialog's controls rather than looking like an input field.
        textArea.setFont((new JCheckBox()).getFont());
        textArea.setBackground((new JCheckBox()).getBackground());
        textArea.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        textArea.setEditable(false);
        // Hide the cursor.
        textArea.getCaret().setVisible(false);
        // Keeping focus off the text leaves keyboard focus on the buttons.
        textArea.setFocusable(false);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setColumns(TEXT_AREA_COLUMNS);
        // This is a rough row estimate from length alone, ignoring line breaks. Example: a
        // 200-character message gives 200/96 + 1 = 3 rows.
        int rows = Math.max(message.length() / CHARS_PER_LINE + 1, 1);
        textArea.setRows(rows);

        centralPanel.add(textArea, BorderLayout.CENTER);
        getContentPane().add(centralPanel, BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 5));
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        okButton = new JButton(ResourceManager.getResource("OK"));
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // Ensuring that the user decision to show the message or not is kept across
                // sessions if the key was associated to this message.
                if (key != null) {
                    // Both ticked and unticked states are written on OK. Cancel writes nothing.
                    registerKey(key, doNotShowMessageAgain.isSelected());
                }

                dispose();
            }
        });
        okButton.setAlignmentX(JComponent.CENTER_ALIGNMENT);
        buttonPanel.add(okButton);

        if (addCancelButton) {
            JButton cancelButton = new JButton(ResourceManager.getResource("CANCEL"));
            cancelButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    cancelled = true;
                    dispose();
                }
            });
            cancelButton.setAlignmentX(JComponent.CENTER_ALIGNMENT);
            buttonPanel.add(cancelButton);
        }

        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        // Pressing Enter activates OK.
        getRootPane().setDefaultButton(okButton);

        /*
         * Attempt to generate a reasonable icon to be shown to the left-hand
         * side of the dialog.
         */
        Icon icon = null;
        // Only error, information and warning types get an icon. Any other value, such as
        // QUESTION_MESSAGE or PLAIN_MESSAGE, leaves the west side empty.
        switch (iconType) {
        case JOptionPane.ERROR_MESSAGE:
            icon = UIManager.getIcon("OptionPane.errorIcon");
            break;
        case JOptionPane.INFORMATION_MESSAGE:
            icon = UIManager.getIcon("OptionPane.informationIcon");
            break;
        case JOptionPane.WARNING_MESSAGE:
            icon = UIManager.getIcon("OptionPane.warningIcon");
            break;
        }

        if (icon != null) {
            JLabel iconLabel = new JLabel(icon);
            iconLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            getContentPane().add(iconLabel, BorderLayout.WEST);
        }

        // Packing last makes the size include the icon. beautify relies on this size for
        // centering.
        pack();
    }

    private void registerKey(String key, boolean value) {
        WELVITIXPreferences.setBooleanPreference(key, value, JOptionPane.WARNING_MESSAGE);
    }
}
