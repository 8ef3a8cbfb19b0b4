/*
 * Runs the application against the SSH server laid out on this machine, using the QUEUE, SSH and
 * STRICTQUEUE protocols, and drives the SSH session manager, calculation manager, toolbox and SFTP
 * download directly. Each test first calls requireServer, which skips it when cpserver.jar is
 * absent. runScript copies the example project, writes a script with two experiments aimed at the
 * protocol's URL, and runs the application with the master password on standard input.
 * assertRanRemotely then checks the exit code and the output lines. sessionManager stores the SSH
 * credentials before it builds a session manager whose known_hosts file lies in the test folder.
 */
package com.welvitix.queue.ssh;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.welvitix.Protocol;
import com.welvitix.Restart;
import com.welvitix.ScriptRunnerTest;

/** Remote runs on the stand-in SSH server that stubs/sshserver/setup.sh lays out. */
class RemoteSSHTest {

	/**
	 * User and password can be overridden through environment variables; SERVER is derived from
	 * USER.
	 */
	static final String USER = System.getenv().getOrDefault("WELVITIX_SSH_USER", "welvitix");
	static final String PASSWORD = System.getenv().getOrDefault("WELVITIX_SSH_PASSWORD", "welvitix-test");
	static final File SERVER = new File("/home/" + USER + "/WELVITIX_server");
	static final String MASTER = Restart.MASTER;

	static void requireServer() {
		assumeTrue(new File(SERVER, "cpserver.jar").isFile(), "stand-in SSH server not set up (stubs/sshserver/setup.sh)");
	}

	static String script(String server, boolean debug, String... samples) {
		// The debug block decides whether work folders are kept; with true, the downloaded
		// methane.tmp stays in the project for plainSshKeepsTheDownloadedResultsInDebugMode to
		// read.
		StringBuilder script = new StringBuilder("- debug mode:\n    keep workdirs: " + debug + "\n");
		for (String sample : samples)
			script.append(ScriptRunnerTest.experiment(sample, "centred geometry, checked", server));
		return script.toString();
	}

	static Object[] runScript(File dir, Protocol protocol, boolean debug) throws Exception {
		FileUtils.copyDirectory(new File(System.getProperty("welvitix.install"), "../examples/project"), new File(dir, "project"));
		// The server URL is the protocol's prefix followed by user@localhost.
		String server = protocol.getPrefix() + USER + "@localhost";
		Files.writeString(new File(dir, "script.yaml").toPath(), script(server, debug, "water.csf", "methane.csf"));
		// Passes the password but no certificate password (null), and feeds the master password on
		// standard input.
		return ScriptRunnerTest.runWithInput(dir, Restart.userWithServer(new File(dir, "user"), protocol, USER, PASSWORD, null), MASTER + "\n", "project", "script.yaml");
	}

	static void assertRanRemotely(Object[] result) {
		String output = (String) result[1];
		assertEquals(0, result[0], output);
		assertTrue(output.contains("[2]GAMESS check on water.csf with 1 processes"), output);
		assertTrue(output.contains("water.csf [GAMESS_CENTRE_TWICE] finished"), output);
		assertTrue(output.contains("methane.csf [GAMESS_CENTRE_TWICE] finished"), output);
		// Both experiments must have finished, and the closing summary must be the last output
		// line.
		assertTrue(output.trim().endsWith("2 of 2 experiments finished"), output);
	}

	@Test
	void queueRunsTheExperimentsAndRemovesTheRemoteFolders(@TempDir File dir) throws Exception {
		requireServer();
		// The tmp listing is taken before the run, so folders already there do not count; the run
		// must add no new entry.
		java.util.Set<String> before = java.util.Set.of(new File(SERVER, "tmp").list());
		Object[] result = runScript(dir, Protocol.QUEUE, false);
		assertRanRemotely(result);
		// Without debug mode the local work folder water.tmp is removed.
		assertFalse(new File(dir, "project/water.tmp").exists());
		assertTrue(before.containsAll(java.util.Set.of(new File(SERVER, "tmp").list())), "remote folders removed");
	}

	@Test
	void plainSshKeepsTheDownloadedResultsInDebugMode(@TempDir File dir) throws Exception {
		requireServer();
		Object[] result = runScript(dir, Protocol.SSH, true);
		assertRanRemotely(result);
		String log = Files.readString(new File(dir, "project/methane.tmp/gamess.log").toPath());
		// The downloaded log must hold the atom count of methane (5 atoms, one C and four H).
		assertTrue(log.startsWith("centre: 5 atoms {C=1, H=4}"), log);
		assertTrue(log.contains("check: 5 atoms"), log);
	}

	@Test
	void strictQueueRunsTheExperiments(@TempDir File dir) throws Exception {
		requireServer();
		assertRanRemotely(runScript(dir, Protocol.STRICTQUEUE, false));
	}

	static SSHSessionManager sessionManager(File dir) throws Exception {
		Restart.credentials(MASTER);
		// Stores the SSH password for this user and host before the session manager is built,
		// which then looks up credentials by protocol, user and host.
		com.welvitix.CredentialsManager.getInstance().getCredentials(Protocol.SSH, USER, "localhost", PASSWORD, null, null, true);
		return new SSHSessionManager(Protocol.SSH, USER, "localhost", new File(dir, "known_hosts.txt"));
	}

	@Test
	void eventsAreReadBesideAFileWithoutASuffix(@TempDir File dir) throws Exception {
		requireServer();
		SSHSessionManager sessions = sessionManager(dir);
		com.welvitix.procedure.CACheProcedure proc = com.welvitix.procedure.RemoteControlTestAccess.slowProcedure(new File(dir, "p"), "ssh://" + USER + "@localhost");
		// The procedure is registered with ManagedProcedures before the manager is asked about its
		// ID, and is removed again in finally.
		com.welvitix.procedure.ManagedProcedures.getInstance().getOrMakeManagedProcedure(proc);
		File folder = new File(SERVER, "tmp/" + proc.getID());
		folder.mkdirs();
		try {
			// A file named just "events", with no suffix, sits beside the real event file and must
			// not be read as one.
			Files.writeString(new File(folder, "events").toPath(), "not an event file");
			try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(new java.io.FileOutputStream(new File(folder, "events1.ser")))) {
				out.writeObject(new com.commonplatform.plugin.ProcedureEvent(proc.getID(), "GAMESS", com.commonplatform.plugin.ProcedureEventType.STARTED));
			}
			// The folder is handed to the SSH user, and waitFor blocks until chown has finished
			// before the remote side reads it.
			new ProcessBuilder("chown", "-R", USER, folder.getPath()).start().waitFor();

			// a manager made from its address alone opens its session on the first status query
			WELVITIXOverSSHCalculationManager manager = new WELVITIXOverSSHCalculationManager(new java.net.URI("ssh://" + USER + "@localhost"));
			com.commonplatform.plugin.ProcedureEvent[] events = manager.getJobStatus(proc.getID());
			// Exactly one event comes back, the STARTED event from events1.ser, so the suffix-less
			// file was skipped.
			assertEquals(1, events.length);
			assertEquals(com.commonplatform.plugin.ProcedureEventType.STARTED, events[0].getType());

			File last = new File(dir, "last");
			last.mkdirs();
			// grabLastFile with the prefix "events" must fetch only events1.ser into the empty
			// local folder.
			SSHToolbox.grabLastFile(sessions.getSession(), "WELVITIX_server/tmp/" + proc.getID(), "events", last);
			assertArrayEquals(new String[] { "events1.ser" }, last.list());
		} finally {
			FileUtils.deleteDirectory(folder);
			com.welvitix.procedure.ManagedProcedures.getInstance().remove(proc);
		}
	}

	@Test
	void aMissingFileIsNotDownloadedForever(@TempDir File dir) throws Exception {
		requireServer();
		SSHSessionManager manager = sessionManager(dir);
		// The preemptive 90-second limit turns an endless retry into a failure; downloading a
		// missing path must throw JSchException.
		assertTimeoutPreemptively(java.time.Duration.ofSeconds(90),
				() -> assertThrows(com.jcraft.jsch.JSchException.class, () -> new SFTPFrom(manager).download("WELVITIX_server/tmp/missing.ser", new File(dir, "missing.ser"))));
	}

	@Test
	void aChangedHostKeyIsRefused(@TempDir File dir) throws Exception {
		requireServer();
		// the server's own keys, each with its last byte changed, as a man in the middle's would differ
		StringBuilder knownHosts = new StringBuilder();
		for (File key : new File("/etc/ssh").listFiles((d, name) -> name.startsWith("ssh_host_") && name.endsWith(".pub"))) {
			// A .pub line reads "type blob comment", so fields[0] is the key type and fields[1]
			// the BASE64 key.
			String[] fields = Files.readString(key.toPath()).trim().split(" ");
			byte[] blob = java.util.Base64.getDecoder().decode(fields[1]);
			// XOR with 1 flips the lowest bit of the last byte, for example 0x41 becomes 0x40, so
			// every entry mismatches the real key.
			blob[blob.length - 1] ^= 1;
			knownHosts.append("localhost ").append(fields[0]).append(' ').append(java.util.Base64.getEncoder().encodeToString(blob)).append('\n');
		}
		File file = new File(dir, "known_hosts.txt");
		Files.writeString(file.toPath(), knownHosts);
		com.welvitix.Credentials credentials = new com.welvitix.Credentials(Protocol.SSH, USER, "localhost");
		credentials.setPassword(PASSWORD);
		com.jcraft.jsch.JSchException refused = assertThrows(com.jcraft.jsch.JSchException.class,
				() -> new SSHSessionManager(credentials, file, 10000).getSession());
		// JSch must refuse the session with its changed-host-key message, not connect.
		assertTrue(refused.getMessage().contains("HostKey has been changed"), refused.getMessage());
	}
}
