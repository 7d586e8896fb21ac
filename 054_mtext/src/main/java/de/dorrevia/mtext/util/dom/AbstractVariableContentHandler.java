package de.dorrevia.mtext.util.dom;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Checks whether an element or attribute value is considered to be a variable.
 * If it is considered to be a variable, the method getVariableValue is called
 * to get the value.
 *
 *
 */
public abstract class AbstractVariableContentHandler extends AbstractAttributeVariableContentHandler {
	/** The current element value. */
	private StringBuffer mElementValueBuffer = new StringBuffer();

	/** Indicates that the last element has been a start element. */
	private boolean mLastStartElement;

	/**
	 * Default constructor.
	 */
	public AbstractVariableContentHandler() {
		this(null);
	}

	/**
	 * Constructor.
	 *
	 * @param contentHandler The content handler to check.
	 */
	public AbstractVariableContentHandler(ContentHandler contentHandler) {
		super(contentHandler);
	}

	/** {@inheritDoc} */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		// Text buffered before a nested start tag is passed on unchanged. Only text closed by its
		// own end tag is tested for a variable.
		processBuffer(false);
		mLastStartElement = true;
		super.startElement(uri, localName, qName, atts);
	}

	/** {@inheritDoc} */
	@Override
	public void endDocument() throws SAXException {
		// Trailing buffered text is flushed before the document ends.
		processBuffer(false);
		super.endDocument();
	}

	/** {@inheritDoc} */
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// The flag is true only if the last event was a start tag, that is, the element has no
		// child elements. In <a>x<b/>y</a>, neither "x" nor "y" is resolved.
		processBuffer(mLastStartElement);
		mLastStartElement = false;
		super.endElement(uri, localName, qName);
	}

	/** {@inheritDoc} */
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// The parser may deliver text in several chunks. Buffering lets the variable check see the
		// whole value.
		mElementValueBuffer.append(ch, start, length);
	}

	/**
	 * Process the buffer mElementValueBuffer.
	 *
	 * @param testVariableValue If there is a variable in the buffer, return
	 *                          its value instead of processing the variable itself.
	 * @throws SAXException Called in an error situation.
	 */
	private void processBuffer(boolean testVariableValue) throws SAXException {
		if (mElementValueBuffer.length() > 0) {
			String value = mElementValueBuffer.toString();

			if (testVariableValue) {
				String variableValue = checkAndResultVariableValue(value);
				if (variableValue != null) {
					value = variableValue;
				}
			}

			char[] charArray = value.toCharArray();
			super.characters(charArray, 0, charArray.length);
			// The buffer is cleared after forwarding, so text is sent once.
			mElementValueBuffer.setLength(0);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void startDocument() throws SAXException {
		mLastStartElement = false;
		// A fresh buffer per document keeps text from a previous parse out.
		mElementValueBuffer = new StringBuffer();
		super.startDocument();
	}
}
