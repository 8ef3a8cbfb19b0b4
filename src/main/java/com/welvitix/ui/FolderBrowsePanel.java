package com.welvitix.ui;

import java.io.File;

/**
 * FolderBrowsePanel is a panel that allows the user to select a folder.
 */
public class FolderBrowsePanel extends FileBrowsePanel
{

	public FolderBrowsePanel( String title, File file, int columns )
	{
		// Passing true limits the chooser to directories. A typed path is returned as entered.
		super(title, file, columns, true);
	}
	
	public File getSelectedFolder()
	{
		return super.getSelectedFile();
	}

	public void setSelectedFolder( File file )
	{
		super.setSelectedFile(file);
	}

}
