/*
 * Ties an event-driven extension configuration, inherited from
 * ResourceAtEventExtensionConfiguration, to one JavaScriptBaseConfiguration holding the script
 * settings. The reference stays null until the setter is called.
 */
package de.dorrevia.moms.configuration.extension.jsextension;

import de.dorrevia.moms.configuration.extension.api.event.ResourceAtEventExtensionConfiguration;

public class JavaScriptExtensionConfiguration extends ResourceAtEventExtensionConfiguration {

	private static final long serialVersionUID = 1L;

	private JavaScriptBaseConfiguration javaScriptBaseConfiguration;

	public JavaScriptBaseConfiguration getJavaScriptBaseConfiguration() {
		return javaScriptBaseConfiguration;
	}

	public void setJavaScriptBaseConfiguration(JavaScriptBaseConfiguration javaScriptBaseConfiguration) {
		this.javaScriptBaseConfiguration = javaScriptBaseConfiguration;
	}
}
