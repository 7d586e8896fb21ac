/*
 * Exposes a resource's text as a Reader, together with its title, description and encoding.
 */
package de.dorrevia.mtext.resource;

import java.io.Reader;

public interface IDocumentResource extends IResource {
	Reader getTextContent();

	String getTitle();

	String getDescription();

	String getEncoding();
}
