package com.welvitix;

import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The stored server credentials, most recently used first, kept in credentials.properties in the
 * user folder. Server addresses and proxy settings are stored plain; passwords, passphrases and
 * certificates are encrypted with the master password (PBKDF2 and AES-GCM).
 */
public class CredentialsManager {

	private static final Logger m_log = LogManager.getLogger(CredentialsManager.class);

	private static final String FILE_NAME = "credentials.properties";
	private static final String SEPARATOR = "\u0000";
	private static final int SALT_LENGTH = 16;
	private static final int IV_LENGTH = 12;

	private static CredentialsManager instance;

	private final LinkedList<Credentials> credentials = new LinkedList<Credentials>();

	private CredentialsManager() {
		load();
	}

	public static synchronized CredentialsManager getInstance() {
		if (instance == null) {
			instance = new CredentialsManager();
		}
		return instance;
	}

	/** The stored servers, most recently used first. */
	public synchronized Iterable<Credentials> getCredentials() {
		return new ArrayList<Credentials>(credentials);
	}

	/** The stored credentials of a server URL, or null. */
	public synchronized Credentials forString(String url) {
		for (Credentials cr : credentials) {
			if (cr.toString().equals(url)) {
				return cr;
			}
		}
		return null;
	}

	public synchronized void removeCredentials(Credentials cr) {
		credentials.remove(cr);
		save();
	}

	public synchronized void removeCredentials(String url) {
		Credentials cr = forString(url);
		if (cr != null) {
			removeCredentials(cr);
		}
	}

	public synchronized void removeCredentials(Protocol protocol, String login, String hostName) {
		removeCredentials(protocol.getPrefix() + login + "@" + hostName);
	}

	/**
	 * The credentials of a server URL protocol://login@host: the stored ones, or else the user is
	 * asked for a password. Null when the URL is not a server's or the question was cancelled.
	 */
	public Credentials getCredentials(Window parent, String url) {
		URI uri = URI.create(url);
		Protocol protocol = Protocol.forPrefix(uri.getScheme() + "://");
		if (protocol == null || uri.getUserInfo() == null || uri.getHost() == null) {
			return null;
		}
		return getCredentials(parent, protocol, uri.getUserInfo(), uri.getHost(), null, null, null, true);
	}

	public Credentials getCredentials(Protocol protocol, String login, String hostName) {
		return getCredentials(null, protocol, login, hostName, null, null, null, true);
	}

	/**
	 * Credentials for the server: with a password given, new ones that are stored; otherwise the
	 * stored ones, or when there are none and ask is true, the user's answer. Null if none.
	 */
	public Credentials getCredentials(Protocol protocol, String login, String hostName, String password, String privateKeyPath,
			String certificatePassword, boolean ask) {
		return getCredentials(null, protocol, login, hostName, password, privateKeyPath, certificatePassword, ask);
	}

	private Credentials getCredentials(Window parent, Protocol protocol, String login, String hostName, String password,
			String privateKeyPath, String certificatePassword, boolean ask) {
		Credentials cr;
		if (password != null) {
			cr = new Credentials(protocol, login, hostName);
			cr.password = password;
			cr.privateKeyPath = privateKeyPath;
			cr.certificatePassword = certificatePassword;
			saveCredentialByLoginHostname(cr);
			return cr;
		}
		synchronized (this) {
			cr = forString(protocol.getPrefix() + login + "@" + hostName);
			if (cr != null && unseal(cr) && (cr.password != null || cr.privateKeyPath != null)) {
				return cr;
			}
		}
		if (!ask) {
			return null;
		}
		String answer = askPassword(parent, protocol.getPrefix() + login + "@" + hostName);
		if (answer == null) {
			return null;
		}
		if (cr == null) {
			cr = new Credentials(protocol, login, hostName);
		}
		cr.password = answer;
		if (protocol == Protocol.PLGRID && cr.certificatePassword == null) {
			cr.certificatePassword = askPassword(parent, "the certificate of " + cr);
		}
		saveCredentialByLoginHostname(cr);
		return cr;
	}

	/** Stores the credentials first in the list, in place of those of the same server. */
	public synchronized void saveCredentialByLoginHostname(Credentials cr) {
		for (Iterator<Credentials> it = credentials.iterator(); it.hasNext();) {
			Credentials stored = it.next();
			if (stored != cr && stored.toString().equals(cr.toString())) {
				it.remove();
			}
		}
		credentials.remove(cr);
		credentials.addFirst(cr);
		save();
	}

	public synchronized void moveToHead(String url) {
		Credentials cr = forString(url);
		if (cr != null) {
			credentials.remove(cr);
			credentials.addFirst(cr);
			save();
		}
	}

	private static String askPassword(Window parent, String what) {
		String prompt = "Password for " + what + ":";
		if (java.awt.GraphicsEnvironment.isHeadless()) {
			java.io.Console console = System.console();
			if (console == null) {
				return null;
			}
			char[] typed = console.readPassword("%s ", prompt);
			return typed == null ? null : new String(typed);
		}
		JPasswordField field = new JPasswordField(20);
		int choice = JOptionPane.showConfirmDialog(parent, new Object[] { prompt, field }, "Server Login", JOptionPane.OK_CANCEL_OPTION);
		return choice == JOptionPane.OK_OPTION ? new String(field.getPassword()) : null;
	}

	private static File getFile() {
		return new File(WELVITIXPreferences.getCACheUserPath(), FILE_NAME);
	}

	private void load() {
		File file = getFile();
		if (!file.exists()) {
			return;
		}
		Properties stored = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			stored.load(in);
		} catch (IOException e) {
			m_log.error("Cannot read " + file, e);
			return;
		}
		for (int i = 0; stored.containsKey(i + ".url"); i++) {
			URI uri = URI.create(stored.getProperty(i + ".url"));
			Credentials cr = new Credentials(Protocol.forPrefix(uri.getScheme() + "://"), uri.getUserInfo(), uri.getHost());
			cr.privateKeyPath = stored.getProperty(i + ".privateKeyPath");
			cr.proxyHostName = stored.getProperty(i + ".proxyHostName");
			cr.proxyLogin = stored.getProperty(i + ".proxyLogin");
			String port = stored.getProperty(i + ".proxyPort");
			cr.proxyPort = port == null ? null : Integer.valueOf(port);
			String until = stored.getProperty(i + ".certificateValidUntil");
			cr.certificateProxyValidUntil = until == null ? null : new Date(Long.parseLong(until));
			cr.sealedSecrets = stored.getProperty(i + ".secrets");
			credentials.add(cr);
		}
	}

	private void save() {
		Properties stored = new Properties();
		int i = 0;
		for (Credentials cr : credentials) {
			stored.setProperty(i + ".url", cr.toString());
			put(stored, i + ".privateKeyPath", cr.privateKeyPath);
			put(stored, i + ".proxyHostName", cr.proxyHostName);
			put(stored, i + ".proxyLogin", cr.proxyLogin);
			put(stored, i + ".proxyPort", cr.proxyPort == null ? null : cr.proxyPort.toString());
			put(stored, i + ".certificateValidUntil", cr.certificateProxyValidUntil == null ? null : Long.toString(cr.certificateProxyValidUntil.getTime()));
			put(stored, i + ".secrets", cr.sealedSecrets != null ? cr.sealedSecrets : seal(cr));
			i++;
		}
		File file = getFile();
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			stored.store(out, "WELVITIX servers; secrets are encrypted with the master password");
		} catch (IOException e) {
			m_log.error("Cannot save " + file, e);
		}
	}

	private static void put(Properties properties, String key, String value) {
		if (value != null) {
			properties.setProperty(key, value);
		}
	}

	/** Encrypts the secrets with the master password, asking for it if needed; null without it. */
	private static String seal(Credentials cr) {
		MasterPassword.collectMasterPassword(null);
		String master = MasterPassword.getPassword();
		if (master == null) {
			return null;
		}
		String[] secrets = { cr.password, cr.privateKeyPassphrase, cr.proxyPassword, cr.certificatePassword, cr.certificateProxy };
		StringBuilder plain = new StringBuilder();
		for (String secret : secrets) {
			plain.append(secret == null ? "" : "+" + secret).append(SEPARATOR);
		}
		try {
			byte[] salt = new byte[SALT_LENGTH];
			byte[] iv = new byte[IV_LENGTH];
			SecureRandom random = new SecureRandom();
			random.nextBytes(salt);
			random.nextBytes(iv);
			Cipher cipher = cipher(Cipher.ENCRYPT_MODE, master, salt, iv);
			byte[] sealed = cipher.doFinal(plain.toString().getBytes(StandardCharsets.UTF_8));
			byte[] all = new byte[SALT_LENGTH + IV_LENGTH + sealed.length];
			System.arraycopy(salt, 0, all, 0, SALT_LENGTH);
			System.arraycopy(iv, 0, all, SALT_LENGTH, IV_LENGTH);
			System.arraycopy(sealed, 0, all, SALT_LENGTH + IV_LENGTH, sealed.length);
			return java.util.Base64.getEncoder().encodeToString(all);
		} catch (GeneralSecurityException e) {
			m_log.error("Cannot encrypt the credentials of " + cr, e);
			return null;
		}
	}

	/**
	 * Decrypts stored secrets with the master password, asking for it if needed. False when they
	 * stay closed: no master password, or a wrong one.
	 */
	private static boolean unseal(Credentials cr) {
		if (cr.sealedSecrets == null) {
			return true;
		}
		MasterPassword.collectMasterPassword(null);
		String master = MasterPassword.getPassword();
		if (master == null) {
			return false;
		}
		try {
			byte[] all = java.util.Base64.getDecoder().decode(cr.sealedSecrets);
			byte[] salt = java.util.Arrays.copyOfRange(all, 0, SALT_LENGTH);
			byte[] iv = java.util.Arrays.copyOfRange(all, SALT_LENGTH, SALT_LENGTH + IV_LENGTH);
			Cipher cipher = cipher(Cipher.DECRYPT_MODE, master, salt, iv);
			String plain = new String(cipher.doFinal(all, SALT_LENGTH + IV_LENGTH, all.length - SALT_LENGTH - IV_LENGTH), StandardCharsets.UTF_8);
			List<String> secrets = new ArrayList<String>();
			for (String secret : plain.split(SEPARATOR, -1)) {
				secrets.add(secret.isEmpty() ? null : secret.substring(1));
			}
			cr.password = secrets.get(0);
			cr.privateKeyPassphrase = secrets.get(1);
			cr.proxyPassword = secrets.get(2);
			cr.certificatePassword = secrets.get(3);
			cr.certificateProxy = secrets.get(4);
			cr.sealedSecrets = null;
			return true;
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			m_log.warn("The stored secrets of " + cr + " do not open with this master password");
			return false;
		}
	}

	private static Cipher cipher(int mode, String master, byte[] salt, byte[] iv) throws GeneralSecurityException {
		PBEKeySpec spec = new PBEKeySpec(master.toCharArray(), salt, 65536, 256);
		byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
		return cipher;
	}
}
