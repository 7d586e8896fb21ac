/*
 * Adds nothing to JavaScriptExtensionConfiguration but a serial version.
 */
package de.dorrevia.moms.configuration.extension.jsextension;

public class JavaScriptSplitterExtensionConfiguration extends JavaScriptExtensionConfiguration {

	private static final long serialVersionUID = 1L;
}
