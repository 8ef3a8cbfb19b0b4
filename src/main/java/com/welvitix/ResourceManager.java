package com.welvitix;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The program's strings, from the bundle com.welvitix.resources.Resources. As with the other
 * lookups, a missing key comes back as itself, a lone "&" is dropped and "&&" gives "&";
 * messages with arguments are MessageFormat patterns.
 */
public class ResourceManager {

	private static final Logger m_log = LogManager.getLogger(ResourceManager.class);

	private static final String BUNDLE = "com.welvitix.resources.Resources";

	private static ResourceBundle m_ResourceBundle;

	public static String getResource(String labelKey) {
		if (labelKey == null) {
			return null;
		}
		String value = labelKey;
		try {
			value = getBundle().getString(labelKey);
		} catch (MissingResourceException mre) {
			m_log.debug("No resource for " + labelKey);
		}
		return value.replaceAll("&(&?)", "$1");
	}

	public static String getMessage(String labelKey, String substitution) {
		return getMessage(labelKey, new String[] { substitution });
	}

	public static String getMessage(String labelKey, String[] substitutions) {
		return new MessageFormat(getResource(labelKey)).format(substitutions);
	}

	private static synchronized ResourceBundle getBundle() {
		if (m_ResourceBundle == null) {
			m_ResourceBundle = ResourceBundle.getBundle(BUNDLE);
		}
		return m_ResourceBundle;
	}
}
