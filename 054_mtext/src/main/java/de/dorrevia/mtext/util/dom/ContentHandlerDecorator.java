package de.dorrevia.mtext.util.dom;

import org.xml.sax.ContentHandler;

/**
 * Decorator for a content handler. Can be used to filter
 * content streams.
 *
 *
 */
public interface ContentHandlerDecorator extends ContentHandler {

	/**
	 * Return content handler associated with this decorator.
	 *
	 * @return Content handler.
	 */
	public ContentHandler getContentHandler();

	/**
	 * Set a new content handler associated with this decorator.
	 *
	 * @param delegate The new content handler.
	 */
	public void setContentHandler(ContentHandler delegate);
}
