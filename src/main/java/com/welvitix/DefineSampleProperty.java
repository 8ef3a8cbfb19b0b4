/*
 * Modal dialog that collects the definition of a new sample property: a name, a unit, a data type,
 * a digit count and a vector length. The constructor lays out the fields and wires up OK and
 * Cancel, and setVisible(true) blocks until one of them disposes the dialog. The caller then
 * checks isCancelled and, if it is false, reads the getters, which derive their values from the
 * field contents on each call. For string and name types, the getters replace the unit and vector
 * length with fixed values.
 */
package com.welvitix;

import com.welvitix.chemicalsample.DataType;
import com.welvitix.ui.ButtonPanel;
import com.welvitix.ui.CACheComboBox;
import com.welvitix.ui.GriddedPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**Allows the user to create new properties.
 */
public class DefineSampleProperty extends JDialog {

	/**
	 * Both combo boxes are filled from the resource keys passed to their constructors; getDataType
	 * maps the selected data type text to a DataType.
	 */
	private CACheComboBox m_dataType;
	private CACheComboBox m_units;
	private JTextField m_propertyName;
    private JTextField m_vectorLength;
	private JTextField m_digitsAfterDecimal;

	public static final String PROPERTYNAME = "propertyname";
	public static final String VECTORLENGTH = "vectorlength";
	public static final String DIGITSAFTERDECIMAL = "digitsafterdecimal";
	public static final int VECTORLENGTH_ONLY = 0;
    public static final int OTHER = 1;

	/**
	 * Starts true, so closing the window from its frame without pressing either button also counts
	 * as cancelled.
	 */
	private boolean m_cancelled = true;

	/**Constructor returns a new modal Dialog
	 */
	public DefineSampleProperty() {
		// Modal over Swing's shared hidden frame, so setVisible blocks the caller until the dialog
		// is disposed.
		super((JFrame) null, ResourceManager.getResource(
				"DEFINE_SAMPLE_PROPERTY_DIALOG"), true);

		setSize(320, 200);

		GriddedPanel p = new GriddedPanel();
		p.setBorder(new EmptyBorder(new Insets(10, 10, 10, 10)));
		Box nameBox = Box.createHorizontalBox();
		nameBox.add(new JLabel(
				ResourceManager.getResource("DEFINE_PROPERTY_PROPERTYNAME")));
		m_propertyName = new JTextField("");
		m_propertyName.setEnabled(true);
		nameBox.add(m_propertyName);
		m_propertyName.setMinimumSize(new Dimension(200, 20));

		Box unitsBox = Box.createHorizontalBox();
		unitsBox.add(new JLabel(ResourceManager
				.getResource("DEFINE_SAMPLE_PROPERTY_UNIT")));
		m_units = new CACheComboBox("DEFINE_SAMPLE_PROPERTY_UNITS");
		unitsBox.add(Box.createHorizontalStrut(5));
		unitsBox.add(m_units);

		Box dataTypeBox = Box.createHorizontalBox();
		dataTypeBox.add(new JLabel(ResourceManager
				.getResource("DEFINE_SAMPLE_PROPERTY_DATATYPE")));
		m_dataType = new CACheComboBox("DEFINE_SAMPLE_PROPERTY_DATATYPES");
        
		dataTypeBox.add(Box.createHorizontalStrut(5));
		dataTypeBox.add(m_dataType);

		// The defaults are 5 digits after the decimal point and a vector length of 1; both fields
		// are parsed as integers only when they are read.
		m_digitsAfterDecimal = new JTextField("5");
		m_digitsAfterDecimal.setHorizontalAlignment(SwingConstants.RIGHT);

        m_vectorLength = new JTextField("1");
        m_vectorLength.setHorizontalAlignment(SwingConstants.RIGHT);
		m_vectorLength.setEnabled(true);
		
        Dimension textDim = new Dimension(30, 20);
        
		m_digitsAfterDecimal.setMinimumSize(textDim);
        m_vectorLength.setMinimumSize(textDim);

		Box valueBox = Box.createHorizontalBox();
		valueBox.add(new JLabel(ResourceManager
				.getResource("SELECTION_DIGITSAFTERDECIMAL")));
		valueBox.add(m_digitsAfterDecimal);
		valueBox.setSize(200, 25);

        Box valueBox2 = Box.createHorizontalBox();
        valueBox2.add(new JLabel(ResourceManager
                .getResource("DEFINE_PROPERTY_VECTORLENGTH")));
        valueBox2.add(m_vectorLength);
        valueBox2.setSize(200, 25);

		ButtonPanel vbp = new ButtonPanel(2, 0, 5);

		JButton ok = new JButton(ResourceManager.getResource("BUTTON_OK"));

		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {

				// Validation goes through the same getters the caller uses, so a string type
				// yields vector length 0 and passes the second check without its field being
				// parsed.
				if (getDigitsAfterDecimal() < 0) {
					JOptionPane.showMessageDialog(DefineSampleProperty.this,
							ResourceManager
									.getResource("DIGITS_AFTER_DECIMAL_NEGATIVE"));
					return;
				}
				if (getVectorLength() < 0) {
					JOptionPane.showMessageDialog(DefineSampleProperty.this,
							ResourceManager
									.getResource("VECTOR_LENGTH_NEGATIVE"));
					return;
				}

				// The cancelled flag is cleared only after both checks pass; a failed check leaves
				// the dialog open for correction.
				m_cancelled = false;
				dispose();

			}
		});

		vbp.addButton(ok);
		// Makes Enter in any field trigger OK and its validation.
		getRootPane().setDefaultButton(ok);
		JButton cancel = new JButton(ResourceManager.getResource("BUTTON_CANCEL"));
		cancel.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent evt) {
				m_cancelled = true;
				dispose();
			}
		});
		vbp.addButton(cancel);

		// Rows 1 to 6 stack the name, unit, data type, digits, vector length and button panel in
		// one column, with the buttons anchored to the east.
		p.addComponent(nameBox, 1, 1, 1, 1);
		p.addComponent(unitsBox, 2, 1, 1, 1);
		p.addComponent(dataTypeBox, 3, 1, 1, 1);
		p.addComponent(valueBox, 4, 1, 1, 1);
		p.addComponent(valueBox2, 5, 1, 1, 1);
		p.addComponent(vbp, 6, 1, 1, 1,GridBagConstraints.EAST,GridBagConstraints.BOTH);

		this.getContentPane().add(p, BorderLayout.CENTER);
	}

	/**
	 * Compares the selected text with five type names, ignoring case, so "Float" and "FLOAT" both
	 * give DataType.FLOAT; any other text gives null.
	 */
	public DataType getDataType() {
		String param = (String) m_dataType.getSelectedItem();
		DataType value = null;
		if (param.equalsIgnoreCase("float"))
			value = DataType.FLOAT;
		else if (param.equalsIgnoreCase("hex"))
			value = DataType.HEX;
		else if (param.equalsIgnoreCase("integer"))
			value = DataType.INTEGER;
		else if (param.equalsIgnoreCase("string"))
			value = DataType.STRING;
                else if(param.equalsIgnoreCase("name"))
                    value = DataType.NAME;
		return value;
	}

	/**
	 * String and name properties get the fixed unit "noUnit" whatever the units box shows; other
	 * types return the selected unit text.
	 */
	public String getUnits() {
		if(getDataType() == DataType.STRING){
			return "noUnit";
		}
                if(getDataType() == DataType.NAME){
			return "noUnit";
		}
		return (String) m_units.getSelectedItem();
	}

	/**
	 * True unless the dialog was closed with a successful OK.
	 */
	public boolean isCancelled() {
		return m_cancelled;
	}

	/** Used for testing */
	public static void main(String[] args) {

		JDialog dialog = new DefineSampleProperty();
		dialog.setVisible(true);
	}

	/**
	 * @return name of new property
	 */
	public String getPropertyName() {
		return m_propertyName.getText();
	}

	/**
	 * Gets the digitsAfterDecimal attribute of the DefineSampleProperty object
	 * 
	 * @return The digitsAfterDecimal value
	 */
	public int getDigitsAfterDecimal() {
		// Parsed on each call with Integer.parseInt, which throws NumberFormatException for text
		// that is not a whole number, such as "2.5" or an empty field.
		return Integer.parseInt(m_digitsAfterDecimal.getText());
	}

	/**
	 * @return length of new property vector
	 */
    public int getVectorLength() {
		// A name type reports length 1 and a string type 0 without reading the field; a float type
		// with "3" in the field returns 3.
		if(getDataType() == DataType.NAME){
			return 1;
		}
		if (getDataType() == DataType.STRING) {
            return 0;
        }

        return Integer.parseInt(m_vectorLength.getText());
    }
}
