/*
 * Bundles the outcome of fetching files from a remote host: the downloaded files, a maxSuffix
 * number and a flag for status files. Construction sets all three values, and the getters only
 * read them back.
 */
package com.welvitix.queue;

import java.io.File;
import java.util.ArrayList;

/**
 * A simple class that holds information about what files have been grabbed
 * from the remote host.
 */
public class GrabbedFiles
{
	private ArrayList<File> downloadedFiles;
	private boolean statusFilesPresent;
	private int maxSuffix;

	/**
	 * Leaves statusFilesPresent at its default of false.
	 */
	public GrabbedFiles(ArrayList<File> downloadedFiles, int maxSuffix)
	{
		// The list is stored as passed, so getDownloadedFiles returns the caller's own list, and
		// later changes to it show through.
		this.downloadedFiles = downloadedFiles;
		this.maxSuffix = maxSuffix;
	}
	public GrabbedFiles(ArrayList<File> downloadedFiles, int maxSuffix, boolean statusFilesPresent)
	{
		this.downloadedFiles = downloadedFiles;
		this.maxSuffix = maxSuffix;
		this.statusFilesPresent = statusFilesPresent;
	}
	public ArrayList<File> getDownloadedFiles()
	{
		return downloadedFiles;
	}
	public int getMaxSuffix()
	{
		return maxSuffix;
	}
	public boolean isStatusFilesPresent()
	{
		return statusFilesPresent;
	}
}
