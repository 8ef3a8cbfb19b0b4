package com.welvitix.actions;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This is the main interface to the application Resources.properties file.
 * All strings dynamically displayed in the GUI should be referenced and
 * resolved through the ResourceManager.
 *
 */
public class ResourceManager {
	private static Logger m_log = LogManager.getLogger(ResourceManager.class);
	/**
	 * Loaded once. Later initialize calls with another locale are ignored while this is non-null.
	 */
	private static ResourceBundle m_ResourceBundle = null;
	private static Locale m_locale;
	
	private static final String BUNDLE = "com.welvitix.actions.resources.Resources";
	/**
	 * Initialize will resolve the Resources and Messages from the properties
	 * files.
	 * NOTE: This does not guarantee immutability of the Resources Bundle.
	 *
	 * @param locale the Locale for the resources to resolve to.
	 */
	public static void initialize(Locale locale) {
		// The first successful load wins. If loading fails the bundle stays null, and every later
		// lookup tries again.
		if (m_ResourceBundle != null) return;
		
		try {
			// Start by resolving locale for the bundles.
			m_locale = locale;
			m_ResourceBundle = ResourceBundle.getBundle(BUNDLE, m_locale);
		} catch (Exception e) {
			m_log.error("Could not resolve PropertyBundle for name " +
			            BUNDLE + " and locale " +
			            m_locale.toString());
		}
	}
	
	/**
	 * Returns the value for the given key in the Resources
	 * properties bundle. This will resolve the string for the
	 * Locale which is currently set up.
	 *
	 * @param labelKey the label key for the default language properties file.
	 */
	public static String getResource(String labelKey) {
		//Make sure connections to the properties are set up.
		initialize(Locale.getDefault());
		
		// Returns the key itself when the bundle is missing or the key is not found.
		return getResourceValue(m_ResourceBundle, labelKey);
	}
	
	public static String getResource(String labelKey, String[] substitutions) {
		//Make sure connections to the properties are set up.
		initialize(Locale.getDefault());
		
		return getSubstitutedMessage(m_ResourceBundle, labelKey, substitutions);
	}
	
	/**
	 * Helper method for getResource.
	 *
	 * @param resources the resources bundle to resolve.
	 * @param labelKey the key for the property entry.
	 *
	 * @return String
	 */
	private static String getResourceValue(ResourceBundle resources, String labelKey) {
		String value = labelKey;
		
		if (resources != null && value != null) {
			try {
				value = resources.getString(labelKey);
			} catch (MissingResourceException mre) {
				// A key with a bracketed suffix falls back to its base key and keeps the suffix,
				// e.g. "COLOR[2]" with COLOR=Color gives "Color[2]".
				int index = labelKey.indexOf("[");
				if (index>-1) {
					String newKey = labelKey.substring(0,index);
					try {
						value = resources.getString(newKey);
						value = value + labelKey.substring(index);
					} catch (Exception e) {
						value = labelKey;
					}
				} else value = labelKey;
				
			}
			// A single '&' marks a mnemonic and is dropped; "&&" stands for a literal '&'.
			if (value.indexOf("&")>-1) {
				// Example: "S&ave && Exit" becomes "Save & Exit".
				StringBuffer newString = new StringBuffer();
				for (int i=0;i<value.length();i++) {
					char c = value.charAt(i);
					if (c=='&') {
						if (i+1<value.length() && value.charAt(i+1)=='&') newString.append('&');
					} else
						newString.append(c);
				}
				value = newString.toString();
			}
			
		} else {
			m_log.error("The ResourceManager has not been properly initialized!!!");
		}
		
		return value;
	}
	
	
	/**
	 * Returns a the substituted message for a given key.
	 */
	public static String getMessage(String labelKey, String[] substitutions) {
		//Make sure connections to the properties are set up.
		initialize(Locale.getDefault());
		
		return getSubstitutedMessage(m_ResourceBundle, labelKey, substitutions);
	}
	
	/**
	 * Returns a the substituted message for a given key and module.
	 */
	public static String getMessage(int module, String labelKey, String[] substitutions) {
		//Make sure connections to the properties are set up.
		initialize(Locale.getDefault());
		
		// module is not used, so the result equals getMessage(labelKey, substitutions).
		return getSubstitutedMessage(m_ResourceBundle, labelKey, substitutions);
	}
	
	/**
	 * Unlike getResourceValue there is no bracket fallback. Mnemonics are stripped before
	 * MessageFormat runs, so "Open {0}" with {"a.csf"} gives "Open a.csf". Single quotes in the
	 * text act as MessageFormat quotes.
	 */
	private static String getSubstitutedMessage(ResourceBundle resources, String labelKey, String[] substitutions) {
		String value = labelKey;
		
		if (resources != null) {
			try {
				value = resources.getString(labelKey);
			} catch (MissingResourceException mre) {
				// Value is key by default.
				value = labelKey;
			}
			if (value.indexOf("&")>-1) {
				StringBuffer newString = new StringBuffer();
				for (int i=0;i<value.length();i++) {
					char c = value.charAt(i);
					if (c=='&') {
						if (i+1<value.length() && value.charAt(i+1)=='&') newString.append('&');
					} else
						newString.append(c);
				}
				value = newString.toString();
			}
		} else {
			m_log.error("The ResourceManager has not been properly initialized!!!");
		}
		
		MessageFormat formatter = new MessageFormat("");
		formatter.applyPattern(value);
		value = formatter.format(substitutions);
		
		return value;
	}
	
}
