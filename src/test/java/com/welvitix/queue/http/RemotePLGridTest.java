/*
 * Runs the program's remote PLGrid paths against a local PLGridService that serves one user, whose
 * home folder is built from the SSH server layout on this machine. service() builds that service
 * once per run. It copies the server scripts into the user's home, links the copied java binary to
 * the running JVM, and publishes the service URL through system properties. options() hands the
 * same URL to child JVMs. Some tests start the application or the toolbox in a separate JVM
 * through ScriptRunnerTest; the others drive the toolbox, dispatcher and managers in this JVM.
 * stopService closes the managers registered for this login before it stops the service.
 */
package com.welvitix.queue.http;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

import com.commonplatform.iplugin.IComputeEngine.TerminateMethod;
import com.commonplatform.plugin.PluginManager;
import com.commonplatform.plugin.ProcedureState;
import com.welvitix.CredentialsManager;
import com.welvitix.Protocol;
import com.welvitix.Restart;
import com.welvitix.ScriptRunnerTest;
import com.welvitix.procedure.ProcedureDispatcher;
import com.welvitix.procedure.RemoteCalculationManagerFactory;

import stubs.plgrid.PLGridService;

/** Remote runs through the stand-in PLGrid service, on the stand-in server's queue scripts. */
class RemotePLGridTest {

	static final String LOGIN = "plgjdoe";
	static final String PASSWORD = "grid-pass";
	static final String CERTIFICATE = "cert-pass";
	static final String MASTER = Restart.MASTER;
	/**
	 * Root of the SSH server layout; the user name comes from WELVITIX_SSH_USER and defaults to
	 * "welvitix", giving /home/welvitix/WELVITIX_server.
	 */
	static final File SSH_SERVER = new File("/home/" + System.getenv().getOrDefault("WELVITIX_SSH_USER", "welvitix") + "/WELVITIX_server");

	/**
	 * Shared by every test and built only under the class lock in service(); people is the
	 * temporary root that holds one home folder per added user.
	 */
	private static PLGridService service;
	private static File people;

	/** One service for the whole run: the client reads its address once. */
	static synchronized PLGridService service() throws Exception {
		// Checked before the null test, so every caller is skipped, not failed, when cpserver.jar
		// is absent.
		assumeTrue(new File(SSH_SERVER, "cpserver.jar").isFile(), "stand-in server scripts not set up (stubs/sshserver/setup.sh)");
		if (service == null) {
			people = Files.createTempDirectory("people").toFile();
			service = new PLGridService(people, 0);
			service.addUser(LOGIN, PASSWORD, CERTIFICATE);
			File server = new File(people, LOGIN + "/WELVITIX_server");
			// Any path containing /tmp/ or /queue/ is left out, so job folders already on the
			// server never reach this user's tmp folder, which scriptRunsItsExperimentsOnPLGrid
			// expects to be empty after its run.
			FileUtils.copyDirectory(SSH_SERVER, server, file -> !file.getPath().contains("/tmp/") && !file.getPath().contains("/queue/"));
			// createSymbolicLink throws if the copied binary is still in place, so it is deleted
			// first; the link then runs remote scripts on this JVM's java.
			Files.deleteIfExists(new File(server, "jre_local/bin/java").toPath());
			Files.createSymbolicLink(new File(server, "jre_local/bin/java").toPath(), new File(System.getProperty("java.home"), "bin/java").toPath());
			// Set only on the first build, for clients in this JVM; child JVMs get the same URL
			// through options().
			System.setProperty("welvitix.plgrid.submit", service.getURL());
			System.setProperty("welvitix.plgrid.data", service.getURL());
		}
		return service;
	}

	/** The PLGrid managers' monitors ask for credentials on every round: they go with the service. */
	@org.junit.jupiter.api.AfterAll
	static void stopService() throws Exception {
		// The dispatcher's manager map is private and static, so it is read by reflection with a
		// null instance.
		java.lang.reflect.Field managers = ProcedureDispatcher.class.getDeclaredField("remoteProcManagers");
		managers.setAccessible(true);
		java.util.Map<?, ?> registered = (java.util.Map<?, ?>) managers.get(null);
		for (String host : new String[] { "localhost", "127.0.0.1" }) {
			Object manager = registered == null ? null : registered.remove("plgrid://" + LOGIN + "@" + host);
			if (manager != null)
				((com.welvitix.procedure.RemoteProcedureManager) manager).close();
		}
		// Still null when every test was skipped, so there is nothing to stop.
		if (service != null)
			service.stop();
	}

	/**
	 * Calling service() here also applies its skip, and passes the same URL to the child JVM as -D
	 * flags.
	 */
	static List<String> options() throws Exception {
		return List.of("-Dwelvitix.plgrid.submit=" + service().getURL(), "-Dwelvitix.plgrid.data=" + service().getURL());
	}

	@Test
	void scriptRunsItsExperimentsOnPLGrid(@TempDir(cleanup = CleanupMode.NEVER) File dir) throws Exception {
		service();
		FileUtils.copyDirectory(new File(System.getProperty("welvitix.install"), "../examples/project"), new File(dir, "project"));
		// The script holds one experiment aimed at this login's plgrid URL, with "parallel: true"
		// appended as its last line.
		Files.writeString(new File(dir, "script.yaml").toPath(),
				ScriptRunnerTest.experiment("water.csf", "centred geometry, checked", "plgrid://" + LOGIN + "@localhost") + "    parallel: true\n");
		File user = Restart.userWithServer(new File(dir, "user"), Protocol.PLGRID, LOGIN, PASSWORD, CERTIFICATE);
		// The master password is fed on standard input; result[0] is the exit code and result[1]
		// the combined output.
		Object[] result = ScriptRunnerTest.java(dir, user, MASTER + "\n", options(), "com.welvitix.CACheApplication", "project", "script.yaml");
		String output = (String) result[1];
		assertEquals(0, result[0], output);
		assertTrue(output.contains("[2]GAMESS check on water.csf with 1 processes"), output);
		assertTrue(output.trim().endsWith("1 of 1 experiments finished"), output);
		// An empty tmp folder shows that the job's remote folder was removed once its results came
		// back.
		String[] jobs = new File(people, LOGIN + "/WELVITIX_server/tmp").list();
		assertEquals(0, jobs.length, "remote folder removed");
		// Output files named start.sh.o* in the user's home come from the submitted start script;
		// the first must carry the module load line.
		File[] scripts = new File(people, LOGIN).listFiles((d, name) -> name.startsWith("start.sh.o"));
		assertTrue(scripts.length > 0);
		assertTrue(Files.readString(scripts[0].toPath()).contains("module load gamess"));
	}

	@Test
	void aModuleNamedWithASlashIsLoadedByTheSubmitScript() throws Exception {
		service();
		Restart.credentials(MASTER);
		com.welvitix.Credentials credentials = new com.welvitix.Credentials(Protocol.PLGRID, LOGIN, "localhost");
		credentials.setPassword(PASSWORD);
		credentials.setCertificatePassword(CERTIFICATE);
		// The BASE64 user proxy is the key that every toolbox call below passes to the service.
		String key = PLGridToolbox.userProxy(credentials).getUserProxyBASE64();
		File job = new File(people, LOGIN + "/WELVITIX_server/tmp/modules");
		try {
			assertTrue(PLGridToolbox.createRemoteDirectory(key, "WELVITIX_server/tmp/modules", "localhost").isResponseOK());
			assertTrue(PLGridToolbox.copySubmitScript(key, "modules", "localhost").isResponseOK());
			// A module name containing a slash must reach qsub.sh unchanged inside the echo line
			// that builds the job script.
			assertTrue(PLGridToolbox.setupLoadModule(key, "gamess/2023", "modules", "localhost").isResponseOK());
			assertTrue(Files.readString(new File(job, "qsub.sh").toPath()).contains("echo \"module load gamess/2023\" >> $SCRIPTFILE"));
		} finally {
			// Removed in finally, so a failed assertion leaves no folder in tmp for later tests to
			// find.
			FileUtils.deleteDirectory(job);
		}
	}

	@Test
	void toolboxMainFetchesTheUserProxy(@TempDir File dir) throws Exception {
		service().addUser(LOGIN, PASSWORD, CERTIFICATE);
		// The toolbox's main is given login, password and certificate password, and must print the
		// proxy in PEM and BASE64 forms.
		Object[] result = ScriptRunnerTest.java(dir, new File(dir, "user"), MASTER + "\n", options(), PLGridToolbox.class.getName(), LOGIN, PASSWORD, CERTIFICATE);
		String output = (String) result[1];
		assertEquals(0, result[0], output);
		assertTrue(output.contains("User proxy:\n-----BEGIN CERTIFICATE-----"), output);
		// The BASE64 line is matched by its fixed opening characters only.
		assertTrue(output.contains("User proxy BASE64:\nLS0tLS1CRUdJTiBDRVJUSUZJQ0FURS0tLS0t"), output);

		// With only the login, main must refuse with the usage text and exit code 255.
		Object[] refused = ScriptRunnerTest.java(dir, new File(dir, "user"), "", options(), PLGridToolbox.class.getName(), LOGIN);
		assertEquals(255, refused[0]);
		assertTrue(((String) refused[1]).contains("Please supply credentials as arguments"));
	}

	@Test
	void enginesAreListedAndJobsTerminated(@TempDir(cleanup = CleanupMode.NEVER) File dir) throws Exception {
		service();
		Restart.credentials(MASTER);
		// Credentials are stored in the manager first, so the remote manager for this URL can
		// connect without a prompt.
		CredentialsManager.getInstance().getCredentials(Protocol.PLGRID, LOGIN, "localhost", PASSWORD, null, CERTIFICATE, true);
		ProcedureDispatcher.setPluginManager(PluginManager.getInstance());
		String url = "plgrid://" + LOGIN + "@localhost";
		// The first engine the remote side reports is shown as "ENGINE GAMESS 1".
		assertEquals("ENGINE GAMESS 1", RemoteCalculationManagerFactory.get(url).getEnginesInfo()[0].toString());

		com.welvitix.procedure.CACheProcedure proc = com.welvitix.procedure.RemoteControlTestAccess.slowProcedure(dir, url);
		com.welvitix.procedure.RemoteControlTestAccess.Recorder recorder = new com.welvitix.procedure.RemoteControlTestAccess.Recorder();
		proc.addProcedureListener(recorder);
		ProcedureDispatcher.getInstance().runProcedure(proc, false);
		// Polls every 100 ms for at most 600 rounds, about 60 seconds; termination is sent whether
		// or not STARTED was seen.
		for (int i = 0; i < 600 && proc.getState() != ProcedureState.STARTED; i++)
			Thread.sleep(100);
		ProcedureDispatcher.getInstance().terminateProcedure(proc, TerminateMethod.KILL_AND_DISCARD_FILES);
		// Blocks until the recorder has heard the procedure end, then checks that it heard a
		// cancellation.
		recorder.await();
		assertTrue(recorder.heardCancelled());
	}

	@Test
	void serverAddedInTheChooserListsItsEngines() throws Exception {
		service();
		Restart.credentials(MASTER);
		ProcedureDispatcher.setPluginManager(PluginManager.getInstance());
		assertEquals("Available plug-ins:\n * GAMESS - 1 process",
				com.welvitix.procedure.RemoteControlTestAccess.addInChooser(Protocol.PLGRID, LOGIN, "127.0.0.1", PASSWORD, CERTIFICATE));
	}

	@Test
	void qstatAnswerWithSeveralJobsKeepsThemAll() {
		// Two qstat lines for jobs 7 (state R) and 8 (state PD), wrapped in the service's JSON
		// answer.
		String body = new org.json.JSONObject().put("status", "OK").put("exit_code", 0)
				.put("standard_output", "  7 batch start.sh plgjdoe R 0:01 1 localhost\n  8 batch start.sh plgjdoe PD 0:00 1 localhost\n").toString();
		PLGridQStatResponse response = new PLGridQStatResponse(200, body, java.util.Map.of());
		// A count of 2 shows that the second line did not replace the first.
		assertEquals(2, response.getJobCount());
		assertEquals(com.welvitix.queue.Job.State.QUEUE_WAITING, response.getJob(8).getState());
	}
}
