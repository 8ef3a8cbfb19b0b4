/*
 * Modal dialog that lists the sample properties known to the DataDictionary that the given
 * SamplePart does not yet hold, one tab-separated row per property, and lets the user pick several
 * to add. buildListModel produces the rows from the dictionary. The Define button can extend the
 * dictionary through DefineSampleProperty and then rebuild the rows. Add and Enter set the success
 * flag and dispose; Cancel and Escape only dispose. Afterwards the caller checks cancelled and
 * reads getSelectedEntries, which returns just the name column of each selected row.
 */
package com.welvitix;

import com.welvitix.chemicalsample.SamplePart;
import com.welvitix.chemicalsample.SamplePropertyHeader;
import com.welvitix.chemicalsample.datadictionary.DataDictionary;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;

/**
 * A dialog box for choosing a property off a list
 */
public class SamplePropertyChooser extends JDialog {

    /**At least one entry was chosen*/
    private boolean m_succeeded = false;

    /**A listbox*/
    protected JList m_propertiesList;

    public SamplePropertyChooser(Frame parent, String filename, SamplePart samplePart) {
        super(parent, ResourceManager.getResource("ADD_NEW_PROPERTY_TITLE"), true);
        createDialog(parent, filename, samplePart);
    }

    protected void createDialog(Component parent, String filename, SamplePart samplePart)
            throws HeadlessException {
        m_propertiesList = new JList();
        // Multiple-interval selection lets the user add several properties in one pass.
        m_propertiesList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        TabListCellRenderer renderer = new TabListCellRenderer();
        renderer.setTabs(new int[]{200, 350, 380, 440});
        renderer.setToolTipText(ResourceManager.getResource("ADD_NEW_PROPERTY_TOOLTIP"));
        m_propertiesList.setCellRenderer(renderer);

        JPanel p = new JPanel(new BorderLayout());
        p.setBorder(new EmptyBorder(0, 10, 10, 10));
        p.add(new JLabel(ResourceManager.getResource("ADD_NEW_PROPERTY_CHOOSEPROPERTY")), BorderLayout.NORTH);

        DefaultListModel listModel = buildListModel(samplePart);


        m_propertiesList.setModel(listModel);
        // Preselects the first row so Add works without a click.
        m_propertiesList.setSelectedIndex(0);

        ActionListener lst = new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                m_succeeded = true;
                dispose();
            }
        };
        JPanel buttonPanel = new JPanel();


        ActionListener defineListener = new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                // Blocks until the nested dialog closes, then builds a header from its getters
                // only if it was not cancelled.
                DefineSampleProperty defDialog = new DefineSampleProperty();
                defDialog.setVisible(true);
                if (!defDialog.isCancelled()) {
                    SamplePropertyHeader propertyHeader = new SamplePropertyHeader(defDialog.getPropertyName(), defDialog.getUnits(),
                            defDialog.getDigitsAfterDecimal(), defDialog.getVectorLength(),
                            defDialog.getDataType());
                    // The rows are rebuilt only when the dictionary accepts the new header;
                    // otherwise the list stays as it was.
                    if (DataDictionary.getInstance().addProperty(propertyHeader)) {
                        DefaultListModel aListModel = buildListModel(samplePart);
                        m_propertiesList.setModel(aListModel);
                    }

                }

            }
        };

        JButton defineButton = new JButton(ResourceManager.getResource("ADD_NEW_PROPERTY_DEFINE"));
        defineButton.addActionListener(defineListener);
        getRootPane().setDefaultButton(defineButton);
        buttonPanel.add(defineButton);

        JButton insertButton = new JButton(ResourceManager.getResource("ADD_NEW_PROPERTY_ADD"));
        insertButton.addActionListener(lst);
        // This replaces Define as the root pane's default button, so Add is the one that ends up
        // as the default.
        getRootPane().setDefaultButton(insertButton);
        KeyStroke enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
        // Enter is also bound directly on the root pane to the Add action while the window has
        // focus.
        getRootPane().registerKeyboardAction(lst, enter, JComponent.WHEN_IN_FOCUSED_WINDOW);

        JButton cancelButton = new JButton(ResourceManager.getResource("BUTTON_CANCEL"));
        lst = new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                dispose();
            }
        };
        //register escape key to do cancel
        KeyStroke esc = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        // Escape runs the same cancel action, which disposes without setting the success flag.
        getRootPane().registerKeyboardAction(lst, esc, JComponent.WHEN_IN_FOCUSED_WINDOW);

        cancelButton.addActionListener(lst);

        buttonPanel.add(cancelButton);
        buttonPanel.add(insertButton);

        JScrollPane ps = new JScrollPane(m_propertiesList);
        p.add(ps, BorderLayout.CENTER);


        this.getContentPane().add(p, BorderLayout.NORTH);
        this.getContentPane().add(buttonPanel, BorderLayout.EAST);
        m_propertiesList.setVisibleRowCount(20);
    } // end createDialog

    /**
     * Skips ID, any name the sample part already returns a value for, and system properties, then
     * turns each remaining dictionary name into one row.
     */
    private DefaultListModel buildListModel(SamplePart excludedProperties) {
        ArrayList model = new ArrayList();

        Object[] samplePropertyNames = DataDictionary.getInstance().getSamplePropertyNames();
        for (int i = 0; i < samplePropertyNames.length; i++) {
            String samplePropertyName = (String) samplePropertyNames[i];
            if (samplePropertyName.equals("ID")) {
                continue;
            }
            if (excludedProperties.get(samplePropertyName) != null) {
                continue;//already used
            }
            SamplePropertyHeader samplePropertyHeader = DataDictionary.getInstance().getSamplePropertyHeader(samplePropertyName);
            if (samplePropertyHeader.isSystemProperty()) {
                continue;
            }
            String units = samplePropertyHeader.getUnits();
            // A unit of noUnit, a vector length of 1 or less, and zero or negative digits each
            // become a single space, so every row keeps five tab-separated columns.
            if (units.equals("noUnit")) {
                units = " ";
            }
            String dataType = samplePropertyHeader.getDataType().toString();
            int digitsAfterDecimal = samplePropertyHeader.getDigitsAfterDecimal();
            String dAD = " ";
            if (digitsAfterDecimal > 0) {
                dAD = Integer.toString(digitsAfterDecimal);
            }
            int vectorLength = samplePropertyHeader.getVectorLength();
            String vL = " ";
            if (vectorLength > 1) {
                vL = Integer.toString(vectorLength);
            }

            // Columns are name, units, vector length, lower-cased data type and digits; for
            // example Mass with units g, 3 digits and vector length 1 becomes "Mass", "g", " ",
            // the type, and "3", joined by tabs.
            String str = samplePropertyName + "\t" + units + "\t" + vL + "\t" + dataType.toLowerCase() + "\t" + dAD;

            model.add(str);
        }


        // Rows are compared in lower case, so they sort by property name ignoring case, putting
        // "alpha" before "Beta".
        class StringComparator implements Comparator {

            public int compare(Object o1, Object o2) {

                String s1 = (String) o1;
                s1 = s1.toLowerCase();
                String s2 = (String) o2;
                s2 = s2.toLowerCase();
                return s1.compareTo(s2);
            }
        }

        StringComparator c = new StringComparator();
        Collections.sort(model, c);
        // The sorted rows are copied in order into a fresh DefaultListModel, so each call yields a
        // new model.
        DefaultListModel listModel = new DefaultListModel();
        int n = model.size();
        for (int i = 0; i < n; i++) {
            Object item = model.get(i);
            listModel.add(i, item);
        }
        return listModel;
    }

    /**Returns a list of all the selected entries on the list
     */
    public String[] getSelectedEntries() {
        Object[] selObj = m_propertiesList.getSelectedValues();
        String[] entries = new String[selObj.length];
        for (int k = 0; k < selObj.length; k++) {
            String str = selObj[k].toString();
            // The name is the text before the first tab, so a row starting "Mass\tg" yields
            // "Mass".
            int index = str.indexOf('\t');
            entries[k] = str.substring(0, index);
        }
        return entries;
    }

    /**
     * Returns whether the user aborted the choice
     * @return cancelled 
     */
    public boolean cancelled() {
        // True unless Add or Enter closed the dialog; using Define alone never sets success.
        return !m_succeeded;
    }
}
// end class SamplePropertyChooser
