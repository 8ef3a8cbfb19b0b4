/*
 * Holds the serializable inputs for one procedure run: input file paths, the chosen procedure, the
 * target server and a user name. The user name defaults to the system user, qualified with the
 * local host name when one is known. copy keeps a custom user name and the docking flag.
 */
package com.welvitix.procedure;

import com.commonplatform.plugin.LocalHost;

import java.io.Serializable;

/**
 * This class holds all the necessary info to run a procedure.  That is:
 *    inputPath
 *    selectedProcedure
 *    server
 * 
 */
public class ProcedureParams implements Serializable
{
	private static final long serialVersionUID = 3804053832733082666L;
	private String[] inputPaths;
	private IndexElement selectedProcedure;
	private String server;
	private String userName; // "[username]" or "[username]@[hostname]"
	private boolean isDockingSeparateFiles = false;
	
	/**
	 * The array is stored as given, not copied; userName is computed fresh by buildUserName.
	 */
	public ProcedureParams(String[] inputPath, IndexElement selectedProcedure, String server)
	{
		this.inputPaths = inputPath;
		this.selectedProcedure = selectedProcedure;
		this.server = server;
		this.userName = ProcedureParams.buildUserName();
	}
	
	/**
	 * The copy shares the inputPaths array and the IndexElement with this instance. userName is
	 * overwritten afterwards, so a custom name survives instead of the default the constructor
	 * builds.
	 */
	public ProcedureParams copy() {
		ProcedureParams copy = new ProcedureParams(getInputPaths(), getSelectedProcedure(), getServer());
		copy.userName = userName;
		copy.isDockingSeparateFiles = isDockingSeparateFiles;
		return copy;
	}
	
	public String[] getInputPaths()
	{
		return inputPaths;
	}

	public void setInputPaths(String[] inputPaths)
	{
		this.inputPaths = inputPaths;
	}
	
	/**
	 * Replaces the array with one that is a single slot longer, for example ["a"] plus "b" gives
	 * ["a","b"]. A caller still holding the old array does not see the added path.
	 */
	public void addInputPath(String inputPath) {
		if (this.inputPaths == null) {
			this.inputPaths = new String[] { inputPath };
		} else {
			String[] temp = new String[this.inputPaths.length + 1];
			System.arraycopy(this.inputPaths, 0, temp, 0, this.inputPaths.length);
			temp[temp.length-1] = inputPath;
			this.inputPaths = temp;
		}
	}

	public IndexElement getSelectedProcedure()
	{
		return selectedProcedure;
	}

	public void setSelectedProcedure(IndexElement selectedProcedure)
	{
		this.selectedProcedure = selectedProcedure;
	}

	public String getServer()
	{
		return server;
	}

	public void setServer(String server)
	{
		this.server = server;
	}
	
	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public boolean isDockingSeparateFiles() {
		return isDockingSeparateFiles;
	}


	public void setDockingSeparateFiles(boolean isDockingSeparateFiles) {
		this.isDockingSeparateFiles = isDockingSeparateFiles;
	}



	/**
	 * Builds a default user name based on current username and
	 * environment.
	 */
	public static String buildUserName() {
		String userName = System.getProperty("user.name");
		String localhost = LocalHost.getName();
		// Without a host name the plain user is returned; user "user" on host "host1" gives
		// "user@host1".
		if (null != localhost) {
			userName = userName + "@" + localhost;
		}
		return userName;
	}

}
