package de.dorrevia.mtext.api.client;

/**
 * This is the service class for registing a
 * template selection extension listener. A
 * corresponding service configuration file below
 * <code>META-INF/services</code>
 * binds a new implementation of this interface to a factory class that creates single
 * instances of listeners that are associated after the creation with a new template
 * selection dialog or panel. 
 */
public interface TemplateSelectionExtensionServiceProvider 
{
	/**
	 * Creates a new instance of a template selection extension listener.
	 * The concrete listener instance is bound to the life cycle of the 
	 * created template selection dialog or panel.
	 */
	TemplateSelectionExtensionListener newTemplateSelectionExtensionListener ();
}
