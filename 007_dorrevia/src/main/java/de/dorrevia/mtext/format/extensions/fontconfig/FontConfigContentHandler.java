/*
 * Collects a font-configuration element and its whole subtree into an Avalon Configuration. It
 * does this by passing every SAX event to a NamespacedSAXConfigurationHandler that exists only
 * while that element is open. When the element closes, it wraps the tree and the element's mime
 * type in a FontConfigExtension, keeps that for getObject and passes it to the listener.
 */
package de.dorrevia.mtext.format.extensions.fontconfig;

import org.apache.avalon.framework.configuration.NamespacedSAXConfigurationHandler;

import org.apache.fop.util.ContentHandlerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class FontConfigContentHandler extends DefaultHandler implements
		ContentHandlerFactory.ObjectSource {
	private FontConfigExtension mFontConfigExtension;

	private ContentHandlerFactory.ObjectBuiltListener mListener;

	private String mMimeType;

	private NamespacedSAXConfigurationHandler mConfigHandler;

	@Override
	public Object getObject() {
		return mFontConfigExtension;
	}

	@Override
	public void setObjectBuiltListener(
			ContentHandlerFactory.ObjectBuiltListener listener) {
		mListener = listener;
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		if (mConfigHandler != null) {
			// Forwarded before the object is built, so the delegate also sees the closing tag of
			// the root element and finishes its configuration.
			mConfigHandler.endElement(uri, localName, name);
		}
		if (FontConfigExtension.NS.equals(uri)) {
			if (localName.equals(FontConfigExtension.FONT_CONFIGURATION)) {
				// The delegate created in startElement is still set here, provided the start tag
				// came first.
				mFontConfigExtension = new FontConfigExtension(mMimeType,
						mConfigHandler.getConfiguration());
				if (mListener != null) {
					mListener.notifyObjectBuilt(mFontConfigExtension);
				}
				// Clearing it stops forwarding, so events after this element do not reach a
				// finished configuration.
				mConfigHandler = null;
			}
		}
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		if (FontConfigExtension.NS.equals(uri)) {
			if (localName.equals(FontConfigExtension.FONT_CONFIGURATION)) {
				mMimeType = attributes.getValue(FontConfigExtension.MIME_TYPE);
				// Created before the forwarding below, so the font-configuration element itself
				// becomes the root of the collected configuration.
				mConfigHandler = new NamespacedSAXConfigurationHandler();
			}
		}
		if (mConfigHandler != null) {
			mConfigHandler.startElement(uri, localName, name, attributes);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if (mConfigHandler != null) {
			mConfigHandler.characters(ch, start, length);
		}
	}

	/**
	 * Prefix mappings are forwarded only while a configuration is being collected, so the delegate
	 * can resolve namespaced names inside it.
	 */
	@Override
	public void startPrefixMapping(String prefix, String uri)
			throws SAXException {
		if (mConfigHandler != null) {
			mConfigHandler.startPrefixMapping(prefix, uri);
		}
	}

	@Override
	public void endPrefixMapping(String prefix) throws SAXException {
		if (mConfigHandler != null) {
			mConfigHandler.endPrefixMapping(prefix);
		}
	}
}
