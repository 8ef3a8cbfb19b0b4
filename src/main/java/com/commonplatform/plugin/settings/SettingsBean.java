package com.commonplatform.plugin.settings;

/**
 * The settings of one procedure step, as its engine reads them from the step's settings file.
 */
public interface SettingsBean {

	/** Applies a customization, in the engine's own notation, to these settings. */
	void customize(String customization);
}
