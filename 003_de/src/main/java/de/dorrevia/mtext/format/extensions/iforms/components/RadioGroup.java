/*
 * Holds one radio group's name, alternate name and its print and interactive representations, and
 * writes them as a single empty radiogroup element in the iforms namespace through SAX. Equality
 * and hashing depend on the name alone.
 */
package de.dorrevia.mtext.format.extensions.iforms.components;

import de.dorrevia.mtext.format.FormFieldProperty;

import org.apache.xmlgraphics.util.QName;
import org.apache.xmlgraphics.util.XMLizable;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * object containig the RadioGroup informations, name, alternateName, print- and interactiveRepresentation
 */
public class RadioGroup implements XMLizable
{
    /**
     * Final and set once from the constructor's id. It is the only field used by equals and
     * hashCode, so it is the group's identity in hash-based collections.
     */
    private final String mName;
    
    private String mAlternateName;
    
    private FormFieldProperty.PrintRepresentation mPrintRepresentation;
    
    private FormFieldProperty.PrintRepresentation mInteractiveRepresentation;

    /**
     * No check is made on id here, so the name may be null or empty, unlike FormComponent.setId.
     */
    public RadioGroup( String id, String alternateName, FormFieldProperty.PrintRepresentation printRepresentation, FormFieldProperty.PrintRepresentation interactiveRepresentation )
    {
        mName = id;
        mAlternateName = alternateName;
        mPrintRepresentation = printRepresentation;
        mInteractiveRepresentation = interactiveRepresentation;
    }

    public String getName()
    {
        return mName;
    }

    public String getAlternateName()
    {
        return mAlternateName;
    }

    /**
     * Hashes only the name, which keeps it consistent with equals; a null name gives 31 * 1 + 0 =
     * 31.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ( ( mName == null ) ? 0 : mName.hashCode() );
        return result;
    }

    /**
     * Two groups are equal when they are of the same concrete class and their names are both null
     * or equal strings. The alternate name and representations are ignored, so groups that differ
     * only in those fields compare equal.
     */
    @Override
    public boolean equals( Object obj )
    {
        if ( this == obj ) { return true; }
        if ( obj == null ) { return false; }
        if ( getClass() != obj.getClass() ) { return false; }
        RadioGroup other = (RadioGroup) obj;
        if ( mName == null )
        {
            if ( other.mName != null ) { return false; }
        }
        else if( !mName.equals( other.mName ) ) { return false; }
        return true;
    }

    @Override
    public void toSAX( ContentHandler handler ) throws SAXException
    {
        final QName q = new QName( "urn:de:dorrevia:iforms", "iform", "radiogroup" );
        final AttributesImpl attributes = new AttributesImpl();
        
        // addAttribute leaves out null values. A group without an alternate name or a
        // representation therefore has no such attribute, and non-null values are written as their
        // string form.
        FormComponent.addAttribute( attributes, "name", getName() );
        FormComponent.addAttribute( attributes, "alternateName", getAlternateName() );
        FormComponent.addAttribute( attributes, "printRepresentation", getPrintRepresentation() );
        FormComponent.addAttribute( attributes, "interactiveRepresentation", getInteractiveRepresentation() );
        
        // The end follows the start directly, so the element has no children or text and all its
        // data is in the attributes.
        handler.startElement( q.getNamespaceURI(), q.getLocalName(), q.getQName(), attributes );
        handler.endElement( q.getNamespaceURI(), q.getLocalName(), q.getQName() );
    }

    public void setAlternateName( String alternateName )
    {
        mAlternateName = alternateName;
    }

    public void setPrintRepresentation( FormFieldProperty.PrintRepresentation printRepresentation )
    {
        mPrintRepresentation = printRepresentation;
    }

    public FormFieldProperty.PrintRepresentation getPrintRepresentation()
    {
        return mPrintRepresentation;
    }

    public FormFieldProperty.PrintRepresentation getInteractiveRepresentation()
    {
        return mInteractiveRepresentation;
    }

    public void setInteractiveRepresentation( FormFieldProperty.PrintRepresentation interactiveRepresentation )
    {
        mInteractiveRepresentation = interactiveRepresentation;
    }
}
