package com.welvitix;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The user's persistent preferences, kept as a properties file in the user folder. The install
 * folder is the system property welvitix.install (default: install under the working directory),
 * the user folder welvitix.user (default: WELVITIX under the user's home).
 */
public class WELVITIXPreferences {

	private static final Logger m_log = LogManager.getLogger(WELVITIXPreferences.class);

	private static final String PREFERENCES_FILE = "preferences.properties";
	private static final String DEFAULT_MARK = " (default)";
	private static final String LOCALHOST = "localhost";

	private static final String DEBUG_MODE = "debugMode";
	private static final String EDITION = "edition";
	private static final String CURRENT_SERVER = "currentCalculationServer";
	private static final String DEFAULT_SERVER = "defaultCalculationServer";
	private static final String BOOLEAN_PREFIX = "boolean.";

	private static Properties preferences;

	public static String getCAChePath() {
		return System.getProperty("welvitix.install", new File("install").getAbsolutePath());
	}

	public static String getCACheUserPath() {
		return System.getProperty("welvitix.user", System.getProperty("user.home") + File.separator + "WELVITIX");
	}

	/** Debug mode keeps work folders and remote files. */
	public static boolean isDebugModeEnabled() {
		return Boolean.parseBoolean(get(DEBUG_MODE));
	}

	public static void setDebugModeEnabled(boolean enabled) {
		set(DEBUG_MODE, Boolean.toString(enabled));
	}

	public static Edition getEdition() {
		String edition = get(EDITION);
		return edition == null ? Edition.EU : Edition.valueOf(edition);
	}

	/** The server chosen last; the default server, or localhost, when none was chosen. */
	public static String getCurrentCalculationServer() {
		String server = get(CURRENT_SERVER);
		if (server == null) {
			server = getDefaultCalculationServer();
		}
		return server == null ? LOCALHOST : server;
	}

	public static void setCurrentCalculationServer(String server) {
		set(CURRENT_SERVER, server);
	}

	public static String getDefaultCalculationServer() {
		return get(DEFAULT_SERVER);
	}

	/** A null server clears the default. */
	public static void setDefaultCalculationServer(String server) {
		set(DEFAULT_SERVER, server);
	}

	/**
	 * The server name with the default mark when decorated is true and the server is the default,
	 * else the plain name.
	 */
	public static String getServerName(String server, boolean decorated) {
		if (server == null) {
			return null;
		}
		String plain = isServerNameDecorated(server) ? server.substring(0, server.length() - DEFAULT_MARK.length()) : server;
		return decorated && plain.equals(getDefaultCalculationServer()) ? plain + DEFAULT_MARK : plain;
	}

	public static String getServerNameDecorated(String server) {
		return getServerName(server, true);
	}

	public static boolean isServerNameDecorated(String server) {
		return server.endsWith(DEFAULT_MARK);
	}

	/** An unknown key is false. The int argument is the message type the preference belongs to. */
	public static boolean getBooleanPreference(String key, int type) {
		return Boolean.parseBoolean(get(BOOLEAN_PREFIX + key));
	}

	public static void setBooleanPreference(String key, boolean value, int type) {
		set(BOOLEAN_PREFIX + key, Boolean.toString(value));
	}

	private static File getPreferencesFile() {
		return new File(getCACheUserPath(), PREFERENCES_FILE);
	}

	private static synchronized String get(String key) {
		return load().getProperty(key);
	}

	private static synchronized void set(String key, String value) {
		Properties properties = load();
		if (value == null) {
			properties.remove(key);
		} else {
			properties.setProperty(key, value);
		}
		File file = getPreferencesFile();
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			properties.store(out, "WELVITIX preferences");
		} catch (IOException e) {
			m_log.error("Cannot save preferences to " + file, e);
		}
	}

	private static Properties load() {
		if (preferences == null) {
			preferences = new Properties();
			File file = getPreferencesFile();
			if (file.exists()) {
				try (InputStream in = new FileInputStream(file)) {
					preferences.load(in);
				} catch (IOException e) {
					m_log.error("Cannot read preferences from " + file, e);
				}
			}
		}
		return preferences;
	}
}
