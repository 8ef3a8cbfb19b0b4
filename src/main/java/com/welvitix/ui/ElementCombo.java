/*
 * Element picker whose list holds regular elements plus special entries that open a periodic table
 * or a user-defined atom dialog instead of staying selected. An item listener records the current
 * number and symbol on ordinary picks. For a special entry, it shows the matching dialog and
 * replaces the selection with the result through selectElement. The list length stays fixed: an
 * element picked from outside the list is inserted at the top and the last regular entry is
 * dropped.
 */
package com.welvitix.ui;

import com.welvitix.chemicalsample.ElementChoice;
import com.welvitix.chemicalsample.PeriodicTable;
import com.welvitix.dialog.PeriodicTableDialog;
import com.welvitix.dialog.UserDefinedAtomDialog;

import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class ElementCombo extends JComboBox<ElementChoice>
{

	private static final long serialVersionUID = 1L;
	private Window owner;

	private DefaultComboBoxModel<ElementChoice> m_elementList;
	private int m_currentAnum;
	private String m_currentSym;
	private int m_numRows;

	public ElementCombo(Window owner)
	{
		this(owner, false);
	}

	public ElementCombo(Window owner, boolean includeKGBead)
	{
		this.owner = owner;
		// Seven regular entries given by number, then the two special entries; the optional bead
		// entry is appended after them.
		int[] initialElements = {1,6,7,8,9,15,16,ElementChoice.PERIODIC_TABLE,ElementChoice.USER_DEFINED};
		
		if (includeKGBead)
		{
			int[] tmpElements = new int[initialElements.length + 1];
			System.arraycopy(initialElements, 0, tmpElements, 0, initialElements.length);
			tmpElements[tmpElements.length - 1] = PeriodicTable.BEAD;
			initialElements = tmpElements;
		}
		
		initialize(initialElements);
	}

	public ElementCombo(Window owner, int[] initialElements)
	{
		this.owner = owner;
		initialize(initialElements);
	}

	private void initialize(int[] initialElements)
	{

		m_elementList = new DefaultComboBoxModel<>();

		m_numRows = initialElements.length;

		for (int i = 0; i < m_numRows; i++)
		{
			m_elementList.addElement(new ElementChoice(initialElements[i]));
		}

		setModel(m_elementList);
		// DefaultComboBoxModel selects the first element added, so initialElements must be
		// non-empty for these reads to find a selection.
		m_currentAnum = getSelectedElement().getAtomicNumber();
		m_currentSym = getSelectedElement().getSymbol();

		// The listener is attached only after the model is filled, so building the list opens no
		// dialog.
		SpecialItemListener ptl = new SpecialItemListener();
		addItemListener(ptl);

	}

	public void selectElement(ElementChoice tmpAttr)
	{
		if (m_elementList.getIndexOf(tmpAttr) < 0)
		{
			m_elementList.insertElementAt(tmpAttr, 0);
			int lastRegular = -1;

			// The search starts at 1 so that the entry just inserted at 0 is never the one
			// removed.
			for (int i = 1; i < m_elementList.getSize(); i++)
			{
				if (m_elementList.getElementAt(i).isRegularAtom())
				{
					lastRegular = i;
				}
			}

			m_elementList.removeElementAt(lastRegular);

		}

		// Setting the model selection fires item events, so the listener also sees this element.
		m_elementList.setSelectedItem(tmpAttr);
		m_currentAnum = tmpAttr.getAtomicNumber();
		m_currentSym = tmpAttr.getSymbol();
	}

	public ElementChoice getSelectedElement()
	{
		return (ElementChoice) getSelectedItem();
	}
	
	public void clearElementSelection()
	{
		m_elementList.setSelectedItem(null);
	}

	private class SpecialItemListener implements ItemListener
	{
		public void itemStateChanged(ItemEvent e)
		{
			// Each change also fires a deselection event for the old item, and those events are
			// ignored here.
			if (e.getStateChange() != ItemEvent.SELECTED)
			{
				return;
			}

			// An ordinary pick becomes the element the dialogs start from and a cancel reselects.
			if (((ElementChoice) e.getItem()).isRegularAtom())
			{
				m_currentAnum = ((ElementChoice) e.getItem()).getAtomicNumber();
				m_currentSym = ((ElementChoice) e.getItem()).getSymbol();
			}

			if (((ElementChoice) e.getItem()).getAtomicNumber() == ElementChoice.PERIODIC_TABLE)
			{
				// Whatever the dialog returns replaces the special entry as the selection, so that
				// entry never stays selected.
				ElementChoice selected = showPeriodicTable();
				selectElement(selected);
				m_currentAnum = selected.getAtomicNumber();
				m_currentSym = selected.getSymbol();
			}

			if (((ElementChoice) e.getItem()).getAtomicNumber() == ElementChoice.USER_DEFINED)
			{
				ElementChoice selected = showUserDefinedAtomDialog();
				selectElement(selected);
				m_currentAnum = selected.getAtomicNumber();
				m_currentSym = selected.getSymbol();
			}

		}
	}

	@Override
	protected void fireItemStateChanged(ItemEvent e)
	{
		super.fireItemStateChanged(e);
	}

	ElementChoice showUserDefinedAtomDialog()
	{
		hidePopup();

		UserDefinedAtomDialog dialog = new UserDefinedAtomDialog(this,
				m_currentAnum, m_currentSym);
		// The current element is the default result, so cancelling the dialog puts the previous
		// pick back.
		ElementChoice result = new ElementChoice(m_currentAnum, m_currentSym);

		dialog.setLocationRelativeTo(this);
		dialog.setVisible(true);
		if (!dialog.isCancelled())
		{
			// The user-defined result pairs the dialog's host number with the dialog's own symbol.
			result = new ElementChoice(dialog.getHostAnum(), dialog.getSymbol());
		}
		return result;
	}

	ElementChoice showPeriodicTable()
	{
		hidePopup();

		// This dialog is parented to the owner window, while the user-defined dialog is parented
		// to the combo.
		PeriodicTableDialog dialog = new PeriodicTableDialog(owner, m_currentAnum);
		ElementChoice result = new ElementChoice(m_currentAnum, m_currentSym);

		dialog.setLocationRelativeTo(this);
		dialog.setVisible(true);

		if (!dialog.isCancelled())
		{
			int anum = dialog.getSelectedElement();
			// A periodic table pick is built from its number alone.
			result = new ElementChoice(anum);
		}

		return result;
	}

	public static void main(String[] argv)
	{
		SwingUtilities.invokeLater(new Runnable()
		{

			@Override
			public void run()
			{
				JFrame frame = buildFrame();
				frame.setVisible(true);
			}
		});
	}

	/**
	 * Demo frame that places a plain string combo, a hand-built ElementChoice combo and a default
	 * ElementCombo side by side.
	 */
	private static JFrame buildFrame()
	{
		// Creating instance of JFrame
		JFrame frame = new JFrame("ComboBox Example");
		frame.setLayout(new FlowLayout(FlowLayout.CENTER, 20, 20));
		
		String country[] =
		{ "India", "Aus", "U.S.A", "England", "Newzealand" };

		@SuppressWarnings("unchecked")
		JComboBox<String> cb = new JComboBox<>(country);
		frame.add(cb);

		@SuppressWarnings("unchecked")
		JComboBox<ElementChoice> ec = new JComboBox<>();
		for (int i = 0; i < country.length; i++)
			ec.addItem(new ElementChoice(i + 1, country[i]));
		ec.addItem(new ElementChoice(ElementChoice.PERIODIC_TABLE));
		frame.add(ec);

		ElementCombo all = new ElementCombo(frame);
		frame.add(all);

		JButton closeButton = new JButton("Close");
		closeButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				frame.dispose();
			}
		});
		frame.add(closeButton);
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		frame.pack();
		return frame;
	}
}
