package de.dorrevia.mtext.tonic.format.intermediate;

import org.apache.xmlgraphics.util.XMLizable;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * An extension for the ADS that adds a section index.
 */
public class SectionIndexExtension implements XMLizable
{
    /**
     * Element name and namespace must match what SectionIndexContentHandler looks for.
     */
    static final String SECTION_INDEX = "section-index"; 
    
    static final String NS = "urn:dorrevia:mtext:tonic:dom:section-index";
    
    /**
     * The wrapped section index
     */
    private final int mSectionIndex;

    public SectionIndexExtension(int sectionIndex)
    {
        mSectionIndex = sectionIndex;
    }
    
    /**
     * Inverse of toSAX. For example, "-3" parses back to -3.
     */
    public SectionIndexExtension(String parsedSectionIndex)
    {
        mSectionIndex = Integer.parseInt(parsedSectionIndex);
    }
    
    /**
     * Returns the section index stored in this element
     * @return the number
     */
    public int getSectionIndex()
    {
        return mSectionIndex;
    }
    
    public void toSAX(ContentHandler handler) throws SAXException
    {
        // Binds the default namespace so the element is written without a prefix.
        handler.startPrefixMapping("", NS);
        
        // Element
        handler.startElement(NS, SECTION_INDEX, SECTION_INDEX, new AttributesImpl());
        // Value
        char[] chars = Integer.toString(mSectionIndex).toCharArray();
        handler.characters(chars, 0, chars.length);
        handler.endElement(NS, SECTION_INDEX, SECTION_INDEX);
        handler.endPrefixMapping("");
    }
}
