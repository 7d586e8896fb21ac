package de.dorrevia.mtext.api.databinding;

import de.dorrevia.mtext.util.dom.DataModelNodeNameMatcher;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 *
 * Handler for converting an XML document to the internal (generic) data provider model.
 * Attributes are converted to child data providers.
 *
 */
class XMLDataProviderHandler extends DefaultHandler
{
    /**
     * xml:space values map to these constants case-insensitively.
     */
    private enum SpaceHandling
    {
        DEFAULT, PRESERVE
    };

    /**
     * Stack of the current elements.
     */
    private final Stack<WritableDataProvider> mCurrent = new Stack<WritableDataProvider>();

    /**
     * Stack of the current element values.
     */
    private final Stack<StringBuilder> mCurrentValues = new Stack<StringBuilder>();

    /**
     * The root data provider.
     */
    private WritableDataProvider mRoot;

    /**
     * Flag,if the root data provider has already been loaded.
     */
    private boolean mRootLoaded;

    /**
     * The resulting data provider.
     */
    private WritableDataProvider mResult;

    /**
     * Factory that creates correct provider type
     */
    private final WritableDataProviderFactory mProviderFactory;

    /**
     * This runs parallel to mCurrent, on top of a base DEFAULT entry. Every startElement pushes
     * exactly one entry and every endElement pops one, so an xml:space setting applies to all
     * descendants until its element closes.
     */
    private final Stack<SpaceHandling> mCurrentSpaceHandlings = new Stack<>();

    /**
     * Create a new DOM handler for an empty document.
     */
    public XMLDataProviderHandler(final WritableDataProvider root)
    {
        this(root, null);
    }

    /**
     * Create a new DOM handler for an empty document with an injected provider factory
     *
     * @param root            The root item
     * @param providerFactory the provider factory to be used for new providers
     */
    public XMLDataProviderHandler(final WritableDataProvider root, final WritableDataProviderFactory providerFactory)
    {
        mRoot = root;
        mProviderFactory = providerFactory != null ? providerFactory : new GenericDataProvider.Factory();
        mCurrentSpaceHandlings.add(SpaceHandling.DEFAULT);
    }

    /**
     * Returns the current space handling
     */
    private SpaceHandling getCurrentSpaceHandling()
    {
        return mCurrentSpaceHandlings.peek();
    }

    @Override
    public void startElement(final String uri, final String localName, final String name, final Attributes attributes)
            throws SAXException
    {
        WritableDataProvider node;
        // The first element reuses the supplied root instead of creating a provider, so the
        // element's own name is not applied to it. Without a supplied root, the first parentless
        // node becomes the root.
        if(mRoot != null && !mRootLoaded)
        {
            node = mRoot;
        }
        else
        {
            WritableDataProvider parent = mCurrent.isEmpty() ? null : mCurrent.peek();

            String nodeName = getProviderNodeName(localName, name);

            node = mProviderFactory.createDataProvider(nodeName, parent);

            if(parent == null)
            {
                mRoot = node;
            }
        }
        mRootLoaded = true;
        boolean spaceHandlingAttributeProcessed = false;
        if(attributes != null)
        {
            for(int i = 0; i < attributes.getLength(); i++)
            {
                String qName = attributes.getQName(i);
                String value = attributes.getValue(i);
                // Only the first valid xml:space is consumed. An invalid value creates neither a
                // child provider nor a stack entry, and the inherited handling is pushed below
                // instead.
                if(qName.equals("xml:space") && !spaceHandlingAttributeProcessed)
                {
                    try
                    {
                        mCurrentSpaceHandlings.push(SpaceHandling.valueOf(value.toUpperCase()));
                        // do not create a data provider for xml:space attribute
                        spaceHandlingAttributeProcessed = true;
                    }
                    catch(IllegalArgumentException e)
                    {
                        // no valid value has been found so this is the same as default handling
                    }
                }
                else
                {
                    // Every other attribute becomes a child provider named by its local name,
                    // created before any element children.
                    WritableDataProvider child = mProviderFactory
                            .createDataProvider(getProviderNodeName(attributes.getLocalName(i), qName), node);
                    child.setValue(value);
                    child.normalizeValue();
                }
            }
        }

        if(!spaceHandlingAttributeProcessed)
        {
            mCurrentSpaceHandlings.push(getCurrentSpaceHandling());
        }
        // The result is the first element's node, which is the supplied root when one was given.
        if(mResult == null)
        {
            // the first node becomes the result node
            mResult = node;
        }
        mCurrent.push(node);
        mCurrentValues.push(new StringBuilder());
    }

    /**
     * Get the node name to be used for a data provider.
     *
     * @param localName the local name
     * @param name      the fully-qualified name
     *
     * @return the local name, converted to a data model node name
     */
    private String getProviderNodeName(final String localName, final String name)
    {
        String result = (localName == null || localName.length() == 0 ? name : localName);
        return DataModelNodeNameMatcher.toDataModelNodeName(result);
    }

    @Override
    public void endElement(final String uri, final String localName, final String name) throws SAXException
    {
        WritableDataProvider current = mCurrent.peek();

        // The pops mirror the pushes made in startElement.
        SpaceHandling spaceHandling = mCurrentSpaceHandlings.pop();
        String currentValue = normalizeWhitespace(spaceHandling, mCurrentValues.pop());
        // Text from several characters() calls is accumulated, including text that surrounds child
        // elements.
        current.setValue(currentValue);
        current.normalizeValue(spaceHandling == SpaceHandling.PRESERVE);
        mCurrent.pop();
    }

    private static String normalizeWhitespace(final SpaceHandling spaceHandling, StringBuilder value)
    {
        // For example, "a\nb" becomes "a\rb".
        if(spaceHandling == SpaceHandling.PRESERVE)
        {
            // just replace new lines with common line separator (could even be removed)
            return value.toString().replace('\n', '\r');
        }
        // Runs of whitespace collapse to one space and leading whitespace is dropped. For example,
        // "  a \n b  " becomes "a b".
        StringBuilder result = new StringBuilder(value.capacity());
        boolean isInWhitspace = true; // no start spaces
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            boolean charIsWhitespace = Character.isWhitespace(c);
            if (!charIsWhitespace || ! isInWhitspace)
            {
                result.append(charIsWhitespace ? ' ' : c);
            }
            isInWhitspace = charIsWhitespace;
        }
        // Do not rtrim all, this will also drop white space which has been preseved (xml-space=preseve).
        // Not a performant solution but will work
        int resultLength = result.length();
        // Runs are already collapsed, so at most one trailing space remains, and removing a single
        // character is enough.
        if (resultLength > 0 && isInWhitspace)
        {
            // There are only space chars, so it just only a length check
            result.setLength(resultLength - 1);
        }
        return result.toString();
    }

    @Override
    public void characters(final char[] ch, final int start, final int length) throws SAXException
    {
        mCurrentValues.peek().append(ch, start, length);
    }

    @Override
    public void warning(final SAXParseException exception) throws SAXException
    {
        // Warnings and errors abort the parse instead of being ignored.
        throw exception;
    }

    @Override
    public void error(final SAXParseException exception) throws SAXException
    {
        throw exception;
    }

    /**
     * Get the result of the data provider.
     *
     * @return the result of the data provider.
     */
    public WritableDataProvider getResult()
    {
        return mResult;
    }
}
