/*
 * Row with a label, a path text field and a browse button that opens a file chooser, limited to
 * folders when foldersOnly is set. The text field and m_File together hold the selection, and
 * typed text wins whenever it is non-empty. Registered action listeners are notified after every
 * browse click and also, through the text field, when the user presses Enter in it.
 */
package com.welvitix.ui;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.EventListenerList;

/**
 * FileBrowsePanel is a panel that allows the user to select a file.
 */
public class FileBrowsePanel extends JPanel
{

	private JTextField m_FileTextField;

	protected EventListenerList listenerList = new EventListenerList();

	private File m_File;

	private boolean m_foldersOnly = false;
	
	public FileBrowsePanel( String title, File file, int columns )
	{
		this(title, file, columns, false);
	}

	protected FileBrowsePanel( String title, File file, int columns,
			boolean foldersOnly )
	{

		m_foldersOnly = foldersOnly;
		m_File = file;

		JPanel panel = new JPanel( new FlowLayout( FlowLayout.LEFT ) );
		panel.setBorder( BorderFactory.createEmptyBorder( 2, 2, 2, 2 ) );
		
		m_FileTextField = new JTextField( columns );
		if ( m_File != null )
			m_FileTextField.setText( m_File.getPath() );
		panel.add( new JLabel( title ) );
		panel.add( m_FileTextField );
		panel.add( createFileBrowseButton() );

		add( panel );

	}

	public File getSelectedFile()
	{
		// Empty text keeps the last stored file, which may be null or one set through
		// setSelectedFile.
		if ( m_FileTextField.getText().length() > 0 )
		{
			m_File = new File( m_FileTextField.getText() );
		}

		return m_File;
	}

	public void setSelectedFile( File file )
	{
		m_File = file;
		// A null file clears m_File but leaves the old text, so the next getSelectedFile returns
		// the text's path again if that text is non-empty.
		if ( file != null )
			m_FileTextField.setText( m_File.getPath() );
	}

	private AbstractButton createFileBrowseButton()
	{
		
		final JButton button = new JButton(
				ResourceManager.getResource( "BUTTON_BROWSE" ) + "..." );
		button.setMnemonic( 'B' );
		button.addActionListener( new AbstractAction()
		{

			@Override
			public void actionPerformed( ActionEvent e )
			{
				JFileChooser fileChooser = new JFileChooser();
				
				if (m_foldersOnly)
					fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

				// Typed text is turned into m_File before the chooser opens.
				if ( m_FileTextField.getText().length() > 0 )
				{
					m_File = fileChooser.getFileSystemView()
							.createFileObject(m_FileTextField.getText());
				}
					
				fileChooser.setFileHidingEnabled( true );

				int result = fileChooser.showOpenDialog( button.getTopLevelAncestor() );
				// On cancel the text field keeps its current value.
				if ( result == JFileChooser.APPROVE_OPTION )
				{
					m_File = fileChooser.getSelectedFile();
					if (m_File != null)
						m_FileTextField.setText( m_File.toString() );
					else
						m_FileTextField.setText( "" );
				}
				// Listeners are notified after every dialog, whether approved or cancelled, and
				// receive the button's event.
				FileBrowsePanel.this.actionPerformed( e );
			}
		} );

		return button;

	}

	protected boolean hasActionListener( ActionListener l )
	{
		ActionListener[] listeners = getActionListeners();
		for ( int i = 0; i < listeners.length; i++ )
		{
			if ( listeners[ i ] == l )
			{
				return true;
			}
		}

		return false;

	}

	public void addActionListener( ActionListener l )
	{
		// Duplicates are detected by identity, and the same listener is also added to the text
		// field so that Enter reaches it directly.
		if ( !hasActionListener( l ) )
		{
			listenerList.add( ActionListener.class, l );
			m_FileTextField.addActionListener(l);
		}

	}

	public void removeActionListener( ActionListener l )
	{
		listenerList.remove( ActionListener.class, l );
		m_FileTextField.removeActionListener(l);

	}

	public ActionListener[] getActionListeners()
	{
		return listenerList
				.getListeners( ActionListener.class );

	}

	public void actionPerformed( ActionEvent e )
	{
		ActionListener[] listeners = getActionListeners();

		for ( int i = 0; i < listeners.length; i++ )
		{
			listeners[ i ].actionPerformed( e );
		}
	}

}
