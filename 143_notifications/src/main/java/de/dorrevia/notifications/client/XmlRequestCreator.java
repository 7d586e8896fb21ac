/*
 * Writes set-link and remove-link requests as a single UTF-8 XML element. Its component attribute
 * holds the numeric component id and its clientId attribute holds the client id. The nested SAX
 * handlers read those attributes back. Each prepare method writes to the caller's stream through a
 * fresh XmlPrintWriter, and the handlers look for the matching tag name and turn the component
 * number back into a ComponentId with ComponentId.getFromId.
 */
package de.dorrevia.notifications.client;

import de.dorrevia.mtext.util.misc.XmlPrintWriter;
import de.dorrevia.notifications.api.ComponentId;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Creates set link and remove link requests in XML format.
 */
public class XmlRequestCreator extends RequestCreator {

    private static final String SETLINK_TAG = "setlink"; //$NON-NLS-1$

    private static final String CLIENT_ATTR = "clientId"; //$NON-NLS-1$

    private static final String COMPONENT_ATTR = "component"; //$NON-NLS-1$

    private static final String REMOVE_TAG = "removelink"; //$NON-NLS-1$

    /**
     * Used both as the writer's charset and as the encoding declared in the XML header, so the two
     * stay consistent.
     */
    protected static final String XML_ENCODING = "UTF-8"; //$NON-NLS-1$

    /**
     * Creates the XML print writer to be used for the serialization.
     * 
     * @param output
     */
    protected XmlPrintWriter createXmlPrintWriter(OutputStream output) {
        Writer xml = null;
        try {
            xml = new OutputStreamWriter(output, XML_ENCODING);
        }
        catch (UnsupportedEncodingException e) {
        }

        // The PrintWriter is created with automatic flushing enabled.
        return new XmlPrintWriter(new PrintWriter(xml, true)); 
    }

    @Override
    public void prepareSetLinkRequest(OutputStream output, ComponentId component, String clientId) {
        XmlPrintWriter writer = createXmlPrintWriter(output);
        writer.header(XML_ENCODING);
        writer.startTag(SETLINK_TAG);
        
        // The component is written as its numeric id, which the handlers parse back with
        // Integer.parseInt before looking up the ComponentId.
        writer.attribute(COMPONENT_ATTR, String.valueOf(component.getId()));
        writer.attribute(CLIENT_ATTR, clientId);
        writer.closeTag();
    }

    @Override
    public void prepareRemoveLinkRequest(OutputStream output, ComponentId component, String clientId) {
        // Same sequence as the set-link request, differing only in the tag, so both kinds share
        // the same attribute names.
        XmlPrintWriter writer = createXmlPrintWriter(output);
        writer.header(XML_ENCODING);
        writer.startTag(REMOVE_TAG);

        writer.attribute(COMPONENT_ATTR, String.valueOf(component.getId()));
        writer.attribute(CLIENT_ATTR, clientId);
        writer.closeTag();
    }

    /**
     * Parses a set link request.
     */
    static class SetComponentXmlHandler extends DefaultHandler {
        /**
         * Stays null until a setlink element is seen; if several appear, the last one wins.
         */
        private String mClientId;

        private ComponentId mComponent;

        /*
         * (non-Javadoc)
         * 
         * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String,
         * java.lang.String, java.lang.String, org.xml.sax.Attributes)
         */
        @Override
        public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
            // Matches on the qualified name argument rather than localName, so the element only
            // matches when written without a namespace prefix.
            if (SETLINK_TAG.equals(name)) {
                mClientId = attributes.getValue(CLIENT_ATTR);
                // A missing or non-numeric component attribute makes Integer.parseInt throw
                // NumberFormatException, which is not caught here.
                int component = Integer.parseInt(attributes.getValue(COMPONENT_ATTR));
                mComponent = ComponentId.getFromId(component);
            }
        }

        /**
         * @return the clientId
         */
        String getClientId() {
            return mClientId;
        }

        /**
         * @return the component
         */
        ComponentId getComponent() {
            return mComponent;
        }
    }

    /**
     * Parses a remove link request.
     */
    static class RemoveComponentXmlHandler extends DefaultHandler {
        /**
         * Stays null until a removelink element is seen; if several appear, the last one wins.
         */
        private String mClientId;

        private ComponentId mComponent;

        /*
         * (non-Javadoc)
         * 
         * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String,
         * java.lang.String, java.lang.String, org.xml.sax.Attributes)
         */
        @Override
        public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
            // Keyed on the removelink tag, so parsing a set-link document with this handler leaves
            // both fields null.
            if (REMOVE_TAG.equals(name)) {
                mClientId = attributes.getValue(CLIENT_ATTR);
                // As in the set-link handler, a missing or non-numeric component attribute throws
                // NumberFormatException here.
                int component = Integer.parseInt(attributes.getValue(COMPONENT_ATTR));
                mComponent = ComponentId.getFromId(component);
            }
        }

        /**
         * @return the mClientId
         */
        String getClientId() {
            return mClientId;
        }

        /**
         * @return the mComponent
         */
        ComponentId getComponent() {
            return mComponent;
        }
    }

}
