package de.dorrevia.mtext.api.databinding;

import de.dorrevia.mtext.util.dom.DataModelNodeNameMatcher;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAX XML handler able to build a XML data model based on events 
 * coming from a Transformation.
 */
class XMLDataProviderHandler extends DefaultHandler
{
	/**
	 * One entry per open element plus a DEFAULT entry at the bottom. The bottom entry lets the
	 * first element inherit a value, and peek never runs on an empty stack.
	 */
	private enum SpaceHandling { DEFAULT, PRESERVE }; 
	
	private WritableDataProvider mRoot;
	private boolean mRootLoaded;
	private WritableDataProvider mResult;
	private final Stack<WritableDataProvider> mCurrent = new Stack<WritableDataProvider>();
	private final Stack<StringBuilder> mCurrentValues = new Stack<StringBuilder>();
	private final Stack<SpaceHandling> mCurrentSpaceHandlings = new Stack<SpaceHandling>();
	private final WritableDataProviderFactory mProviderFactory;
	
	/**
	 * Creates a new instance using the given provider as the node for the 
	 * first start element event received
	 * and the generic factory {@link GenericDataProvider.Factory} creating new 
	 * WritableDataProvider instances.
	 *  
	 * @param root The root provider.
	 */
	public XMLDataProviderHandler(WritableDataProvider root) {
		this(root, null);
	}
	
	/**
	 * Creates a new instance using the given provider as the node for the 
	 * first start element event received
     * and the given factory for creating new data provider instances.
     *  
	 * @param root The root provider.
	 * @param providerFactory The factory creating new data provider instances, if <code>null</code>, 
	 * 		a generic factory {@link GenericDataProvider.Factory} is used.
	 */
	public XMLDataProviderHandler(WritableDataProvider root, WritableDataProviderFactory providerFactory) {
		mRoot = root;
		mProviderFactory = providerFactory != null ? providerFactory : 
												new GenericDataProvider.Factory();
		mCurrentSpaceHandlings.add(SpaceHandling.DEFAULT); 
	}
	
	private SpaceHandling getCurrentSpaceHandling() {
		return mCurrentSpaceHandlings.peek();
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		WritableDataProvider node;
		// The first element reuses the given root and its element name is ignored. Every later
		// element gets a new provider whose parent is the innermost open element.
		if (mRoot != null && !mRootLoaded) {
			node = mRoot;
		}
		else {
			WritableDataProvider parent = mCurrent.isEmpty() ? null : mCurrent.peek();
			String nodeName = getProviderNodeName(localName, name);
			node = mProviderFactory.createDataProvider(nodeName, parent);
			if (parent == null) {
				mRoot = node;
			}
		}
		mRootLoaded = true;
		boolean spaceHandlingAttributeProcessed = false;
		if (attributes != null) {
			for (int i=0; i < attributes.getLength(); i++) {
				String qName = attributes.getQName(i);
				String value = attributes.getValue(i);
				// Only the first xml:space is honored, case-insensitively. An unknown value
				// neither changes the handling nor becomes a child; a second xml:space becomes a
				// child like any other attribute.
				if (qName.equals("xml:space") && !spaceHandlingAttributeProcessed) {
					// The xml:space attribute is not added as a child. 
					// Instead, space handling for the current element is changed.
					try {
						mCurrentSpaceHandlings.push(SpaceHandling.valueOf(value.toUpperCase()));
						spaceHandlingAttributeProcessed = true;
					}
					catch (IllegalArgumentException e) {
						// ignore illegal or unsupported space handling attribute value.
					}
				}
				else {
					// Attributes become child providers, normalized with default handling whatever
					// the element's xml:space is.
					WritableDataProvider child =
						mProviderFactory.createDataProvider(getProviderNodeName(
													      		attributes.getLocalName(i),
													      		qName),
														node);
					child.setValue(value);
					child.normalizeValue();
				}
			}
		}
		// Without a valid xml:space the element inherits its parent's handling, keeping this stack
		// the same depth as mCurrent.
		if (!spaceHandlingAttributeProcessed) {
			mCurrentSpaceHandlings.push(getCurrentSpaceHandling());
		}
		// The first node seen, i.e. the root, is the result.
		if (mResult == null) {
			mResult = node;
		}
		mCurrent.push(node);
		mCurrentValues.push(new StringBuilder());
	}

	private String getProviderNodeName(String localName, String name) {
		String result = localName != null && localName.length() != 0 ? 
							localName : name;
		return DataModelNodeNameMatcher.toDataModelNodeName(result);
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		WritableDataProvider current = mCurrent.peek();
		// The value is set only at the end because characters() may deliver text in several chunks
		// and interleaved with child elements.
		SpaceHandling spaceHandling = mCurrentSpaceHandlings.pop();
		String currentValue = normalizeWhitespace(spaceHandling, mCurrentValues.pop());
		current.setValue(currentValue);
		current.normalizeValue(spaceHandling == SpaceHandling.PRESERVE);
		 mCurrent.pop();
	}

	/**
	 * Default mode drops leading and trailing whitespace and turns each whitespace run into one
	 * blank, e.g. "  a \n b  " gives "a b". Preserve mode only maps "\n" to "\r", e.g. "x\ny"
	 * gives "x\ry".
	 */
	private static String normalizeWhitespace(SpaceHandling spaceHandling, StringBuilder value) {
		if (spaceHandling == SpaceHandling.PRESERVE) {
			// In preserve mode, newline characters are converted to carriage 
			// return characters so that line ends are represented uniformly.
			return value.toString().replace('\n', '\r');
		}
		
		StringBuilder result = new StringBuilder(value.capacity());
		// Starting as true drops leading whitespace.
		boolean isInWhitspace = true;
		for (int i=0; i < value.length(); i++) {
			char c = value.charAt(i);
			boolean charIsWhitespace = Character.isWhitespace(c);
			if (!charIsWhitespace || !isInWhitspace) {
  			    result.append(charIsWhitespace ? ' ' : c);
			}
			isInWhitspace = charIsWhitespace;
		}
		int resultLength = result.length();
		if (resultLength > 0 && isInWhitspace) {
			// Remove trailing blank (always exactly one)
			result.setLength(resultLength - 1);
		}
		
		return result.toString();		
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// Text of mixed content is joined into the innermost open element's value.
		mCurrentValues.peek().append(ch, start, length);
	}

	/** Implements the behaviour to report all warnings as errors.
	 * 
	 * @param e The warning info received from the XML reader.
	 * 
	 * @throws SAXException Always thrown to report the warning e
	 * 			as an error.
	 */
	@Override
    public void warning(SAXParseException e) throws SAXException 
    {
    	// Warnings are rethrown so they stop processing just like errors.
    	throw e;
    }
	
	/** Implements the behaviour to report all errors as SAXExceptions.
	 * 
	 * @param e The error info received from the XML reader.
	 * 
	 * @throws SAXException Always thrown to report the error e.
	 */
    @Override
    public void error(SAXParseException e) throws SAXException
    {
        throw e;
    }
    
	public WritableDataProvider getResult() {
		return mResult;
	}
}
