/*
 * Runs remote job-queue operations over SSH using JSch. createSession opens an authenticated
 * session from stored credentials. The other helpers take that session, build shell command lines
 * (quoting paths with shellQuote), run them through SSHExec, and wrap the output in typed result
 * objects. The operations cover remote directories, SCP/SFTP downloads of status and event files,
 * job submission, polling and deletion through scripts under WELVITIX_server, and remote
 * termination. Failures become exceptions or log entries, with text built by
 * aggregateErrorMessages or aggregateMessages; closeSession disconnects when the caller is done.
 */
package com.welvitix.queue.ssh;

import com.commonplatform.iplugin.IComputeEngine;
import com.commonplatform.plugin.Procedure;
import com.commonplatform.plugin.ServerCommunicationException;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.welvitix.Credentials;
import com.welvitix.CredentialsManager;
import com.welvitix.Edition;
import com.welvitix.Protocol;
import com.welvitix.WELVITIXPreferences;
import com.welvitix.procedure.ManagedProcedure;
import com.welvitix.queue.GrabbedFiles;
import com.welvitix.queue.Job;
import com.welvitix.queue.RemoteExecutionToolbox;
import com.welvitix.queue.RemoteFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Stateless holder of static helpers; the only shared state is the logger and the constants below.
 */
public class SSHToolbox {
	private static final Logger logger = LogManager.getLogger(SSHToolbox.class);

	/**
	 * Remote and local file name of the queue job id, read by retrieveJobID from the per-procedure
	 * directory under WELVITIX_server/tmp.
	 */
	private static final String ID_FILENAME = "reqid";

	/**
	 * Relative path, so it resolves only after the command line has changed into the server
	 * directory, as every command built with it does.
	 */
	public static final String JAVA = "./jre_local/bin/java";

	public static final String STATUS_OUT_FILE = "stdout.txt";

	public static final String STATUS_ERR_FILE = "stderr.txt";
	
	/**
	 * Accepts a line of leading digits followed only by non-digits: "4711" and "4711.host" match
	 * with group 1 "4711", while "12a3" fails because a digit follows a non-digit.
	 */
	private static final Pattern ID_PATTERN = Pattern.compile("^(\\d+)\\D*$");
	
	
	/**
	 * A null Credentials from the manager is treated as the user cancelling. An explicit private
	 * key path wins over the stored one, and a key is added only if that file exists locally. The
	 * connection always uses port 22.
	 */
	public static Session createSession(Protocol protocol, String login, String hostname, String password, String privateKeyPath, File knownHosts) throws JSchException {
		CredentialsManager cm = CredentialsManager.getInstance();
		Credentials cr = cm.getCredentials(protocol, login, hostname);
		
        if (cr == null) {
            throw new JSchException("Authorization cancelled");
            }
		if (privateKeyPath == null && cr.getPrivateKeyPath() != null)
			privateKeyPath = cr.getPrivateKeyPath();
		UserInfo ui = new UserInfo(cr.getPassword());

        JSch jsch = new JSch();
		if (privateKeyPath != null && (new File(privateKeyPath)).exists()) 
              jsch.addIdentity(privateKeyPath);
 
	      // The known hosts file is created empty when missing, so setKnownHosts always gets an
	      // existing path; a creation failure is rethrown as JSchException with the IOException as
	      // cause.
	      try {
	    	  if (!knownHosts.exists())
	    		  knownHosts.createNewFile();
	      }
	      catch(IOException ioe) {
	    	  throw new JSchException("Cannot create a requested file: " + knownHosts.getAbsolutePath(), ioe);
	      }
	      
	      jsch.setKnownHosts(knownHosts.getAbsolutePath());

	      Session session = jsch.getSession(login, hostname, 22);
	      session.setUserInfo(ui);
  
		// Without a key the UserInfo is marked as password-accepted only after connect returns;
		// with a key it is marked before connecting.
		if (privateKeyPath == null) {
            session.connect();
            ui.setPasswordOK();
	        }
		else {
            ui.setPasswordOK();
			session.connect();
		}

	      return session;
		}
	
	/**
	 * Wraps the value in single quotes and rewrites each embedded quote as '\'' (close, escaped
	 * quote, reopen), so it's becomes 'it'\''s' and reaches the shell as one literal word.
	 */
	private static String shellQuote(String value) {
		return "'" + value.replace("'", "'\\''") + "'";
	}

	public static ExecResult createRemoteDirectory(Session session, String relativePath) throws JSchException, IOException {
		// -p creates missing parents and does not fail when the directory already exists.
		String commandLine = "mkdir -p " + shellQuote(relativePath);
		SSHExec exec = new SSHExec(session);
		return exec.execute(commandLine);
		}
	
	/**
	 * The listing output is parsed into items by ListDirResult; callers check getExitStatus before
	 * using getItems.
	 */
	public static ListDirResult listDirectory(Session session, String relativePath) throws JSchException, IOException {
		String commandLine = RemoteExecutionToolbox.LS_COMMAND + " "
				+ (relativePath.isEmpty() ? "" : shellQuote(relativePath));
		SSHExec exec = new SSHExec(session);
		ExecResult baseResult = exec.execute(commandLine);
		return new ListDirResult(baseResult);
		}
	
	public static QueryEnginesResult queryAvailableEngines(Session session, String cpserverPath,
			boolean queryLiveEngine) throws JSchException, IOException {
		// The live variant queries running engines, the other only dumps engine info; the edition
		// code is JP for Edition.JP and EU for every other edition.
		String className = queryLiveEngine ? "QueryAndDumpEnginesInfo" : "DumpEnginesInfo";
		String editionCode = WELVITIXPreferences.getEdition() == Edition.JP ? "JP" : "EU";
		String commandLine = "cd " + shellQuote(cpserverPath) + " && " + JAVA + " -Dedition=" + editionCode
				+ " -cp cpserver.jar com.commonplatform.plugin." + className;
		SSHExec exec = new SSHExec(session);
		logger.debug("Executing " + commandLine);
		ExecResult baseResult = exec.execute(commandLine);
		
		// Full stderr and the last 30 stdout lines are logged on failure, or on every run when
		// debug mode is on.
		if (baseResult.getExitStatus() != 0 || WELVITIXPreferences.isDebugModeEnabled()) {
			String messages = "Query available engines (exit code " + baseResult.getExitStatus() + ")\n"
					+ aggregateMessages(baseResult, true);
			logger.info(messages);
		}

		return new QueryEnginesResult(baseResult);
	}
	
	public static ExecResult removeDirectory(Session session, String dirPath) throws JSchException, IOException {
		// rm -rf removes recursively and exits 0 even when the path does not exist.
		String commandLine = "rm -rf " + shellQuote(dirPath);
		SSHExec exec = new SSHExec(session);
		return exec.execute(commandLine);
		}
	
	/**
	 * On a listing failure the ListDirResult itself is returned, carrying a library error message.
	 * Otherwise a CreateTempDirResult is returned even when mkdir fails, so callers must check the
	 * exit status.
	 */
	public static ExecResult createTempDirectory(Session session, String relativePath, String prefix) throws JSchException, IOException  {
		ListDirResult ldr = listDirectory(session, relativePath);
		if (ldr.getExitStatus() != 0) {
			ldr.setLibraryErrorMessage("Failed to list directory '" + relativePath + "'");
			return ldr;
		}
		
		// Collects numeric suffixes of existing directories named prefix+number; names with
		// non-numeric suffixes are skipped by the empty catch.
		Set<Integer> presentTempDirs = new HashSet<Integer>();
		for (RemoteFile item : ldr.getItems()) {
			if (item.isDirectory() && item.getName().startsWith(prefix)) {
				String suffix = item.getName().substring(prefix.length());
				try {
					presentTempDirs.add(Integer.parseInt(suffix));
				} catch(NumberFormatException e) {}
			}
		}

		int suffixNumber;
		// Picks the smallest positive number not in use, e.g. with run1, run2, run4 and runX
		// present and prefix "run", the set is {1,2,4} and run3 is chosen. The loop ends because
		// the set is finite.
		for(suffixNumber = 1;;suffixNumber++) {
			if (!presentTempDirs.contains(suffixNumber))
				break;
			}
		
		String tempDirPath = relativePath + "/" + prefix + suffixNumber;
		ExecResult res = createRemoteDirectory(session, tempDirPath);
		if (res.getExitStatus() != 0)
			res.setLibraryErrorMessage("Failed to create temporary directory '" + tempDirPath + "'");

		return new CreateTempDirResult(res, tempDirPath);
	}
		
	/**
	 * Looks in the login directory for the scheduler output files start.sh.o<jobID> and
	 * start.sh.e<jobID>, and downloads only those that exist. When neither exists it returns an
	 * empty list without opening SCP.
	 */
	public static GrabbedFiles grabStatusFiles(Session session, int jobID, File targetDir) throws JSchException, IOException {
		ListDirResult ldr = listDirectory(session, ".");
		if (ldr.getExitStatus() != 0) {
			throw createIOException(ldr, "Failed to list home directory of job " + jobID);
		}
		String outputFile = "start.sh.o" + jobID;
		String errorFile = "start.sh.e" + jobID;
		boolean errorFileExists = ldr.getItem(errorFile) != null;
		boolean outputFileExists = ldr.getItem(outputFile) != null;
		ArrayList<File> loadedFiles = new ArrayList<File>();
		
		if (errorFileExists || outputFileExists) {
			SCPFrom downloadCommand = new SCPFrom(session);
			if (errorFileExists) {
				loadedFiles.add(new File(targetDir, errorFile));
				downloadCommand.download(errorFile, new File(targetDir, errorFile));
			}
			if (outputFileExists) {
				loadedFiles.add(new File(targetDir, outputFile));
				downloadCommand.download(outputFile, new File(targetDir, outputFile));
			}
		}
		// The second GrabbedFiles value is always 0 here.
		return new GrabbedFiles(loadedFiles, 0);
	}
	
	/**
	 * Incremental fetch of files named prefix+number+extension. Only numbers above suffixTreshold
	 * count, and the returned highest downloaded number serves as the next call's threshold. A
	 * listing failure is logged and yields an empty result with 0 instead of an exception.
	 */
	public static GrabbedFiles grabLatestEventFiles(SSHSessionManager sessionManager, String relativePath,
			String prefix, int suffixTreshold, int maxFiles, File targetDir, boolean delete) throws JSchException, IOException {
		Session session = sessionManager.getSession();
		ListDirResult ldr = listDirectory(session, relativePath);
		if (ldr.getExitStatus() != 0) {
			String messages = "Retrieve latest event files (exit code " + ldr.getExitStatus() + ")\n"
					+ aggregateMessages(ldr, true);
			logger.info(messages);
			return new GrabbedFiles(new ArrayList<File>(), 0);
		}

		// TreeMap orders by number. Two names with the same number but different extensions keep
		// only the one listed last.
		TreeMap<Integer, String> matchingFiles = new TreeMap<Integer, String>();
		for (RemoteFile item : ldr.getItems()) {
			// Requires the last dot to sit at or after the end of the prefix so the substring is
			// valid, e.g. prefix "ev_" and "ev_12.dat" give "12". "ev_.dat" gives an empty string,
			// which parseInt rejects and the loop skips.
			if (!item.isDirectory() && item.getName().startsWith(prefix) && item.getName().lastIndexOf('.') >= prefix.length()) {
				String suffixString = item.getName().substring(prefix.length(), item.getName().lastIndexOf('.'));
				try {
					int suffix = Integer.parseInt(suffixString);
					if (suffix > suffixTreshold)
						matchingFiles.put(suffix, item.getName());
				} catch (NumberFormatException e) {
					continue;
				}
			}
		}
		
		int rawMatchedCount = matchingFiles.size();
		// Keeps the lowest numbers, so the oldest new files come first and the rest wait for later
		// calls. With threshold 10, files 11, 12 and 15, and maxFiles 2, files 11 and 12 are
		// fetched, 12 is returned, and the next call with threshold 12 picks up 15.
		while (matchingFiles.size() > maxFiles) {
			matchingFiles.pollLastEntry(); // drop the largest suffix
		}
		logger.debug(String.format("Detected %d new event files, %d of them will be downloaded.", rawMatchedCount,
				matchingFiles.size()));

		// Stays 0 when nothing is downloaded.
		int maxSuffix = 0;
		SFTPFrom downloadCommand = new SFTPFrom(sessionManager);
		SSHExec rmCommand = delete ? new SSHExec(session) : null;
		ArrayList<File> loadedFiles = new ArrayList<File>();
		// Each file is downloaded before its remote copy is removed. A failed rm is only logged,
		// and the loop goes on with the next file.
		for (Integer suffix : matchingFiles.keySet()) {
			File targetFile = new File(targetDir, matchingFiles.get(suffix));
			String remotePath = relativePath + "/" + matchingFiles.get(suffix);
			downloadCommand.download(remotePath, targetFile);
			loadedFiles.add(targetFile);
			maxSuffix = Math.max(maxSuffix, suffix);
			if (delete) {
				String command = "rm -f " + shellQuote(remotePath);
				ExecResult rmResult = rmCommand.execute(command);
				if (rmResult.getExitStatus() != 0) {
					IOException ioe = createIOException(rmResult, "Failed to delete " + remotePath);
					logger.error("Failed to delete " + remotePath, ioe);
				}
			}
		}
		return new GrabbedFiles(loadedFiles, maxSuffix);
	}
	
	/**
	 * Same name parsing as grabLatestEventFiles, but with no threshold and only the
	 * highest-numbered file fetched. A listing failure throws here, and the returned number is
	 * always -1.
	 */
	public static GrabbedFiles grabLastFile(Session session, String relativePath,
			String prefix, File targetDir) throws JSchException, IOException {
		ListDirResult ldr = listDirectory(session, relativePath);
		if (ldr.getExitStatus() != 0) {
			throw createIOException(ldr, "Failed to list directory '" + relativePath + "'");
			}

		TreeMap<Integer, String> matchingFiles = new TreeMap<Integer, String>();
		for (RemoteFile item : ldr.getItems()) {
			if (!item.isDirectory() && item.getName().startsWith(prefix) && item.getName().lastIndexOf('.') >= prefix.length()) {
                        	String suffixString = item.getName().substring(prefix.length(), item.getName().lastIndexOf('.'));
				try {
					int suffix = Integer.parseInt(suffixString);
					matchingFiles.put(suffix, item.getName());
					} catch (NumberFormatException e) {continue;}
				}
			}
		
		ArrayList<File> loadedFiles = new ArrayList<File>();
		if (matchingFiles.size() > 0) {
			String lastFile = matchingFiles.lastEntry().getValue();	// this is the largest suffix number
			SCPFrom downloadCommand = new SCPFrom(session);

			File targetFile = new File(targetDir, lastFile);
			String remotePath = relativePath + "/" + lastFile;
			downloadCommand.download(remotePath, targetFile);
			loadedFiles.add(targetFile);
			}
		return new GrabbedFiles(loadedFiles, -1);
	}

	public static QSubResult qsub(Session session, String qsubArgs, String jobPath) throws JSchException, IOException {
		// qsubArgs is inserted as given, without quoting, so a string like "-l X=1" reaches qsub
		// as separate words; null means no options.
		String commandLine = "qsub " + (qsubArgs != null ? qsubArgs : "") + " " + shellQuote(jobPath);
		SSHExec exec = new SSHExec(session);
		ExecResult baseResult = exec.execute(commandLine);
		return new QSubResult(baseResult);
	}
	
	public static QStatResult qstat(Session session) throws JSchException, IOException {
		// Runs the status script from the server directory; QStatResult parses the job list from
		// its output.
		String commandLine = "cd WELVITIX_server && ./qstat.sh";
		SSHExec exec = new SSHExec(session);
		ExecResult baseResult = exec.execute(commandLine);
		QStatResult qstatResult = new QStatResult(baseResult);
		// Failure is logged only when no job was parsed and the exit status is nonzero; if jobs
		// were parsed, a nonzero exit is not reported.
		if (qstatResult.getJobCount() == 0 && qstatResult.getExitStatus() != 0) {
			logger.info(aggregateErrorMessages(baseResult, "Failed to qstat"));
		}
		if (qstatResult.getJobCount() == 0 && qstatResult.getExitStatus() == 0)
			logger.debug("Empty qstat reply, no jobs in the scheduler, right?");
		else if (qstatResult.getJobCount() > 0) {
			logger.debug("Job status received:");
			for (Job job : qstatResult.getJobs())
				logger.debug(String.format(" * %s", job.toString()));
		}
		return qstatResult;
	}

	/**
	 * Also tracks per-procedure qstat failures. Any zero exit resets the counter, and a nonzero
	 * exit with no job parsed increments it. A nonzero exit that still yields jobs leaves it
	 * unchanged.
	 */
	public static QStatResult qstat(Session session, ManagedProcedure proc) throws JSchException, IOException {
		String commandLine = "cd WELVITIX_server && ./qstat.sh " + proc.getQueueJobID();
		SSHExec exec = new SSHExec(session);
		ExecResult baseResult = exec.execute(commandLine);
		QStatResult qstatResult = new QStatResult(baseResult);
		if (qstatResult.getExitStatus() == 0) {
			proc.resetFailedQstatCount();
		} else if (qstatResult.getJobCount() == 0 && qstatResult.getExitStatus() != 0) {
			proc.incrementFailedQstatCount();
			logger.info(aggregateErrorMessages(qstatResult, "Failed to qstat " + proc.getQueueJobID()));
		}
		if (qstatResult.getJobCount() == 0 && qstatResult.getExitStatus() == 0)
			logger.debug(String.format("Empty qstat reply, no job %d in the scheduler, right?", proc.getQueueJobID()));
		else if (qstatResult.getJobCount() == 1) {
			Job job = qstatResult.getJob(proc.getQueueJobID());
			if (job != null)
				logger.debug(String.format("Job status received: %s", job.toString()));
		}
		return qstatResult;
	}
	
	public static ExecResult qdel(Session session, ManagedProcedure proc) throws JSchException, IOException {
		// Returns the raw result without checking the exit status; callers decide what a failure
		// means.
		String commandLine = "cd WELVITIX_server && ./qdel.sh " + proc.getQueueJobID();
		SSHExec exec = new SSHExec(session);
		return exec.execute(commandLine);
	}
	
	public static ExecResult terminate(Session session, IComputeEngine.TerminateMethod method,
			String procID, boolean singleNode) throws JSchException, IOException {
		// Builds the remote-control command from a scope prefix (SN_ for single node, SC_
		// otherwise), the enum constant name, and the quoted procedure id, e.g. SN_ followed by
		// the method name and 'p7'.
		String commandLine = singleNode ? "SN_" : "SC_";
		commandLine += method.name() + " " + shellQuote(procID);
		SSHExec exec = new SSHExec(session);
		ExecResult recentResult = exec.execute("cd WELVITIX_server && "
				+ JAVA + " -cp cpserver.jar com.commonplatform.plugin.ProcedureManagerRemoteControl " + commandLine);
		// Unlike the other exec helpers, a nonzero exit here is thrown as
		// ServerCommunicationException.
		if (recentResult.getExitStatus() != 0) {
			throw createServerCommunicationException(recentResult, "Failed to execute remote TERMINATE command");
		}
		return recentResult;
	}

	public static ExecResult copySubmitScript(Session session, String procID) throws JSchException, IOException {
		
		String sourcePath = "WELVITIX_server/qsub.sh";
		String targetPath = "WELVITIX_server/tmp/" + procID;
		// If the target already exists as a directory, cp places qsub.sh inside it; otherwise it
		// creates a file with that name.
		String commandLine = "cp " + shellQuote(sourcePath) + " " + shellQuote(targetPath);

		SSHExec exec = new SSHExec(session);
		return exec.execute(commandLine);
		}
	
	public static void closeSession(Session session) {
		session.disconnect();
		}
	

	/**
	 * The three factories share one message format from aggregateErrorMessages and differ only in
	 * exception type.
	 */
	public static RemoteException createRemoteException(ExecResult result, String defaultErrorMessage) {
		return new RemoteException(aggregateErrorMessages(result, defaultErrorMessage));
	}

	public static IOException createIOException(ExecResult result, String defaultErrorMessage) {
		return new IOException(aggregateErrorMessages(result, defaultErrorMessage));
	}

	public static ServerCommunicationException createServerCommunicationException(ExecResult result,
			String defaultErrorMessage) {
		return new ServerCommunicationException(aggregateErrorMessages(result,	defaultErrorMessage));
	}

	public static int retrieveJobID(Session session, Procedure procedure, File targetDir)
			throws JSchException, IOException {
		// The ID file lives in the per-procedure directory under WELVITIX_server/tmp, the same
		// place copySubmitScript writes to.
		String remotePath = "WELVITIX_server/tmp/" + procedure.getID() + "/" + ID_FILENAME;

		SCPFrom downloadCommand = new SCPFrom(session);
		File targetFile = new File(targetDir, ID_FILENAME);
		// The download replaces any local file of the same name in targetDir before it is read.
		downloadCommand.download(remotePath, targetFile);

		int id = -1;
		BufferedReader br = null;

		try {
			br = new BufferedReader(new FileReader(targetFile));
			String line = br.readLine();
			if (line == null)
				throw new IOException("Empty " + ID_FILENAME + " file: " + targetFile.getAbsolutePath());

			// Only the first line is checked. Digits beyond the int range make parseInt throw
			// NumberFormatException, and the finally block closes the reader on every path.
			Matcher idMatcher = ID_PATTERN.matcher(line);
			if (!idMatcher.matches())
				throw new IOException("Invalid content of " + targetFile.getAbsolutePath() + ": " + line);

			id = Integer.parseInt(idMatcher.group(1));
		} finally {
			if (br != null)
				br.close();
		}
		return id;
	}

	public static String aggregateErrorMessages(ExecResult result, String defaultErrorMessage) {
		// A library message set on the result replaces the default. E.g. no library message,
		// default "Failed to qstat", exit 1, empty stderr and 7 stdout lines give "Failed to qstat
		// (exit code 1)" followed by the first five stdout lines.
		String message = result.getLibraryErrorMessage() != null ? result.getLibraryErrorMessage() : defaultErrorMessage;
		message += " (exit code " + result.getExitStatus() + ")";
		if (result.getErr().length > 0) {
			for (String stderr : result.getErr())
				message += "\n" + stderr;
		} else {
			for (int i = 0; i < 5 && i < result.getOutput().length; i++)
				message += "\n" + result.getOutput()[i];
		}
		return message;
	}

	public static String aggregateMessages(ExecResult result, boolean includeMarkers) {
		String message = "";
		if (includeMarkers)
			message = "stderr:\n";
		for (String stderr : result.getErr())
			message += "--> " + stderr + "\n";
		if (includeMarkers)
			message += "stdout:\n";
		int firstLine = Math.max(result.getOutput().length - 30, 0);	// limit the output to at most 30 lines
		for (int i = firstLine; i < result.getOutput().length; i++)
			message += "--> " + result.getOutput()[i] + "\n";
		return message;
	}

	/**
	 * Reads one SCP acknowledgement byte. For 1 (error) or 2 (fatal) it reads the following
	 * message up to a newline or end of stream and prints it. Any other byte is returned as is.
	 */
	static int checkAck(InputStream in) throws IOException {
		int b = in.read();
		// b may be 0 for success,
		// 1 for error,
		// 2 for fatal error,
		// -1
		if (b == 0)
			return b;
		if (b == -1)
			return b;

		if (b == 1 || b == 2) {
			StringBuffer sb = new StringBuffer();
			int c;
			do {
				c = in.read();
				sb.append((char) c);
			} while (c != '\n' && c != -1);
			if (b == 1) { // error
				System.out.print(sb.toString());
			}
			if (b == 2) { // fatal error
				System.out.print(sb.toString());
			}
		}
		return b;
	}

	/**
	 * Manual run: each setting can be overridden through a system property. It submits one job,
	 * then prints its qstat entry once a second until the job disappears from the listing.
	 */
	public static void main(String[] argv) throws JSchException, IOException {

		// The server, its user and the known hosts file are settings, so a run can point them elsewhere.
		File knownHosts = new File(System.getProperty("welvitix.ssh.knownHosts", "D:\\temp\\known_hosts"));
		Session session = createSession(Protocol.QUEUE, System.getProperty("welvitix.ssh.user", "jdoe"),
				System.getProperty("welvitix.ssh.host", "10.10.10.109"), null, null, knownHosts);

		QSubResult subResult = qsub(session, "-l WELVITIX_MD_ENG=1", "WELVITIX_server/tmp/workDir/start.sh");
		System.out.println("Submitted, jobID = " + subResult.getJobID() + ", exit status = " + subResult.getExitStatus());
		if (subResult.getExitStatus() != 0)
			throw createIOException(subResult, "qsub failed");

		// Polling happens only for a positive job id; an interrupted sleep is ignored and the loop
		// continues.
		if (subResult.getJobID() > 0) {
			for (;;) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}

				QStatResult statResult = qstat(session);
				Job job = statResult.getJob(subResult.getJobID());
				if (job == null) {
					System.out.println("No stat for " + subResult.getJobID());
					break;
				}

				System.out.println(job.toString());
			}
		}

		closeSession(session);
	}
}
