package com.welvitix.dialog;

import com.welvitix.ResourceManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.HeadlessException;
import java.awt.Insets;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * Customized file selection dialog for use when a specific file could not
 * be found.
 *
 */
public class MissingFileChooser extends JFileChooser
{
    // DATA MEMBERS
    private String m_origFilePath;

    // CONSTRUCTORS
    /**
     * Builds and initializes a file chooser.
     *
     * @param path is the current path.
     * @param origPath is the original target file path.
     */
    public MissingFileChooser(String path, String origPath) {
        // The path is the directory the chooser opens in.
        super(path);
        m_origFilePath = origPath;
    }

    // Overridden Methods
    @Override
    protected JDialog createDialog(Component parent) throws HeadlessException {
        // This runs each time a show method opens the chooser, so the directions always reflect
        // the current original path, including any change made by setOriginalPath.
        JDialog dialog = super.createDialog(parent);

        String msgText = ResourceManager.getMessage("FILE_NOT_FOUND", new String[]{m_origFilePath});
        JLabel directions = new JLabel(msgText);
        directions.setBorder(new EmptyBorder(new Insets(10, 10, 10, 10)));
        directions.setHorizontalAlignment(SwingConstants.CENTER);
        dialog.setTitle(ResourceManager.getResource("MISSING_FILE_CHOOSER_TITLE"));

        // The default dialog holds the chooser in the centre, so the directions appear above it.
        dialog.getContentPane().add(directions, BorderLayout.NORTH);
        return dialog;
    }

    // Set/Get Methods

    /**
     * Sets the original target file path.
     *
     * @param path is the file path.
     */
    public void setOriginalPath(String path) {
        m_origFilePath = path;

    }//end setOriginalPath()

    /**
     * Returns the original target file path.
     *
     * @return the original path of the target file.
     */
    public String getOriginalPath() {
        return m_origFilePath;

    }//end getOriginalPath()


}//end class MissingFileChooser
