/*
 * Checks that the credentials manager stores a server's login, keeps passwords out of the plain
 * credentials file and keeps its chosen order. It also checks that secrets come back after a
 * simulated restart only with the right master password. Between steps, Restart.credentials drops
 * the manager singleton and sets the master password.
 */
package com.welvitix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class CredentialsTest {

	@Test
	void storedCredentialsSurviveARestartAndNeedTheMasterPassword() throws Exception {
		Restart.credentials(Restart.MASTER);
		// A host name unique to this run keeps entries saved by earlier runs from matching.
		String host = "node" + System.nanoTime() + ".example";
		CredentialsManager manager = CredentialsManager.getInstance();
		Credentials stored = manager.getCredentials(Protocol.PLGRID, "jdoe", host, "s3cret-pass", null, "cert-pass", true);
		assertEquals("plgrid://jdoe@" + host, stored.toString());
		assertEquals(Credentials.Type.CERTIFICATE_TO_BE_RETRIEVED, stored.getType());
		manager.saveCredentialByLoginHostname(new Credentials(Protocol.QUEUE, "other", host));
		manager.moveToHead("plgrid://jdoe@" + host);
		assertSame(stored, manager.getCredentials().iterator().next());

		String file = Files.readString(new File(WELVITIXPreferences.getCACheUserPath(), "credentials.properties").toPath());
		// The properties file escapes the colon, so the key appears with a backslash before it.
		assertTrue(file.contains("plgrid\\://jdoe@" + host), file);
		assertFalse(file.contains("s3cret-pass") || file.contains("cert-pass"), file);

		// Under a wrong master password the entry is still listed, but its secrets cannot be read,
		// and a lookup without them returns null.
		Restart.credentials("wrong master");
		manager = CredentialsManager.getInstance();
		assertNotNull(manager.forString("plgrid://jdoe@" + host));
		assertNull(manager.forString("plgrid://jdoe@" + host).getPassword());
		assertNull(manager.getCredentials(Protocol.PLGRID, "jdoe", host, null, null, null, false));

		Restart.credentials(Restart.MASTER);
		manager = CredentialsManager.getInstance();
		Credentials back = manager.getCredentials(Protocol.PLGRID, "jdoe", host, null, null, null, false);
		assertEquals("s3cret-pass", back.getPassword());
		assertEquals("cert-pass", back.getCertificatePassword());
		assertEquals("plgrid://jdoe@" + host, manager.getCredentials().iterator().next().toString());

		manager.removeCredentials(Protocol.PLGRID, "jdoe", host);
		assertNull(manager.forString("plgrid://jdoe@" + host));
		back.setCertificateProxy("cHJveHk=", new java.util.Date(System.currentTimeMillis() + 60000));
		assertEquals(Credentials.Type.LOGIN, back.getType());
	}
}
