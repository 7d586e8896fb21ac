/*
 * Passed to onClose listeners; exposes the template selection's Configuration.
 */
package de.dorrevia.mtext.api.client;

import de.dorrevia.mtext.api.Configuration;

public interface TemplateSelectionContext
{
	Configuration getConfiguration ();
}
