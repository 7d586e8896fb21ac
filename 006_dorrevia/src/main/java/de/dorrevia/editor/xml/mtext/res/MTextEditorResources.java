package de.dorrevia.editor.xml.mtext.res;

import de.dorrevia.plugin.res.PluginResources;

import java.util.ResourceBundle;

/**
 * <p>This class provides access to the resource bundles of this application.</p>
 */
public class MTextEditorResources extends PluginResources {

	/**
	 * Identifier that _getPluginID hands to the PluginResources base class.
	 */
	public static final String PLUGIN_ID = "de.dorrevia.tools.xml.config.mtext";

	/**
	 * {@inheritDoc}
	 */
	protected String _getPluginID() {
		return PLUGIN_ID;
	}

	/**
	 * Returns a resource bundle for a specific resource
	 * bundle file name.
	 */
	public synchronized ResourceBundle getResourceBundle(final String aResourceBundleName) {
		// Names are looked up under the "res." prefix, so "foo" loads bundle res.foo; a missing
		// bundle throws MissingResourceException.
		final ResourceBundle theResourceBundle = ResourceBundle.getBundle( "res." + aResourceBundleName);
		return theResourceBundle;
	}
}
