/*
 * A named group of radio buttons with an alternate name and representation settings for print and
 * interactive output, written as an empty iform:radiogroup element. Identity rests on the name
 * alone. equals and hashCode ignore the alternate name and both representations, so two groups
 * with the same name count as one in hash-based collections.
 */
package de.dorrevia.mtext.format.extensions.iforms.components;

import de.dorrevia.mtext.format.FormFieldProperty.PrintRepresentation;

import org.apache.xmlgraphics.util.QName;
import org.apache.xmlgraphics.util.XMLizable;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class RadioGroup implements XMLizable {
    /**
     * Fixed at construction and taken from the id argument without any check, so it may be null.
     */
    private final String mName;

    private String mAlternateName;

    private PrintRepresentation mPrintRepresentation;

    private PrintRepresentation mInteractiveRepresentation;

    public RadioGroup(String id, String alternateName, PrintRepresentation printRepresentation,
            PrintRepresentation interactiveRepresentation) {
        this.mName = id;
        this.mAlternateName = alternateName;
        this.mPrintRepresentation = printRepresentation;
        this.mInteractiveRepresentation = interactiveRepresentation;
    }

    public String getName() {
        return mName;
    }

    public String getAlternateName() {
        return mAlternateName;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // With prime 31 and seed 1, a null name hashes to 31 and any other name to 31 plus the
        // name's hash.
        result = prime * result + ((mName == null) ? 0 : mName.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        RadioGroup other = (RadioGroup) obj;
        // Two null names compare equal.
        if (mName == null) {
            if (other.mName != null) {
                return false;
            }
        } else if (!mName.equals(other.mName)) {
            return false;
        }
        return true;
    }

    @Override
    public void toSAX(ContentHandler handler) throws SAXException {
        QName q = new QName("urn:de:dorrevia:iforms", "iform", "radiogroup");

        AttributesImpl attributes = new AttributesImpl();
        FormComponent.addAttribute(attributes, "name", getName());
        FormComponent.addAttribute(attributes, "alternateName", getAlternateName());
        // The representations are written in their string form; null ones are omitted, like a null
        // alternate name.
        FormComponent.addAttribute(attributes, "printRepresentation", getPrintRepresentation());
        FormComponent.addAttribute(attributes, "interactiveRepresentation", getInteractiveRepresentation());

        handler.startElement(q.getNamespaceURI(), q.getLocalName(), q.getQName(), attributes);
        // The element has no children; a RadioButton links to a group only through its own group
        // attribute.
        handler.endElement(q.getNamespaceURI(), q.getLocalName(), q.getQName());
    }

    public void setAlternateName(String alternateName) {
        this.mAlternateName = alternateName;
    }

    public void setPrintRepresentation(PrintRepresentation printRepresentation) {
        this.mPrintRepresentation = printRepresentation;
    }

    public PrintRepresentation getPrintRepresentation() {
        return mPrintRepresentation;
    }

    public PrintRepresentation getInteractiveRepresentation() {
        return mInteractiveRepresentation;
    }

    public void setInteractiveRepresentation(PrintRepresentation interactiveRepresentation) {
        this.mInteractiveRepresentation = interactiveRepresentation;
    }
}
