/*
 * Copies a SAX start-element event into plain fields: the namespace URI, the qualified name and a
 * list of attributes. Each attribute's qName, local name, URI, type and value is copied, because a
 * SAX Attributes object is only valid during the callback. The element's local name is passed in
 * but not stored.
 */
package de.dorrevia.mtext.datasplitting;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

class ElementInfo {
    final String mUri;
    final String mQName;
    final List<Attribute> mAttributes;

    public ElementInfo(String uri, String localName, String qName, Attributes attributes) {
        mUri = uri;
        mQName = qName;
        // The list is sized to the attribute count, since exactly one entry is added per
        // attribute, in the parser's order.
        mAttributes = new ArrayList<>(attributes.getLength());
        int attributeCount = attributes.getLength();
        for (int i = 0; i < attributeCount; i++) {
            String attrQName = attributes.getQName(i);
            String attrLocalName = attributes.getLocalName(i);
            String attrURI = attributes.getURI(i);
            String attrType = attributes.getType(i);
            String attrValue = attributes.getValue(i);
            Attribute attribute = new Attribute(attrQName, attrLocalName, attrURI, attrType, attrValue);
            mAttributes.add(attribute);
        }
    }

    static class Attribute {
        final String qName;
        final String localName;
        final String uri;
        final String type;
        final String value;

        public Attribute(String qName, String localName, String uri, String type, String value) {
            this.qName = qName;
            this.localName = localName;
            this.uri = uri;
            this.type = type;
            this.value = value;
        }
    }

    /**
     * A linear search that compares only the exact, case-sensitive qualified name and returns the
     * first match, or null when no attribute matches.
     */
    public Attribute getAttribute(String qName) {
        for (Attribute attribute : mAttributes) {
            if (attribute.qName.equals(qName)) {
                return attribute;
            }
        }
        return null;
    }
}
