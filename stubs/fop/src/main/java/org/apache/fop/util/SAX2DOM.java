package org.apache.fop.util;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Stand-in for a class of a modified FOP build that no registry serves: a SAX content handler that
 * builds a DOM from the events it receives. The work is handed on to the JDK's identity
 * TransformerHandler writing into a DOMResult; {@link #getDOM()} returns the node that the events
 * were appended to (a new namespace-aware Document, or the node given to the constructor).
 */
public class SAX2DOM implements ContentHandler {

    private final Node mRoot;
    private final TransformerHandler mHandler;

    public SAX2DOM() throws ParserConfigurationException {
        this(newDocument());
    }

    public SAX2DOM(Node root) throws ParserConfigurationException {
        mRoot = root;
        try {
            SAXTransformerFactory factory = (SAXTransformerFactory) TransformerFactory.newInstance();
            mHandler = factory.newTransformerHandler();
        } catch (TransformerConfigurationException e) {
            ParserConfigurationException pce = new ParserConfigurationException(e.getMessage());
            pce.initCause(e);
            throw pce;
        }
        mHandler.setResult(new DOMResult(root));
    }

    private static Node newDocument() throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().newDocument();
    }

    public Node getDOM() {
        return mRoot;
    }

    @Override
    public void setDocumentLocator(Locator locator) {
        mHandler.setDocumentLocator(locator);
    }

    @Override
    public void startDocument() throws SAXException {
        mHandler.startDocument();
    }

    @Override
    public void endDocument() throws SAXException {
        mHandler.endDocument();
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
        mHandler.startPrefixMapping(prefix, uri);
    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException {
        mHandler.endPrefixMapping(prefix);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts)
            throws SAXException {
        mHandler.startElement(uri, localName, qName, atts);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        mHandler.endElement(uri, localName, qName);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        mHandler.characters(ch, start, length);
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        mHandler.ignorableWhitespace(ch, start, length);
    }

    @Override
    public void processingInstruction(String target, String data) throws SAXException {
        mHandler.processingInstruction(target, data);
    }

    @Override
    public void skippedEntity(String name) throws SAXException {
        mHandler.skippedEntity(name);
    }
}
