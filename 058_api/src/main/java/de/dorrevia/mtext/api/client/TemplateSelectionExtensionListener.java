package de.dorrevia.mtext.api.client;

import de.dorrevia.mtext.api.DataBindingTemplate;

/**
 * Instances come from TemplateSelectionExtensionServiceProvider, and each listener lives as long
 * as its dialog or panel.
 */
public interface TemplateSelectionExtensionListener
{
	/**
     * Signals that the given template selection 
     * has been closed with success, i.e. a template has been selected.
     * 
	 * @param template The selected template
	 * @param path The selected path
	 * @param context The template selection context
	 */
	void onClose (DataBindingTemplate template, String path, TemplateSelectionContext context);
}
