package com.welvitix.ui;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Loads the UI resource bundle and fetches labels and formatted messages from it.
 */
public class ResourceManager {

	private static Logger m_log = LogManager.getLogger(ResourceManager.class);
	/**
	 * Message Dictionary loader
	 */
	private static ResourceBundle m_ResourceBundle = null;
	/**
	 * The locale the bundle was loaded for.
	 */
	private static Locale m_locale;

	private static final String BUNDLE = "com.welvitix.ui.resources.Resources";

	/**
	 * Loads the resource bundle for the given locale, unless a bundle has already been loaded.
	 * A failure to load is logged.
	 */
	public static void initialize(Locale locale) {

		// Only the first load counts, and later locales are ignored. After a failed load the
		// bundle stays null, so every lookup tries to load it again.
		if (m_ResourceBundle != null) {
			return;
		}

		try {
			m_locale = locale;
			m_ResourceBundle = ResourceBundle.getBundle(BUNDLE, m_locale);
		} catch (Exception e) {
			String msg = "Could not resolve PropertyBundle for name " + BUNDLE + " and locale " + m_locale.toString();
			m_log.error(msg);
		}
	}
	/**
	 * This method takes in a key which is the key to the value which is the actual label in the language
	 * of interest.  If we can't find the resource, the key is returned
	 *
	 * @param labelKey - the resource name of interest
	 * @return - String - the label found in the Properties file of interest
	 *
	 */
	public static String getResource(String labelKey) {
		ResourceBundle currentBundle;

		initialize(Locale.getDefault());
		currentBundle = m_ResourceBundle;

		return getResourceValue(currentBundle, labelKey);
	}

	public static String getResource(String labelKey, String singleSubstitution) {
		ResourceBundle currentBundle;

		initialize(Locale.getDefault());
		currentBundle = m_ResourceBundle;

		return getSubstitutedMessage(currentBundle, labelKey, new String[] {singleSubstitution});
	}

	/**
	 * This method retrieves a message from the properties file and fills in the variables in the message passed in the
	 * substitutions String array
	 *
	 * @param labelKey - String the lookup key for the label
	 * @param substitutions - String[] the substitutions that will be "filled in" for the labels if any exist
	 *
	 * @return - String - the formatted message obtained from the Property file
	 *
	 */
	public static String getResource(String labelKey, String[] substitutions) {
		ResourceBundle currentBundle;

		initialize(Locale.getDefault());
		currentBundle = m_ResourceBundle;

		return getSubstitutedMessage(currentBundle, labelKey, substitutions);
	}

	/**
	 * Missing keys fall back to the text before the first "[" plus the rest. For example, a
	 * missing "Atom[3]" gives the value of "Atom" followed by "[3]". If that also fails, the key
	 * itself is returned.
	 */
	private static String getResourceValue(ResourceBundle resources, String labelKey) {
		String value = labelKey;
		
		if (resources != null && value != null) {
			try {
				value = resources.getString(labelKey);
			} catch (MissingResourceException mre) {
				//Fall back to the part of the key before the first "[" and append the rest
				int index = labelKey.indexOf("[");
				if (index > -1) {
					String newKey = labelKey.substring(0, index);
					try {
						value = resources.getString(newKey);
						value += labelKey.substring(index);
					} catch (Exception e) {
						value = labelKey;
					}					
				} else {
					value = labelKey;
				}
			}
			// A lone "&" is dropped, and "&&" becomes one "&". For example, "&Save && Close"
			// becomes "Save & Close".
			if (value.indexOf("&") > -1) {
				//See if we have any instances of "&&" in the label.  If so we want to leave just 1 "&" in the output
				StringBuffer newString = new StringBuffer();
				for (int i = 0; i < value.length(); i++) {
					char c = value.charAt(i);
					if (c == '&') {
						//Determine if the next character is also a "&"
						if (i + 1 < value.length() && value.charAt(i + 1) == '&') {
							newString.append('&');
						}
					} else {
						newString.append(c);
					}
				}
				value = newString.toString();
			}
		} else {
			m_log.error("The ResourceManager has not been properly initialized!!!");
		}
		return value;
	}

	/**
	 *This method retrieves a message from the properties file and fills in the variables in the message passed in the
	 * substitutions String array
	 *
	 * @param labelKey - String - the lookup key for the label
	 * @param substitutions - String[] the substitution parameters that will be "filled in" for the labels if any exist
	 *
	 * @return - String - the formatted message obtained from the Property file
	 */
	public static String getMessage(String labelKey, String[] substitutions) {
		ResourceBundle currentBundle;

		initialize(Locale.getDefault());
		currentBundle = m_ResourceBundle;

		return getSubstitutedMessage(currentBundle, labelKey, substitutions);
	}

	/**
	 * This method retrieves a message from the properties file and fills in the variables in the message passed in the
	 * substitutions String array
	 *
	 * @param module - int - not used
	 * @param labelKey - String - the lookup key for the label
	 * @param substitutions - String[] - the substitution parameters that will be "filled in" for the labels if any exist
	 *
	 * @return - String - the formatted message obtained from the Property file
	 */
	public static String getMessage(int module, String labelKey, String[] substitutions) {
		initialize(Locale.getDefault());

		return getSubstitutedMessage(m_ResourceBundle, labelKey, substitutions);
	}

	/**
	 * Unlike getResourceValue, a missing key falls straight back to the key itself, with no "["
	 * fallback.
	 */
	private static String getSubstitutedMessage(ResourceBundle resources, String labelKey, String[] substitutions) {
		String value = labelKey;
		if (resources != null) {
			try {
				value = resources.getString(labelKey);
			} catch (MissingResourceException mre) {
				value = labelKey;
			}

			if (value.indexOf("&") > -1) {
				//See if we have any instances of "&&" in the label.  If so we want to leave just 1 "&" in the output
				StringBuffer newString = new StringBuffer();
				for (int i = 0; i < value.length(); i++) {
					char c = value.charAt(i);
					if (c == '&') {
						//Determine if the next character is also a "&"
						if (i + 1 < value.length() && value.charAt(i + 1) == '&') {
							newString.append('&');
						}
					} else {
						newString.append(c);
					}
				}
				value = newString.toString();
			}
		} else {
			m_log.error("The ResourceManager has not been properly initialized!!!");
		}

		// The value is used as a MessageFormat pattern, so {0}, {1} are filled from substitutions.
		// Single quotes act as quoting, so a literal quote needs to be written as two.
		MessageFormat formatter = new MessageFormat("");
		formatter.applyPattern(value);
		value = formatter.format(substitutions);
		return value;
	}
}
