package de.dorrevia.mtext.resource;

import org.w3c.dom.Document;

/**
 * A resource whose content is available as a DOM Document.
 */
public interface IDOMResource extends IResource {
	Document getDocument();
	/**
	 * Makes this resource thread safe (read only).
	 */
	void makeThreadSafe();
}
