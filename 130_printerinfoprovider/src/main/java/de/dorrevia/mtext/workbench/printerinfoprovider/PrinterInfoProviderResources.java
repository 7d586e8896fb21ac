package de.dorrevia.mtext.workbench.printerinfoprovider;

import de.dorrevia.plugin.res.PluginResources;

import java.util.ResourceBundle;

/**
 * Provides access to printerinfoprovider related resources.<br>
 */
public class PrinterInfoProviderResources extends PluginResources {

	// Attributes -------------------------------------------------------------------------------------------------------

	public static final String PLUGIN_ID = "de.dorrevia.mtext.workbench.printerinfoprovider";

	// Methods ----------------------------------------------------------------------------------------------------------

	protected String _getPluginID()
	// ---------------------------------------------------------------------------------------------------------
	// Returns the id of the plugin to which the resources belong.
	// ---------------------------------------------------------------------------------------------------------
	{
		return PLUGIN_ID;
	}

	/**
	 * Synchronized on this instance, so concurrent lookups through one provider run one at a time.
	 */
	public synchronized ResourceBundle getResourceBundle(String inPropertyFileName)
	// ---------------------------------------------------------------------------------------------------------
	// Returns the resource bundle related to the specified resource file name. The specified resource name may
	// be only a base name.
	// ---------------------------------------------------------------------------------------------------------
	{
		// The name is resolved under the "res" package, so "printers" loads bundle "res.printers"
		// and a null name looks up "res.null". A missing bundle throws MissingResourceException.
		return ResourceBundle.getBundle("res." + inPropertyFileName);
	}
}
