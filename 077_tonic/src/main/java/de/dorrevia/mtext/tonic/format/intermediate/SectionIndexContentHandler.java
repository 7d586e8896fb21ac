package de.dorrevia.mtext.tonic.format.intermediate;

import org.apache.fop.util.ContentHandlerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Handles the {@link SectionIndexExtension} as a custom extension for the ADS
 *
 */
public class SectionIndexContentHandler extends DefaultHandler
        implements ContentHandlerFactory.ObjectSource
{
    /**
     * The section index created as a result
     */
    private SectionIndexExtension mSectionIndex;

    /**
     * The listener to be informed when the section index is built
     */
    private ContentHandlerFactory.ObjectBuiltListener mListener;

    /**
     * The section index builder used to read the string representation of the number
     */
    private StringBuilder mSectionIndexStringBuilder;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts)
            throws SAXException
    {
        if (SectionIndexExtension.NS.equals(uri))
        {
            if (localName.equals(SectionIndexExtension.SECTION_INDEX))
            {
                // Reset section index builder
                mSectionIndexStringBuilder = new StringBuilder();
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException
    {
        // SAX may deliver the text in several chunks, so the chunks are appended.
        if (mSectionIndexStringBuilder != null)
        {
            mSectionIndexStringBuilder.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException
    {
        if (SectionIndexExtension.NS.equals(uri))
        {
            if (localName.equals(SectionIndexExtension.SECTION_INDEX))
            {
                // Integer.parseInt does not trim. Surrounding whitespace or non-numeric text
                // throws NumberFormatException rather than SAXException.
                mSectionIndex = new SectionIndexExtension(mSectionIndexStringBuilder.toString());
                // Is there a listener registered?
                if (mListener != null)
                {
                    // Inform: Object is built
                    mListener.notifyObjectBuilt(mSectionIndex);
                }
                // Resetting the buffer makes later characters outside the element be ignored
                // again.
                mSectionIndexStringBuilder = null;
            }
        }
    }

    /**
     * Null until an element has ended. If there are several, the last one wins.
     */
    @Override
    public Object getObject()
    {
        return mSectionIndex;
    }

    @Override
    public void setObjectBuiltListener(ContentHandlerFactory.ObjectBuiltListener listener)
    {
        this.mListener = listener;
    }
}
