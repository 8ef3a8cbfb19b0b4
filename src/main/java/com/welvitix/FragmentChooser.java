/*
 * Modal dialog that lists the entries of a zip library whose names pass CACheFileType.endsWithCSF
 * and lets the user pick one or more of them. The constructor builds everything through
 * createDialog, which reads the entry names once and closes the archive. A double-click or the
 * Insert button sets the success flag and disposes the dialog; Cancel or closing the window
 * disposes it with the flag still false. After setVisible returns, the caller checks cancelled and
 * reads getSelectedEntries.
 */
package com.welvitix;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;

/**
 * A dialog box for choosing a molecule off a list
 */
public class FragmentChooser extends JDialog
{

	/**At least one entry was chosen*/
	private boolean m_succeeded = false;

	/**A listbox*/
	protected FilterHistoryJList m_zipEntries;
	
	public FragmentChooser(Frame parent, String filename)
	{
		super(parent, "Insert from Library", true);
		createDialog(parent, filename);

	}
	
	protected void createDialog(Component parent, String filename) 
		throws HeadlessException
	{
	
		m_zipEntries = new FilterHistoryJList();
		// Multiple-interval selection lets getSelectedEntries return several entries at once.
		m_zipEntries.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		TabListCellRenderer renderer = new TabListCellRenderer();
		renderer.setTabs(new int[]{240, 300, 360});
		m_zipEntries.setCellRenderer(renderer);
		m_zipEntries.addMouseListener(new MouseAdapter(){
			public void mouseClicked(MouseEvent e){
				// Only a double-click confirms; a single click just changes the selection.
				if(e.getClickCount() == 2){
						m_succeeded = true;
						dispose();
					}
			}	
		});

		ZipFile zipFile = null;
		try{
			zipFile = new ZipFile(filename);
			
		}catch(IOException e){
			// An archive that cannot be opened is reported as a CACheException naming the file,
			// which ends construction.
			throw new CACheException("Unable to find the fragment library " + filename);
		}
		Enumeration en = zipFile.entries();
		while(en.hasMoreElements()){
			ZipEntry zipEntr = (ZipEntry)en.nextElement();
			String str = zipEntr.getName();
			if(CACheFileType.endsWithCSF(str)){
				m_zipEntries.addItem(str);
			}
		}
		try{
			// Only the entry names are kept, so the archive can be closed here; a failure to close
			// is printed and does not stop the dialog.
			zipFile.close();
		}catch(IOException e){
			e.printStackTrace();
		}

		// Preselects the first entry so Insert works without a click.
		m_zipEntries.setSelectedIndex(0);
			
		ActionListener lst = new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				m_succeeded = true;
				dispose();
			}
		};
		JPanel buttonPanel = new JPanel();
		JButton insertButton = new JButton("Insert");
		insertButton.addActionListener(lst);
		getRootPane().setDefaultButton(insertButton);
		buttonPanel.add(insertButton);
		JButton cancelButton = new JButton("Cancel");
		lst = new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				dispose();
			}
		};

		cancelButton.addActionListener(lst);
		
		buttonPanel.add(cancelButton);
		
		m_zipEntries.setVisibleRowCount(20);
	
		JPanel jPanel = new JPanel(new BorderLayout());
		jPanel.setBorder(new EmptyBorder(0, 10, 10, 10));

		JPanel p =new JPanel(new BorderLayout());
		
		// This border replaces the one set two statements above, giving 10 pixels on all four
		// sides.
		jPanel.setBorder( new EmptyBorder(10,10,10,10)  ) ;
		p.add(new JLabel(ResourceManager.getResource("TYPE_MOLECULE_NAME_TO_FIND_IT")),BorderLayout.NORTH);
		FilterHistoryJList.FilterField filterField = m_zipEntries.getFilterField();
		p.add(filterField,BorderLayout.CENTER);
		p.add(new JLabel(ResourceManager.getResource("CHOSE_MOLECULE_TO_INSERT")),BorderLayout.SOUTH);
		jPanel.add(p,BorderLayout.NORTH);
		JScrollPane ps = new JScrollPane(m_zipEntries);
		jPanel.add(ps,BorderLayout.CENTER);

		jPanel.add(buttonPanel, BorderLayout.SOUTH);
		getContentPane().add(jPanel, BorderLayout.CENTER);		
		pack();
	}

	/**Returns a list of all the selected entries on the list
	 */
	public String[] getSelectedEntries()
	{
		// Converts each selected value with toString into a string array of the same length.
		Object[] selObj = m_zipEntries.getSelectedValues();
		String[] entries = new String[selObj.length];
		for (int k=0; k < selObj.length; k++)
		{
			entries[k] = selObj[k].toString();
		}
		return entries;
	}

	/**
	 * Returns whether the user aborted the choice
	 * @return cancelled 
	 */
	public boolean cancelled()
	{
		// True after Cancel or closing the window, since only Insert and a double-click set the
		// success flag.
		return !m_succeeded;
	}
}
