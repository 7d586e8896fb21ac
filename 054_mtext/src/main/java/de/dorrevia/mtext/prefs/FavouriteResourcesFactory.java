/*
 * Converts a FavouriteResources list to and from XML. read parses the stream with SAX, and a
 * private DefaultHandler appends one entry per FavouriteResource element, in document order, from
 * its type, folder and name attributes. write builds a DOM with a FavouriteResources root holding
 * one FavouriteResource element per entry and serializes it. Parser, SAX and transformer failures
 * are rethrown as IOException, so callers handle a single exception type.
 */
package de.dorrevia.mtext.prefs;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.dom.DOMUtils;
import de.dorrevia.mtext.util.xml.SourceConverter;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class FavouriteResourcesFactory {

	private FavouriteResourcesFactory() {
	}

	@SuppressFBWarnings("SECXXESAX")
	public static FavouriteResources read(final InputStream xml) throws IOException {
		FavouriteResourcesContentHandler contentHandler = new FavouriteResourcesContentHandler();
		SAXParserFactory factory = SourceConverter.getParserFactory();
		SAXParser parser;
		try {
			parser = factory.newSAXParser();
			// parse calls startElement for every element, so the handler's mResult is complete
			// once this returns.
			parser.parse(xml, contentHandler);
		} catch (ParserConfigurationException | SAXException e) {
			throw new IOException(e);
		}
		return contentHandler.mResult;
	}

	public static void write(final FavouriteResources resources, final OutputStream xml) throws IOException {
		Document dom = DOMUtils.createNewDocument();
		Element root = dom.createElement("FavouriteResources");
		dom.appendChild(root);
		for (FavouriteResource res : resources) {
			Element e = dom.createElement("FavouriteResource");
			// Writes the enum constant name because read restores it with ResourceType.valueOf,
			// which needs the exact name.
			e.setAttribute("type", res.getType().name());
			e.setAttribute("folder", res.getName().getFolder());
			e.setAttribute("name", res.getName().getName());
			root.appendChild(e);
		}

		try {
			DOMUtils.writeDOM(dom, xml, Boolean.TRUE);
		} catch (TransformerException e) {
			throw new IOException(e);
		}
	}

	private static class FavouriteResourcesContentHandler extends DefaultHandler {
		private final FavouriteResources mResult = new FavouriteResources();

		@Override
		public void startElement(final String uri, final String localName,
				final String qName, final Attributes attributes) throws SAXException {
			// Only elements with this local name add an entry; the root and any other elements are
			// passed over.
			if ("FavouriteResource".equals(localName)) {
				addFavouriteResource(attributes.getValue("type"),
					attributes.getValue("folder"), attributes.getValue("name"));
			}
		}

		private void assertNotEmpty(final String attrName, final String value) throws SAXException {
			if (value == null || value.isEmpty()) {
				throw new SAXException("Error loading favourite resource list. A mandatory attribute '"
						+ attrName + "' is missing.");
			}
		}

		/**
		 * Any missing or empty attribute aborts the whole parse, so a file with one bad entry
		 * yields no list at all. For example, type="FOO" makes valueOf throw
		 * IllegalArgumentException. The catch also encloses building the entry, so an
		 * IllegalArgumentException raised there produces the same message.
		 */
		private void addFavouriteResource(final String resourceType, final String folder, final String name)
				throws SAXException {
			assertNotEmpty("type", resourceType);
			assertNotEmpty("folder", folder);
			assertNotEmpty("name", name);

			ResourceType rt;
			try {
				rt = ResourceType.valueOf(resourceType);
				mResult.add(new FavouriteResource(new DocumentName(FolderName.fromPath(folder), name), rt));
			} catch (IllegalArgumentException e) {
				throw new SAXException("Error loading favourite resource list. "
						+ "Invalid value of a resourceType attribute: '" + resourceType + "'");
			}
		}
	}
}
