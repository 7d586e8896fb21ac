package de.dorrevia.mtext.clientserver.updates;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Callback interface for building update content while parsing XML.
 *
 */
public interface AbstractUpdateContentBuilder
{
    /**
     * read update content of a document from xml
     * @param nameSpaceURI
     * @param localName
     * @param qualifiedName
     * @param attribs
     * @throws SAXException
     */
    void contentStart(String nameSpaceURI, String localName, String qualifiedName, Attributes attribs)
            throws SAXException;

    /**
     * Start callbacks take the SAX element arguments unchanged, so a builder reads its values from
     * attribs.
     */
    void listStart(String nameSpaceURI, String localName, String qualifiedName, Attributes attribs)
            throws SAXException;

    void documentStart(String nameSpaceURI, String localName, String qualifiedName, Attributes attribs)
            throws SAXException;

    void variableStart(String nameSpaceURI, String localName, String qualifiedName, Attributes attribs)
            throws SAXException;

    void variableEnd();

    void documentEnd();

    void listEnd();

    void contentEnd();

    /**
     * Only the range from start to start+length of ch holds the text; the rest of the array is not
     * part of it.
     */
    void characters(char[] ch, int start, int length);
}
