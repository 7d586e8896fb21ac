/*
 * Declares GWT message texts for a resource that was not found, either by absolute path or
 * relative to a base path.
 */
package de.dorrevia.mtext.tonic.i18n;

import com.google.gwt.i18n.client.Messages;

public interface SerializationMessages extends Messages
{
	@Key("ResourceNotFound.Absolute")
	@DefaultMessage("Resource \"{0}\" not found.")
	String ResourceNotFound_Absolute(String path);

	@Key("ResourceNotFound.Relative")
	@DefaultMessage("Resource \"{0}\" not found in \"{1}\".")
	String ResourceNotFound_Relative(String path, String basePath);
}
