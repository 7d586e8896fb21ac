package de.dorrevia.mtext.util.dom;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * SAX decorator that forwards events without namespaces: element URIs are emptied, qName prefixes
 * stripped, xmlns attributes removed and prefix mappings swallowed.
 */
public class NamespaceEliminatorContentHandler extends DefaultContentHandlerDecorator {

	/**
	 * Constructor
	 * @param contentHandler sax content handler that is wrapped by this handler
	 */
	public NamespaceEliminatorContentHandler(ContentHandler contentHandler) {
		super(contentHandler);
	}

	/** {@inheritDoc} */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts)
			throws SAXException {
		
		final int length = atts.getLength();
		if (length > 0) {
			boolean change = false;
			final int attributeCount = atts.getLength();
			// The first pass only looks for an xmlns attribute, so attribute lists without one are
			// forwarded unchanged and not copied.
			for (int i = 0; i < attributeCount; i++) {
				final String attrQName = atts.getQName(i);
				if (isAttrNamespace(attrQName)) {
					change = true;
					break;
				}
			}
			
			if (change) {
				AttributesImpl newAttrs = new AttributesImpl();
				// copy all attributes, but namespaces
				final int attributeCountNew = atts.getLength();
				for (int i = 0; i < attributeCountNew; i++) {
				    String attrQName = atts.getQName(i);
				    if (!isAttrNamespace(attrQName)) {
				    	final String attrLocalName = atts.getLocalName(i);
				    	final String attrType = atts.getType(i);
				    	final String attrValue = atts.getValue(i);
				    	// Kept attributes lose their namespace URI but keep their qName, prefix
				    	// included.
				    	newAttrs.addAttribute("", attrLocalName, attrQName, attrType, attrValue);
				    }
				}
				atts = newAttrs;
			}
		}
		
		final String nameWithoutNamespace = getNameWithoutNamespace(qName);

		// Only the qName loses its prefix; localName is passed on as given.
		super.startElement("", localName, nameWithoutNamespace, atts);
	}

	/** {@inheritDoc} */
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement("", localName, getNameWithoutNamespace(qName));
	}

	/**
	 * Return true, if qName is a namespace attribute (e.g. xmlns="http://config.example/namespace")
	 * @return true, if qName is a namespace attribute
	 * @param qName attribute name to be checked
	 */
	private boolean isAttrNamespace(String qName) {
		if (qName != null && 
				(qName.equals("xmlns") ||
						qName.startsWith("xmlns:"))) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Return name without namespace prefix (e.g. 'some:config' => 'config')
	 * @param qName name to be parsed
	 * @return name without namespace prefix
	 */
	private String getNameWithoutNamespace(String qName) {
		final int indexOf = qName.indexOf(":");
		if (indexOf < 0) {
			// no namespace
			return qName;
		}
		else {
			// Takes the text after the first colon: 'some:config' => 'config'.
			return qName.substring(indexOf + 1);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void endPrefixMapping(String prefix) throws SAXException {
		// not forwarded
	}

	/** {@inheritDoc} */
	@Override
	public void startPrefixMapping(String prefix, String uri) throws SAXException {
		// not forwarded
	}
}
