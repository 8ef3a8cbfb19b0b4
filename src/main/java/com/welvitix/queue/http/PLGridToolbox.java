package com.welvitix.queue.http;

import com.commonplatform.iplugin.IComputeEngine;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.welvitix.Credentials;
import com.welvitix.CredentialsManager;
import com.welvitix.MasterPassword;
import com.welvitix.Protocol;
import com.welvitix.WELVITIXPreferences;
import com.welvitix.WELVITIXProxySelector;
import com.welvitix.procedure.ManagedProcedure;
import com.welvitix.queue.GrabbedFiles;
import com.welvitix.queue.RemoteExecutionToolbox;
import com.welvitix.queue.RemoteFile;
import com.welvitix.queue.ssh.ExecResult;
import com.welvitix.queue.ssh.SSHExec;
import com.welvitix.queue.ssh.SSHToolbox;
import com.welvitix.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.ProxySelector;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class PLGridToolbox {
	
	private static final Logger logger = LogManager.getLogger(PLGridToolbox.class);
	
	private static final String HTTP_CHARSET = "UTF-8";

	// The two services' addresses are settings, so a run can point them elsewhere.
	private static final String SUBMIT_SERVICE = System.getProperty("welvitix.plgrid.submit", "https://submit.plgrid.pl");
	private static final String DATA_SERVICE = System.getProperty("welvitix.plgrid.data", "https://data.plgrid.pl");
	public static final String PLGRID_EXECUTE = SUBMIT_SERVICE + "/api/process";
	public static final String PLGRID_USERPROXY = SUBMIT_SERVICE + "/api/userproxy";
	public static final String PLGRID_EXECUTE_INTERACTIVE = SUBMIT_SERVICE + "/api/iprocesses";
	public static final String PLGRID_UPLOAD = DATA_SERVICE + "/upload";
	public static final String PLGRID_DOWNLOAD = DATA_SERVICE + "/download";
	public static final String PLGRID_LIST_DIR = DATA_SERVICE + "/list";
	public static final String PLGRID_REMOVE = DATA_SERVICE + "/remove";
	public static final String PLGRID_PATH_PREFIX = "/people/";
	
	private static final String LOAD_MODULE_HANDLE = "# load module handle";
	private static final String NUMBER_OF_CORES_HANDLE = "PBS -l nodes=1:ppn=1";
	
	public static final String STATUS_OUT_FILE = "stdout.txt";
	public static final String STATUS_ERR_FILE = "stderr.txt";
	
	public static enum ExecuteType {
		REGULAR,
		ENGINE_QUERY,
		QSUB,
		QSTAT,
		LIST_DIR
	}
	
	public interface HTTPTransferListener {
		public boolean transferred(long bytes);
	}

	
	/**
	 * Executes a command in the remote environment
	 * @param base64key certificate
	 * @param json command to be executed encoded in JSON
	 * @param execType type of response
	 * @return server response
	 * @throws IOException if anything goes wrong
	 */
	public static PLGridResponse execute(
			String base64key, 
			String json,
			ExecuteType execType) 
					throws IOException 
	{
		HttpURLConnection connection = 
				(HttpURLConnection) 
					new URL(PLGRID_EXECUTE).openConnection();
		
		connection.setDoOutput(true); // Triggers POST.
		connection.setRequestProperty("Accept-Charset", HTTP_CHARSET);
		connection.setRequestProperty("PROXY", base64key);
		connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
		
		OutputStream output = connection.getOutputStream();
		try {
			output.write(json.getBytes(HTTP_CHARSET));
		} finally {
			output.close();
		}
		
		int statusCode = connection.getResponseCode();
		String responseBody = getResponse(connection);
		
		if (execType == ExecuteType.ENGINE_QUERY)
			return 
					new PLGridQueryEnginesResponse(
							statusCode, 
							responseBody, 
							connection.getHeaderFields());
		
		if (execType == ExecuteType.QSUB)
			return 
					new PLGridQSubResponse(
							statusCode, 
							responseBody, 
							connection.getHeaderFields());
		
		if (execType == ExecuteType.QSTAT)
			return 
					new PLGridQStatResponse(
							statusCode, 
							responseBody, 
							connection.getHeaderFields());

		if (execType == ExecuteType.LIST_DIR)
			return 
					new PLGridListDirResponse(
							statusCode, 
							responseBody, 
							connection.getHeaderFields());
		
		return 
				new PLGridResponse(
						statusCode, 
						responseBody, 
						connection.getHeaderFields());
	}
	
	/**
	 * Uploads file to a remotely accessible location
	 * @param base64key certificate
	 * @param toBeUploaded file
	 * @param remoteAbsolutePath remote absolute path
	 * @param remoteName name to be given to the uploaded file
	 * (or null if the same name is to be used)
	 * @param listener file upload event listener
	 * @return server response
	 * @throws IOException
	 */
	public static PLGridResponse uploadFile(
			String base64key, 
			File toBeUploaded, // Binary files.
			String remoteAbsolutePath,
			String remoteName,
			HTTPTransferListener listener) 
					throws IOException
	{
	    // Boundary value derived from the current time.
	    String boundary = Long.toHexString(System.currentTimeMillis()); 
	    // Line separator required by multipart/form-data.
	    String CRLF = "\r\n"; 
		
		HttpURLConnection connection = 
				(HttpURLConnection) 
					new URL(PLGRID_UPLOAD + remoteAbsolutePath).openConnection();
		
		connection.setDoOutput(true); // Triggers POST.
		connection.setRequestProperty(
				"PROXY", 
				base64key);
		connection.setRequestProperty(
				"Content-Type", 
				"multipart/form-data; boundary=" + boundary);
		connection.setChunkedStreamingMode(-1);
		
		try (
		    OutputStream output = connection.getOutputStream();
		    PrintWriter writer = 
		    		new PrintWriter(
		    				new OutputStreamWriter(
		    						output, 
		    						HTTP_CHARSET), 
		    				true) // Set automatic flushing.
		) {
		    // Send normal param.
		    writer.append("--" + boundary).append(CRLF);
		    writer.append("Content-Disposition: form-data; name=\"PROXY\"").append(CRLF);
		    writer.append("Content-Type: text/plain; charset=" + HTTP_CHARSET).append(CRLF);
		    writer.append(CRLF).append(base64key).append(CRLF).flush();
			
		    // Send binary file.
			if (remoteName == null)
				remoteName = toBeUploaded.getName();
			
			writer.append("--" + boundary).append(CRLF);
			writer.append(
					"Content-Disposition: form-data; name=\"file\"; filename=\"" + 
							remoteName + 
							"\"").append(CRLF);
			writer.append(
					"Content-Type: " + 
							URLConnection.guessContentTypeFromName(remoteName)).append(CRLF);
			writer.append("Content-Transfer-Encoding: binary").append(CRLF);
			writer.append(CRLF).flush();
			
			FileInputStream inputStream = new FileInputStream(toBeUploaded);
	        byte[] buffer = new byte[4096];
	        int bytesRead = -1;
	        long uploadedBytes = 0;
	        boolean keepGoing = true;
	        while (keepGoing && (bytesRead = inputStream.read(buffer)) != -1) {
	            output.write(buffer, 0, bytesRead);
	            uploadedBytes+= bytesRead;
	            if (listener != null)
	            	keepGoing &= listener.transferred(uploadedBytes);
	        }
	        inputStream.close();
	        output.flush(); // Important before continuing with writer!
	        
	        writer.append(CRLF).flush(); // CRLF is important! It indicates end of boundary.

		    // End of multipart/form-data.
		    writer.append("--" + boundary + "--").append(CRLF).flush();
		    
		} // Automatic call to writer.close().
		
		int statusCode = connection.getResponseCode();
		
		String responseBody = getResponse(connection);
		
		return 
				new PLGridResponse(
						statusCode, 
						responseBody, 
						connection.getHeaderFields());
	}
	
	/**
	 * Downloads file from a remotely accessible location
	 * @param base64key certificate
	 * @param remotePath remote absolute path
	 * @param localFile local target file
	 * @param listener file download event listener
	 * @return server response
	 * @throws IOException
	 */
	public static PLGridResponse download(
			String base64key, 
			String remotePath,
			File localFile, // Binary files.
			HTTPTransferListener listener) 
					throws IOException
	{
		String downloadURL = PLGRID_DOWNLOAD + remotePath;
		
		HttpURLConnection connection = 
				(HttpURLConnection) 
					new URL(downloadURL).openConnection();
		
		connection.setRequestProperty("Accept-Charset", HTTP_CHARSET);
		connection.setRequestProperty("PROXY", base64key);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
				
		int statusCode = connection.getResponseCode();
		
		if (statusCode == PLGridResponse.HTTP_STATUS_OK) {
			InputStream response = connection.getInputStream();
			byte[] buffer = new byte[1024];
			int chunkSize;
			FileOutputStream fos = new FileOutputStream(localFile);
			try {
				long downloadedBytes = 0;
		        boolean keepGoing = true;
				while (keepGoing && (chunkSize = response.read(buffer)) != -1) {
					fos.write(buffer, 0, chunkSize);
		            downloadedBytes+= chunkSize;
		            if (listener != null)
		            	keepGoing &= listener.transferred(downloadedBytes);
				}
			} finally {
				fos.close();
				response.close();
			}
		}
		
		return 
				new PLGridResponse(
						statusCode, 
						connection.getHeaderFields());
	}
	
	/**
	 * Returns directory listing for the given remote path
	 * @param base64key certificate
	 * @param lsPath directory absolute path
	 * @return server response
	 * @throws IOException if anything goes wrong
	 */
	public static PLGridListDirResponse listDirectory(
			String base64key, 
			String lsPath,
			String hostName) 
					throws IOException 
	{
		String commandLine = RemoteExecutionToolbox.LS_COMMAND + " " + lsPath;
		String json = createJSON(commandLine, hostName);
		return 
				(PLGridListDirResponse) 
					execute(
							base64key, 
							json, 
							ExecuteType.LIST_DIR);
	}
	
	/**
	 * Deletes folder or file from a remotely accessible location
	 * @param base64key certificate
	 * @param remoteAbsolutePath remote absolute path to be removed
	 * @param isDirectory indicates if removed path is a folder
	 * @return server response
	 * @throws IOException if anything goes wrong
	 */
	public static PLGridResponse delete(
			String base64key, 
			String remoteAbsolutePath,
			boolean isDirectory,
			String hostName) 
					throws IOException 
	{
		remoteAbsolutePath = remoteAbsolutePath.replace(" ", "\\ ");
		
		String options = isDirectory ? "-rf" : "-f";
		String commandLine = "rm " + options + " " + remoteAbsolutePath;
		String json = createJSON(commandLine, hostName);
		return 
				execute(
						base64key, 
						json, 
						ExecuteType.REGULAR);
	}
	
	/**
	 * Retrieves User Proxy Certificate (valid for 12 hours)
	 * @param cr user's credentials
	 * @return server response
	 * @throws IOException if anything goes wrong
	 */
	public static PLGridUserProxyResponse userProxy(Credentials cr) 
			throws IOException 
	{
		HttpURLConnection connection = 
				(HttpURLConnection) 
					new URL(PLGRID_USERPROXY).openConnection();
		
		connection.setRequestProperty("Accept-Charset", HTTP_CHARSET);
		connection.setRequestProperty("USER-LOGIN", cr.getLogin());
		String password64 = 
				Base64.encodeBytes(
						cr.getPassword().getBytes(), 
						8);
		connection.setRequestProperty("USER-PASSWORD", password64);
		String privateKeyPassword64 = 
				Base64.encodeBytes(
						cr.getCertificatePassword().getBytes(), 
						8);
		connection.setRequestProperty("PRIVATE-KEY-PASSWORD", privateKeyPassword64);
		
		int statusCode = connection.getResponseCode();
		String responseBody = getResponse(connection);
		
		PLGridUserProxyResponse resp = 
				new PLGridUserProxyResponse(
						statusCode, 
						responseBody, 
						connection.getHeaderFields());
		
		if (resp.isResponseOK()) {
			Calendar validUntil = Calendar.getInstance();
			validUntil.add(Calendar.HOUR, 12);
			cr.setCertificateProxy(resp.getUserProxyBASE64(), validUntil.getTime());
			CredentialsManager.getInstance().saveCredentialByLoginHostname(cr);
			logger.info("Proxy for " + cr.getLogin() + " received and saved");
		}
		
		return resp;
	}
	
	/**
	 * Puts data in JSON format
	 * @param command command line to be issued to a remote machine
	 * @param hostName name of the target machine
	 * @return JSON-formatted string
	 */
	public static String createJSON(
			String command,
			String hostName) 
	{
		JSONObject json = new JSONObject();
		json.put("host", hostName);
		json.put("command", command);
		return json.toString();
	}

	/**
	 * Puts data in JSON format
	 * @param stdin standard input for the command to be issued - sent as is
	 * @param hostName name of the target machine
	 * @return JSON-formatted string
	 */
	public static String createStdinJSON(
			String stdin,
			String hostName) 
	{
		JSONObject json = new JSONObject();
		json.put("host", hostName);
		json.put("standard_input", stdin);
		return json.toString();
	}
	
	/**
	 * Retrieves User Proxy Certificate (valid for 12 hours) over SSH
	 * @param cr certificate to be retrieved
	 * @throws JSchException in case of SSH problems
	 * @throws IOException in other cases
	 */
	public static void retrieveValidUserProxy(Credentials cr) 
			throws JSchException, IOException
	{
		
		logger.info(
				"Retrieving certificate for " + 
						cr.getLogin() + 
						"@" + 
						cr.getHostName());
		
		File knownHosts = new File(WELVITIXPreferences.getCACheUserPath(), RemoteExecutionToolbox.KNOWN_HOSTS_FILENAME);
		Session session = 
				SSHToolbox.createSession(
						cr.getProtocol(),
						cr.getLogin(), 
						cr.getHostName(), 
						cr.getPassword(), 
						null, 
						knownHosts);

		String certificate = "";
		
		try {
			SSHExec exec = new SSHExec(session);
				
			byte[] passBuf = cr.getCertificatePassword().getBytes();
			ByteArrayInputStream passwordStream = new ByteArrayInputStream(passBuf);
				
			String commandLine = 
					"grid-proxy-init -q -pwstdin && cat /tmp/x509up_u`id -u`";
			
			ExecResult result = exec.execute(commandLine, passwordStream);

			if (result.getExitStatus() != 0) {
				String messages = 
						"Failed to create proxy over SSH (exit code " + 
								result.getExitStatus() + ")\n" + 
								SSHToolbox.aggregateMessages(result, true);
				logger.error(messages);
				throw new IOException(messages);
			}
				
			for (String line : result.getOutput())
				if (line.length() > 0 && !line.equals("\n"))
					certificate+= line + "\n";
			
		} finally {
			session.disconnect();
		}
		
		if (certificate.length() > 0) {
			String certificate64 = 
					Base64.encodeBytes(
							certificate.getBytes(), 
							8);
			Calendar validUntil = Calendar.getInstance();
			validUntil.add(Calendar.HOUR, 12);
			cr.setCertificateProxy(certificate64, validUntil.getTime());
			CredentialsManager.getInstance().saveCredentialByLoginHostname(cr);
		}
	}

	/**
	 * Queries remote environment for available compute engines
	 * @param base64key certificate
	 * @param cpserverPath path to the jCommonPlatform installation folder
	 * @return server response
	 * @throws IOException if anything goes wrong
	 */
	public static PLGridQueryEnginesResponse queryAvailableEngines(
			String base64key,
			String cpserverPath,
			String hostName,
			boolean queryLiveEngine) 
					throws IOException 
	{
		String className = (queryLiveEngine) ? 
				"QueryAndDumpEnginesInfo" :
					"DumpEnginesInfo";
		
		String commandLine = 
				"cd " + cpserverPath + 
				" && " + SSHToolbox.JAVA + " -cp cpserver.jar com.commonplatform.plugin." +
						className;
		
		String json = createJSON(commandLine, hostName);
		
		logger.info("Attempting to query available engines");
		
		PLGridQueryEnginesResponse response = 
				(PLGridQueryEnginesResponse) 
					execute(
							base64key, 
							json, 
							ExecuteType.ENGINE_QUERY);
		logger.info(
				"Queried for available engines, status " + 
						response.getStatusCode());
		
		return response;
	}
	
	/**
	 * Creates directory under given path
	 * @param base64key certificate
	 * @param relativePath new directory relative path
	 * @param hostName IP of the target machine
	 * @return server response
	 * @throws JSchException in case of SSH problems
	 * @throws IOException in other cases
	 */
	public static PLGridResponse createRemoteDirectory(
			String base64key,
			String relativePath,
			String hostName)
					throws JSchException, IOException 
	{
		String commandLine = "mkdir -p " + relativePath;
		
		String json = createJSON(commandLine, hostName);
		
		PLGridResponse response = 
				execute(
						base64key, 
						json, 
						ExecuteType.REGULAR);
		
		logger.info(
				"Created directory " + 
						relativePath + ", status " +
						response.getStatusCode());
		
		return response;
	}

	/**
	 * Copies submit script from generic path to the one dedicated for a procedure
	 * @param base64key certificate
	 * @param procID generated unique identifier
	 * @param hostName IP of the target machine
	 * @return server response
	 * @throws JSchException in case of SSH problems
	 * @throws IOException in other cases
	 */
	public static PLGridResponse copySubmitScript(
			String base64key,
			String procID,
			String hostName)
					throws JSchException, IOException 
	{
		String sourcePath = "WELVITIX_server/qsub.sh";
		String targetPath = "WELVITIX_server/tmp/" + procID;
		
		String commandLine = "cp " + sourcePath + " " + targetPath;
		
		String json = createJSON(commandLine, hostName);
		
		PLGridResponse response = 
				execute(
						base64key, 
						json, 
						ExecuteType.REGULAR);
		
		logger.info(
				"Copied submit script, status " +
						response.getStatusCode());
		
		return response;
	}

	/**
	 * Updates remote file with sed tool (substitutes existing text with give replacement)
	 * @param base64key certificate
	 * @param originalText text to be replaced
	 * @param replacementText replacement text
	 * @param remoteFilePath absolute target file path
	 * @param hostName IP of the target machine
	 * @return server response
	 * @throws IOException in other cases
	 */
	public static PLGridResponse updateRemoteFile(
			String base64key,
			String originalText,
			String replacementText,
			String remoteFilePath,
			String hostName)
					throws IOException
	{
		String commandLine = 
				"sed -i -e 's/" + 
						originalText + 
						"/" + 
						replacementText + 
						"/g' " +
						remoteFilePath;
		
		String json = createJSON(commandLine, hostName);
		
		PLGridResponse response = 
				execute(
						base64key, 
						json, 
						ExecuteType.REGULAR);
		
		logger.info(
				"Replaced '" + 
						originalText + 
						"' with '" +
						replacementText + 
						"' in " +
						remoteFilePath + 
						", status " +
						response.getStatusCode());
		
		return response;
	}

	/**
	 * Sets module load line in given remote submit script
	 * @param base64key certificate
	 * @param moduleName module name
	 * @param procID identifier used to generate absolute remote path for submit script
	 * @param hostName IP of the target machine
	 * @return server response
	 * @throws IOException in some cases
	 */
	public static PLGridResponse setupLoadModule(
			String base64key,
			String moduleName,
			String procID,
			String hostName) 
					throws IOException 
	{
		String submitScriptPath = 
				"WELVITIX_server/tmp/" + procID + 
				"/qsub.sh";
		
		String replacementText = "echo \"module load " + moduleName.replace("/", "\\/") + "\" >> $SCRIPTFILE";
		
		return 
				updateRemoteFile(
						base64key, 
						LOAD_MODULE_HANDLE, 
						replacementText,
						submitScriptPath,
						hostName);
	}
	
	/**
	 * Sets number of cores to be used in given remote submit script
	 * @param base64key certificate
	 * @param numberOfCores number of cores to be claimed
	 * @param procID identifier used to generate absolute remote path for submit script
	 * @param hostName IP of the target machine
	 * @return server response
	 * @throws IOException in some cases
	 */
	public static PLGridResponse setupNumberOfCores(
			String base64key,
			int numberOfCores,
			String procID,
			String hostName) 
					throws IOException 
	{
		String submitScriptPath = 
				"WELVITIX_server/tmp/" + procID + 
				"/qsub.sh";
		
		String replacementText = "PBS -l nodes=1:ppn=" + numberOfCores;
		
		return 
				updateRemoteFile(
						base64key, 
						NUMBER_OF_CORES_HANDLE, 
						replacementText,
						submitScriptPath,
						hostName);
	}
	
	/**
	 * Checks status of available jobs in the remote environment
	 * @param base64key certificate
	 * @param hostName IP of the target machine
	 * @return server response
	 * @throws JSchException in case of SSH problems
	 * @throws IOException in other cases
	 */
	public static PLGridQStatResponse qstat(String base64key, String hostName) 
			throws JSchException, IOException
	{
		String commandLine = "cd WELVITIX_server && ./qstat.sh";
		
		String json = createJSON(commandLine, hostName);
		
		PLGridQStatResponse qstatResponse = 
				(PLGridQStatResponse) 
					execute(
						base64key, 
						json, 
						ExecuteType.QSTAT);
		
		if (qstatResponse.getJobCount() == 0 && 
				qstatResponse.getExitCode() != 0)
			logger.info(
					"Failed to qstat:\n" + 
							qstatResponse.getCombinedOutput());
		
		return qstatResponse;
	}
	
	/**
	 * Checks status of a job in the remote environment
	 * @param base64key certificate
	 * @param proc procedure to be qstatted
	 * @param hostName IP of the target machine
	 * @return server response
	 * @throws JSchException in case of SSH problems
	 * @throws IOException in case of too many qstat failures
	 */
	public static PLGridQStatResponse qstat(
			String base64key,
			ManagedProcedure proc,
			String hostName)
					throws JSchException, IOException
	{
		String commandLine = "cd WELVITIX_server && ./qstat.sh " + proc.getQueueJobID();
		
		String json = createJSON(commandLine, hostName);
		
		PLGridQStatResponse qstatResponse = 
				(PLGridQStatResponse) 
					execute(
						base64key, 
						json, 
						ExecuteType.QSTAT);
		
		if (qstatResponse.getExitCode() == 0)
			proc.resetFailedQstatCount();
		else if (qstatResponse.getJobCount() == 0 && 
				qstatResponse.getExitCode() != 0) {
			proc.incrementFailedQstatCount();
			if ( proc.isQstatFinallyFailed())
				throw new IOException(
						"qstat failed for " + 
								proc.getQueueJobID() + 
								":\n" + 
									qstatResponse.getCombinedOutput());
			else
				logger.info(
						"Failed to qstat " + 
						proc.getQueueJobID() + 
						":\n" + 
							qstatResponse.getCombinedOutput());
		}
		
		return qstatResponse;
	}
	
	/**
	 * Deletes (cancels) a job in the remote environment
	 * @param base64key certificate
	 * @param queueJobID job ID
	 * @param hostName IP of the target machine
	 * @return server response
	 * @throws IOException if anything goes wrong
	 */
	public static PLGridResponse qdel(
			String base64key, 
			int queueJobID,
			String hostName) 
					throws IOException 
	{
		String commandLine = "cd WELVITIX_server && ./qdel.sh " + queueJobID;
		
		String json = createJSON(commandLine, hostName);
		
		return 
				execute(
						base64key, 
						json, 
						ExecuteType.REGULAR);
	}

	/**
	 * Sets terminate flag in a job in the remote environment
	 * @param base64key certificate
	 * @param method termination method
	 * @param procID managed procedure id
	 * @param singleNode indicates if procID represents a node
	 * @param hostName IP of the target machine
	 * @return server response
	 * @throws JSchException in case of SSH problems
	 * @throws IOException in other cases
	 */
	public static PLGridResponse terminate(
			String base64key, 
			IComputeEngine.TerminateMethod method,
			String procID,
			boolean singleNode,
			String hostName) 
					throws JSchException, IOException 
	{
		String commandLine = "cd WELVITIX_server && java -cp cpserver.jar " +
				"com.commonplatform.plugin.ProcedureManagerRemoteControl ";
		commandLine+= (singleNode) ? "SN_" : "SC_";
		commandLine+= method.name() + " " + procID;
		String json = createJSON(commandLine, hostName);
		
		return 
				execute(
						base64key, 
						json, 
						ExecuteType.REGULAR);
	}
	
	/**
	 * Grabs event files from a remote working directory
	 * @param base64key certificate
	 * @param dirAbsolutePath remote absolute path of working directory
	 * @param prefix agreed files prefix 
	 * @param suffixTreshold files with suffix values up to this one are skipped
	 * @param targetDir local target directory
	 * @param delete indicates if downloaded files should be deleted remotely
	 * @param hostName IP of the target machine
	 * @return loaded files and maximum suffix value
	 * @throws JSchException in case of SSH problems
	 * @throws IOException in other cases
	 */
	public static GrabbedFiles grabEventFiles(
			String base64key, 
			String dirAbsolutePath,
			String prefix,
			int suffixTreshold,
			File targetDir,
			boolean delete,
			String hostName) 
					throws JSchException, IOException
	{
		if (!dirAbsolutePath.endsWith("/"))
			dirAbsolutePath+= "/";
			
		PLGridListDirResponse ldr = listDirectory(base64key, dirAbsolutePath, hostName);
		
		if (!ldr.isResponseOK())
			throw new IOException(
					"Failed to list directory '" + 
							dirAbsolutePath + 
							"':\n" + 
								ldr.getCombinedOutput());
		
		Map<Integer,String> matchingFiles = new TreeMap<Integer,String>();
		
		for (RemoteFile item : ldr.getItems())
			if (!item.isDirectory() && item.getName().startsWith(prefix)) {
				String suffixString = 
						item.getName().substring(
								prefix.length(), 
								item.getName().lastIndexOf('.'));
				try {
					int suffix = Integer.parseInt(suffixString);
					
					if (suffix > suffixTreshold && 
							isInsideDirectory(targetDir, new File(targetDir, item.getName())))
						matchingFiles.put(suffix, item.getName());
					
				} catch (NumberFormatException e) {}
			}

		int maxSuffix = 0;
		ArrayList<File> loadedFiles = new ArrayList<File>();
		
		for (Integer suffix : matchingFiles.keySet()) {
			
			File targetFile = new File(targetDir, matchingFiles.get(suffix));
			String remotePath = dirAbsolutePath + matchingFiles.get(suffix); 

			PLGridResponse downloadResponse = 
					download(
							base64key, 
							remotePath, 
							targetFile, 
							null);
			
			if (!downloadResponse.isResponseOK())
				throw new IOException(
						"Failed to download " + 
								matchingFiles.get(suffix) + 
								":\n" + 
									downloadResponse.getCombinedOutput());
			
			loadedFiles.add(targetFile);
			
			maxSuffix = Math.max(maxSuffix, suffix);
			
			if (delete) {
				PLGridResponse deleteResponse = 
						delete(
								base64key, 
								remotePath, 
								false,
								hostName);
				if (!deleteResponse.isResponseOK())
					logger.error(
							"Failed to delete " + 
									remotePath + 
									":\n" + 
										deleteResponse.getCombinedOutput());
			}
		}
		
		boolean errorFileExists = ldr.getItem(STATUS_ERR_FILE) != null;
		boolean outputFileExists = ldr.getItem(STATUS_OUT_FILE) != null;
		boolean bothStatusFilesExist = errorFileExists && outputFileExists;
		
		return new GrabbedFiles(loadedFiles, maxSuffix, bothStatusFilesExist);
	}
	
	/**
	 * Grabs standard output and error files from a remote working directory
	 * @param base64key certificate
	 * @param workDirAbsolutePath remote absolute path of working directory
	 * @param targetDir local target directory
	 * @param hostName IP of the target machine
	 * @param waitSeconds for how many seconds should we wait for files to appear
	 * @return loaded files and maximum suffix value
	 * @throws JSchException in case of SSH problems
	 * @throws IOException in other cases
	 */
	public static GrabbedFiles grabStatusFiles(
			String base64key, 
			String workDirAbsolutePath,
			int jobID,
			File targetDir,
			String hostName,
			int waitSeconds) 
					throws JSchException, IOException
	{
		if (!workDirAbsolutePath.endsWith("/"))
			workDirAbsolutePath+= "/";
			
		ArrayList<File> loadedFiles = new ArrayList<File>();
		long deadline = System.currentTimeMillis() + (waitSeconds * 1000);
		
		while (System.currentTimeMillis() < deadline) {
			PLGridListDirResponse ldr = listDirectory(base64key, workDirAbsolutePath, hostName);
			
			if (!ldr.isResponseOK())
				throw new IOException(
						"Failed to list directory '" + 
								workDirAbsolutePath + 
								"':\n" + 
									ldr.getCombinedOutput());
			
			boolean errorFileExists = ldr.getItem(STATUS_ERR_FILE) != null;
			boolean outputFileExists = ldr.getItem(STATUS_OUT_FILE) != null;
			
			if (errorFileExists || outputFileExists) {
				if (errorFileExists) {
					String remotePath = workDirAbsolutePath + STATUS_ERR_FILE; 
					File localFile = new File(targetDir, STATUS_ERR_FILE);
					PLGridResponse response = download(base64key, remotePath, localFile, null);
					
					if (!response.isResponseOK())
						logger.warn(
								"Cannot download job error file:\n" + 
										response.getCombinedOutput());
					
					loadedFiles.add(new File(targetDir, STATUS_ERR_FILE));
				}
				
				if (outputFileExists) {
					String remotePath = workDirAbsolutePath + STATUS_OUT_FILE; 
					File localFile = new File(targetDir, STATUS_OUT_FILE);
					PLGridResponse response = download(base64key, remotePath, localFile, null);
					
					if (!response.isResponseOK())
						logger.warn(
								"Cannot download job output file:\n" + 
										response.getCombinedOutput());
					
					loadedFiles.add(new File(targetDir, STATUS_OUT_FILE));
				}
				
				logger.info("Status file(s) downloaded");
				break;
			} else {
				logger.info("Status files still not present");
				try {
					Thread.sleep(15000);
				} catch (InterruptedException ie) {
					Thread.currentThread().interrupt();
					break;
				}
			}
		}
		
		return new GrabbedFiles(loadedFiles, 0);
	}
	
	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		String basePath = dir.getCanonicalPath();
		if (!basePath.endsWith(File.separator))
			basePath+= File.separator;
		return file.getCanonicalPath().startsWith(basePath);
	}
	
	public static int getHTTPResponseCode(IOException ioe) {
		int responseCode = 0;
		String errorMsg = ioe.getMessage();
		if (errorMsg != null) {
			Pattern errorMsgPattern = Pattern.compile("^\\D+(\\d{3})\\D+$");
			Matcher errorMsgMatcher = errorMsgPattern.matcher(errorMsg);
			if (errorMsgMatcher.matches())
				responseCode = Integer.parseInt(errorMsgMatcher.group(1));
		}
		return responseCode;
	}
	
	public static boolean isTemporaryProblem(int httpResponseCode) {
		return
				httpResponseCode == HttpURLConnection.HTTP_GATEWAY_TIMEOUT ||
				httpResponseCode == HttpURLConnection.HTTP_INTERNAL_ERROR;
	}
	
	public static boolean isPLGridIssue(int httpResponseCode) {
		return
				httpResponseCode == 423 || // Locked
				httpResponseCode == 422;   // Unprocessable Entity
	}
	
	/**
	 * Starts a managed procedure on the remote side
	 * @param base64key certificate
	 * @param json procedure configuration JSON
	 * @return server response
	 * @throws IOException in case of communication issues
	 */
	public static PLGridResponse startInteractive(
			String base64key,
			String json) 
					throws IOException 
	{
		return executeInteractive(base64key, json, null);
	}
	
	/**
	 * Sends a managed procedure request to the remote side
	 * (PUT to the given process when processID is set, POST otherwise)
	 * @param base64key certificate
	 * @param json procedure configuration JSON
	 * @param processID remote execution process ID (to override) or null 
	 * @return server response
	 * @throws IOException in case of communication issues
	 */
	public static PLGridResponse executeInteractive(
			String base64key, 
			String json,
			String processID) 
					throws IOException 
	{
		String url = PLGRID_EXECUTE_INTERACTIVE;
		
		if (processID != null)
			url+= "/" + processID;
		
		HttpURLConnection connection = 
				(HttpURLConnection) 
					new URL(url).openConnection();
		
		connection.setDoOutput(true); // Triggers POST.
		
		if (processID != null)
			connection.setRequestMethod("PUT");
		
		connection.setRequestProperty("Accept-Charset", HTTP_CHARSET);
		connection.setRequestProperty("PROXY", base64key);
		connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
		
		OutputStream output = connection.getOutputStream();
		try {
			output.write(json.getBytes(HTTP_CHARSET));
		} finally {
			output.close();
		}
		
		int statusCode = connection.getResponseCode();
		String responseBody = getResponse(connection);
		
		return new PLGridResponse(statusCode, responseBody, connection.getHeaderFields());
	}
	
	/**
	 * Gets status of a managed procedure on the remote side
	 * @param base64key certificate
	 * @param processID managed procedure ID
	 * @return server response
	 * @throws IOException in case of communication issues
	 */
	public static PLGridResponse getInteractiveStatus(
			String base64key,
			String processID) 
					throws IOException 
	{
		HttpURLConnection connection = 
				(HttpURLConnection) 
					new URL(PLGRID_EXECUTE_INTERACTIVE + "/" + processID).openConnection();
				
		connection.setRequestProperty("Accept-Charset", HTTP_CHARSET);
		connection.setRequestProperty("PROXY", base64key);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
		
		int statusCode = connection.getResponseCode();
		String responseBody = getResponse(connection);
		
		return new PLGridResponse(statusCode, responseBody, connection.getHeaderFields());
	}
	
	/**
     * Reads response header & body from the connection
     * @param connection the connection for the reading
     * @return response body
     * @throws IOException in case of communication problems
     */
	private static String getResponse(HttpURLConnection connection) throws IOException {
		String contentType = connection.getHeaderField("Content-Type");
		String responseCharset = null;
		
		for (String param : contentType.replace(" ", "").split(";")) {
			if (param.startsWith("charset=")) {
				responseCharset = param.split("=", 2)[1];
				break;
			}
		}
		
		InputStream response = connection.getInputStream();
		String responseBody = "";
		
		if (responseCharset != null) {
			BufferedReader reader = 
					new BufferedReader(
							new InputStreamReader(
									response, 
									responseCharset));
			try {
				String line;
			    while ((line = reader.readLine()) != null) 
			    	responseBody+= line + "\n";
			} finally {
				reader.close();
			}
			
		} else 
			logger.warn("Unexpected Content-Type: " + contentType);
		
		return responseBody;
	}
	
	public static void main(String[] argv) 
			throws JSchException, IOException 
	{
		if (argv == null || argv.length < 3) {
			System.err.println("Please supply credentials as arguments");
			System.exit(-1);
		}
		
		ProxySelector.setDefault(new WELVITIXProxySelector(null));
		
		MasterPassword.collectMasterPassword(null);
		
		CredentialsManager crm = CredentialsManager.getInstance();
		crm.removeCredentials(Protocol.PLGRID, argv[0], "zeus.cyfronet.pl");
		
		Credentials cr = 
				crm.getCredentials(
						Protocol.PLGRID,
						argv[0], 
						"zeus.cyfronet.pl",
						argv[1],
						null,
						argv[2],
						true);
		
		PLGridUserProxyResponse userProxyResponse = userProxy(cr);
		
		if (userProxyResponse.isResponseOK()) {
			System.out.println("User proxy:\n" + userProxyResponse.getUserProxy());
			System.out.println("User proxy BASE64:\n" + userProxyResponse.getUserProxyBASE64());
		} else
			for (String line : userProxyResponse.getCombinedOutputArray())
				System.out.println(line);
		
	}

}
