package de.dorrevia.mtext.util.dom;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Content handler decorator that passes every event unchanged to its content handler. Subclasses
 * override the events they filter.
 */
public class DefaultContentHandlerDecorator implements ContentHandlerDecorator {

	/** The content handler the events are passed to. */
	private ContentHandler mContentHandler;

	/**
	 * Default constructor; the content handler is set later with setContentHandler.
	 */
	public DefaultContentHandlerDecorator() {
		this(null);
	}

	/**
	 * Constructor.
	 *
	 * @param contentHandler The content handler the events are passed to.
	 */
	public DefaultContentHandlerDecorator(ContentHandler contentHandler) {
		mContentHandler = contentHandler;
	}

	/** {@inheritDoc} */
	public ContentHandler getContentHandler() {
		return mContentHandler;
	}

	/** {@inheritDoc} */
	public void setContentHandler(ContentHandler delegate) {
		mContentHandler = delegate;
	}

	public void setDocumentLocator(Locator locator) {
		mContentHandler.setDocumentLocator(locator);
	}

	public void startDocument() throws SAXException {
		mContentHandler.startDocument();
	}

	public void endDocument() throws SAXException {
		mContentHandler.endDocument();
	}

	public void startPrefixMapping(String prefix, String uri) throws SAXException {
		mContentHandler.startPrefixMapping(prefix, uri);
	}

	public void endPrefixMapping(String prefix) throws SAXException {
		mContentHandler.endPrefixMapping(prefix);
	}

	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		mContentHandler.startElement(uri, localName, qName, atts);
	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
		mContentHandler.endElement(uri, localName, qName);
	}

	public void characters(char[] ch, int start, int length) throws SAXException {
		mContentHandler.characters(ch, start, length);
	}

	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
		mContentHandler.ignorableWhitespace(ch, start, length);
	}

	public void processingInstruction(String target, String data) throws SAXException {
		mContentHandler.processingInstruction(target, data);
	}

	public void skippedEntity(String name) throws SAXException {
		mContentHandler.skippedEntity(name);
	}
}
