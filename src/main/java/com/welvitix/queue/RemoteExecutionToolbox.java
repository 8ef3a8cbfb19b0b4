package com.welvitix.queue;

import com.commonplatform.plugin.Procedure;
import com.commonplatform.plugin.ProcedureStep;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.regex.Pattern;

/**
 * Defines all constants and utility methods needed to interact with remote
 * execution host.
 */
public class RemoteExecutionToolbox 
{
	public static final String KNOWN_HOSTS_FILENAME = "known_hosts.txt";
	/**
	 * The time style prints "MM-dd HH:mm" as two tokens, which LS_PATTERN takes as group 3 and
	 * RemoteFile parses with the same format. Change all three together.
	 */
	public static final String LS_COMMAND = "ls -l --time-style=\"+%m-%d %H:%M\"";
    //Regular expression matching output of the ls -l command.
    //Group 1 is for permissions, group 2 is for file size, group 3 is for last modified date and time, and group 4 is for the name
	public static final Pattern LS_PATTERN = Pattern.compile("^(\\S+)\\s+\\S+\\s+\\S+\\s+\\S+\\s+(\\d+)\\s+(\\S+\\s+\\S+)\\s+(.+)$");

    /**
     * Creates a remote command for submitting the Procedure.
     * 
     * @param remoteRelativePath
     *            Location of the scratch directory for this procedure execution.
     * @param proc
     *            The procedure to submit.
     * @return the command as a string, e.g. cd scratchdir &&
     *         ./qsub.sh &lt;procedure id&gt; &lt;max processes&gt; &lt;max nodes&gt; WELVITIX_server
     */
    public static String createSubmitCommand(String remoteRelativePath, final Procedure proc)
    {
        // change to the scratch location of the procedure, then run the submission script there
        String command = "cd " + remoteRelativePath
                                + " && " +
                "./qsub.sh " + proc.getID();
        // submit command + arguments
        int maxProc = 1;
        // Both start at 1, so a procedure with no steps, or with requests of 0, still passes 1.
        // Steps asking for 4 and 8 processes on one node give "... 8 1 WELVITIX_server".
        int maxNodes = 1;
        for (int i = 0; i < proc.getStepCount(); i++)
        {
            final ProcedureStep step = proc.getStep(i);
            maxProc = Math.max(maxProc, step.getNumberOfRequestedProcesses());
            maxNodes = Math.max(maxNodes, step.getNumberOfRequestedNodes());
        }
        command += " " + maxProc + " " + maxNodes + " WELVITIX_server";
        return command;
    }
	public static void serializeProcedure(Procedure procedure, File targetFile) throws IOException
	{
		ObjectOutputStream oos = null;
		try
        {
    		// Engines are cleared on the copy before writing, so no engine is written to the file.
    		Procedure procClone = new Procedure(procedure);
    		for (int i = 0; i < procClone.getStepCount(); i++)
    		{
    			procClone.getStep(i).setEngine(null);
    		}
            oos = new ObjectOutputStream(new FileOutputStream(targetFile));
            oos.writeObject(procClone);		
        } finally
        {
	        // The stream is closed even when writeObject fails.
	        if (oos != null)
	        	oos.close();
        }
	}

}
