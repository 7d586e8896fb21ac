/*
 * Carries a font configuration tree together with a mime type, and writes the tree back as SAX
 * events through an Avalon configuration serializer. FontConfigContentHandler builds the tree from
 * XML. The mime type is not written by toSAX; only the configuration tree is.
 */
package de.dorrevia.mtext.format.extensions.fontconfig;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.configuration.DefaultConfiguration;
import org.apache.avalon.framework.configuration.DefaultConfigurationSerializer;

import org.apache.fop.render.intermediate.DelegatingFragmentContentHandler;
import org.apache.xmlgraphics.util.XMLizable;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class FontConfigExtension implements XMLizable {

	public static final String NS = "urn:de:dorrevia:mtext:fontconfig";

	public static final String FONT_CONFIGURATION = "font-configuration";

	public static final String MIME_TYPE = "mime-type";

	private String mMimeType;

	private Configuration mConfiguration = new DefaultConfiguration("fonts");

	public FontConfigExtension(String mimeType, Configuration configuration) {
		super();
		mMimeType = mimeType;
		mConfiguration = configuration;
	}

	@Override
	public void toSAX(ContentHandler handler) throws SAXException {
		try {
			// The delegating wrapper lets the serializer's output go into an ongoing SAX stream as
			// a fragment rather than as a separate document.
			new DefaultConfigurationSerializer().serialize(
					new DelegatingFragmentContentHandler(handler),
					mConfiguration);
		} catch (ConfigurationException e) {
			// Serializer failures are wrapped so callers only need to handle SAXException.
			throw new SAXException(e);
		}
	}

	/**
	 * @return the mimeType
	 */
	public String getMimeType() {
		return mMimeType;
	}

	/**
	 * @param mimeType
	 *            the mimeType to set
	 */
	public void setMimeType(String mimeType) {
		mMimeType = mimeType;
	}

	/**
	 * @return the configuration
	 */
	public Configuration getConfiguration() {
		return mConfiguration;
	}
}
