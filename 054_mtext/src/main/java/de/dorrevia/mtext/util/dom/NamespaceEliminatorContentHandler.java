/*
 * Strips XML namespaces from a SAX event stream before passing it on to the wrapped
 * ContentHandler. Prefix-mapping events are swallowed, and xmlns and xmlns:* attributes are
 * removed. Each element is forwarded with an empty namespace URI and its qualified name cut after
 * the first colon; endElement applies the same cut, so start and end events still pair by name.
 */
package de.dorrevia.mtext.util.dom;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class NamespaceEliminatorContentHandler extends DefaultContentHandlerDecorator
    {
    public NamespaceEliminatorContentHandler(ContentHandler contentHandler)
        {
        super(contentHandler);
        }

    /**
     * Swallowed so the delegate receives no namespace bindings.
     */
    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException
        {
        // empty
        }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException
        {
        // empty
        }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts)
            throws SAXException
        {
        int length = atts.getLength();
        if(length > 0)
            {
            // A first pass only detects namespace declarations, so the original Attributes object
            // is passed on unchanged when there are none.
            boolean change = false;
            int sizei = atts.getLength();
            for(int i = 0; i < sizei; i++)
                {
                String qName2 = atts.getQName(i);
                if(isAttrNamespace(qName2))
                    {
                    change = true;
                    break;
                    }
                }
            if(change)
                {
                AttributesImpl newAttrs = new AttributesImpl();
                int sizei1 = atts.getLength();
                for(int i = 0; i < sizei1; i++)
                    {
                    String qName2 = atts.getQName(i);
                    if(!isAttrNamespace(qName2))
                        {
                        String localName2 = atts.getLocalName(i);
                        String type2 = atts.getType(i);
                        String value2 = atts.getValue(i);
                        // Remaining attributes keep their qualified names, prefixes included, but
                        // lose their namespace URIs.
                        newAttrs.addAttribute("", localName2, qName2, type2, value2);
                        }
                    }

                atts = newAttrs;
                }
            }

        String nameWithoutNamespace = getNameWithoutNamespace(qName);

        // Example: qName "x:item" with some URI reaches the delegate as URI "" and qName "item";
        // localName passes unchanged.
        super.startElement("", localName, nameWithoutNamespace, atts);
        }

    private boolean isAttrNamespace(String qName2)
        {
        return qName2 != null && (qName2.equals("xmlns") || qName2.startsWith("xmlns:"));
        }

    private String getNameWithoutNamespace(String qName)
        {
        // Only the part up to and including the first colon is dropped.
        int indexOf = qName.indexOf(":");
        if(indexOf < 0)
            return qName;
        return qName.substring(indexOf + 1);
        }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
        {
        // The prefix-free name is passed as the qualified name, as in startElement.
        super.endElement("", localName, getNameWithoutNamespace(qName));
        }
    }
