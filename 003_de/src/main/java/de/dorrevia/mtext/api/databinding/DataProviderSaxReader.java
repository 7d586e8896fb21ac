/*
 * Turns a DataProvider tree into SAX events for whatever handler is installed. The public parse
 * accepts only a DataProviderInputSource, wraps the walk in startDocument and endDocument, and
 * hands the root to the private recursive parse. That method emits one element per node, named by
 * its node name, with its children first and its own value after them.
 */
package de.dorrevia.mtext.api.databinding;

import java.io.IOException;
import java.util.Iterator;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

class DataProviderSaxReader extends AbstractObjectReader {
	private static final AttributesImpl EMPTY_ATTS = new AttributesImpl();

	/**
	 * Creates a SAX reader for <b>DataProvider</b> instances.
	 */
	public DataProviderSaxReader() {
		// nothing to do
	}

	@Override
	public void parse(InputSource source) throws SAXException, IOException {
		if (source instanceof DataProviderInputSource) {
			DataProvider root = ((DataProviderInputSource) source).getDataProvider();
			mHandler.startDocument();
			parse(root);
			mHandler.endDocument();
		}
		else {
			throw new SAXException("Unsupported input source " + source + ". Only DataProviderInputSource is supported.");
		}
	}

	private void parse(DataProvider root) throws SAXException {
		String name = root.getNodeName();
		// Elements carry no namespace and no attributes; the same empty attribute set is reused
		// for every node.
		mHandler.startElement("", name, name, EMPTY_ATTS);
		try {
			for (Iterator<DataProvider> children = root.iterator(); children.hasNext();) {
				this.parse(children.next());
			}

			// The node's text is written after all child elements, so a node with both children
			// and a value yields its text last. A null or empty value produces no characters call.
			String value = root.getValue();
			if (value != null) {
				char[] chars = value.toCharArray();
				int length = chars.length;
				if (length > 0) {
					mHandler.characters(chars, 0, length);
				}
			}
		}
		finally {
			// Runs in finally, so the end tag is emitted even when a child or the handler throws.
			mHandler.endElement("", name, name);
		}
	}
}
