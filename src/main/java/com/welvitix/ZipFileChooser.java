/*
 * Shows a modal dialog that lists the entries of a zip file whose names pass
 * CACheFileType.endsWithCSF. Each entry gets one row holding its name, size and modification time,
 * separated by tabs. The archive is read and closed while the dialog is built. Open, the default
 * button or Enter set a success flag and dispose the dialog, while Cancel or Escape only dispose
 * it. Callers then check cancelled() and read getSelectedEntries(), which cuts each selected row
 * back to the text before its first tab.
 */
package com.welvitix;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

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

public class ZipFileChooser extends JDialog {
		/**
		 * Rows are strings of the form name, tab, size, tab, date, and getSelectedEntries depends
		 * on the name ending at the first tab.
		 */
		protected JList m_zipEntries;
		
		/**
		 * Stays false unless the Open listener runs, so Cancel, Escape and closing the window all
		 * make cancelled() return true.
		 */
		private boolean m_succeeded = false;
		
		public ZipFileChooser (Frame parent,String filename) {
			super (parent, "Insert", true);
			createDialog( parent, filename );
		}
		
		protected void createDialog(Component parent, String filename) throws HeadlessException {
			m_zipEntries = new JList();
			m_zipEntries.setSelectionMode(
			ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			TabListCellRenderer renderer = new TabListCellRenderer();
			renderer.setTabs(new int[] {260, 320, 380});
            m_zipEntries.setCellRenderer(renderer);
			JPanel p = new JPanel( new BorderLayout() );
			p.setBorder(new EmptyBorder(0, 10, 10, 10));
			p.add(new JLabel(
			"Select chemical samples to open:"), BorderLayout.NORTH);
			ZipFile zipFile=null;
			try{
				zipFile  = new ZipFile(filename);
			}
			catch(IOException e){	
				// A failure to open the archive aborts construction with a CACheException that
				// carries only the file name; the IOException itself is not passed on.
				throw new CACheException("Unable to open the zip file " + filename);
			}
			SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm a");
			DefaultListModel model = new DefaultListModel();
			for (Enumeration entries = zipFile.entries(); entries.hasMoreElements();) {
			   ZipEntry zipEntr = (ZipEntry)entries.nextElement();
			   if(CACheFileType.endsWithCSF(zipEntr.getName())){
			   	Date date = new Date( zipEntr.getTime() );
			   	String str = zipEntr.getName() + "\t" + zipEntr.getSize() + "\t" + dateFormat.format(date);
			   	model.addElement(str);
			   }
			}
			try {
				// A failed close is only printed, because the list model is already filled.
				zipFile.close();
			}
			catch(IOException e) {
				e.printStackTrace();
			}
			m_zipEntries.setModel(model);
			// setSelectedIndex(0) at the end of construction replaces this selection, so the
			// dialog opens with only the first row selected.
			m_zipEntries.setSelectionInterval(0,model.getSize()-1);
			// Setup Action Listeners.
			ActionListener lst = new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					m_succeeded = true;
					dispose();
				}
			};
			JPanel buttonPanel = new JPanel();
			JButton insertButton = new JButton( "Open" );
			insertButton.addActionListener( lst );
			getRootPane().setDefaultButton(insertButton);
			getRootPane().registerKeyboardAction(lst,
			KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,0),
			JComponent.WHEN_IN_FOCUSED_WINDOW);
			buttonPanel.add( insertButton );
			JButton cancelButton = new JButton( "Cancel" );
			// The Enter binding and the Open button already hold the first listener, so reusing
			// the variable here affects only Escape and Cancel.
			lst = new ActionListener() {
				public void actionPerformed( ActionEvent evt ) {
					dispose();
				}
			};
			getRootPane().registerKeyboardAction(lst,
			KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0),
		    JComponent.WHEN_IN_FOCUSED_WINDOW);

			cancelButton.addActionListener( lst );
			buttonPanel.add( cancelButton );

			JScrollPane ps = new JScrollPane(m_zipEntries);
			p.add(ps, BorderLayout.CENTER);
			getContentPane().add( p, BorderLayout.NORTH);
			getContentPane().add( buttonPanel, BorderLayout.EAST);
			m_zipEntries.setVisibleRowCount( 20 );
			m_zipEntries.setSelectedIndex(0);
		}

		/**
		 * Returns names in list order, and the result is empty when nothing is selected.
		 */
		public String[] getSelectedEntries() {
			Object[] selObj = m_zipEntries.getSelectedValues();
			String[] entries = new String[selObj.length];
			for (int k=0;k<selObj.length;k++){
				String str = selObj[k].toString();
				int index = str.indexOf('\t');
				entries[k] = str.substring(0,index);
			}
			return entries;
		}

		public boolean cancelled(){
			return !m_succeeded;
		}

}
