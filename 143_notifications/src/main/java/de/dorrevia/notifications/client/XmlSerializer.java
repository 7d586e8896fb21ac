package de.dorrevia.notifications.client;

import de.dorrevia.mtext.editor.util.ByteArrayInputOutputStream;
import de.dorrevia.mtext.util.dom.DOMUtils;

import java.io.IOException;

import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Our own wrapper class for transforming a sequence of SAX events to a byte array.
 * 
 */
public class XmlSerializer {
    private ByteArrayInputOutputStream mOutputStream;
    
    private TransformerHandler mHandler;

    /**
     * Creates our wrapper class. Actually a {@link TransformerHandler} created via {@link DOMUtils} is wrapped
     * 
     * @throws TransformerConfigurationException
     * @throws SAXException
     */
    public XmlSerializer() throws TransformerConfigurationException, SAXException {
        mOutputStream = new ByteArrayInputOutputStream();
        mHandler = DOMUtils.newSAXTransformerHandler();
        mHandler.setResult(new StreamResult(mOutputStream));
        mHandler.startDocument();
    }
    
    /**
     * Method copied from {@link TransformerHandler}
     * 
     * @param ch
     * @param start
     * @param length
     * @throws SAXException
     */
    public void characters (char ch[], int start, int length) throws SAXException {
        mHandler.characters(ch, start, length);
    }

    /**
     * Method copied from {@link TransformerHandler}
     * 
     * @param ch
     * @param start
     * @param length
     * @throws SAXException
     */
    public void comment(char[] ch, int start, int length) throws SAXException {
        mHandler.comment(ch, start, length);
    }
    
    /**
     * Method copied from {@link TransformerHandler}
     * 
     * @throws SAXException
     */
    public void endCDATA() throws SAXException {
        mHandler.endCDATA();
    }
    
    /**
     * Method copied from {@link TransformerHandler}
     * 
     * @param uri
     * @param localName
     * @param name
     * @throws SAXException
     */
    public void endElement (String uri, String localName, String name) throws SAXException {
        mHandler.endElement(uri, localName, name);
    }
    
    /**
     * Method copied from {@link TransformerHandler}
     * 
     * @throws SAXException
     */
    public void startCDATA() throws SAXException {
        mHandler.startCDATA();
    }

    /**
     * Method copied from {@link TransformerHandler}
     * 
     * @throws SAXException
     */
    public void startDocument() throws SAXException {
        mHandler.startDocument();
    }
    
    /**
     * Method copied from {@link TransformerHandler}
     * 
     * @param uri
     * @param localName
     * @param name
     * @param atts
     * @throws SAXException
     */
    public void startElement (String uri, String localName, String name, Attributes atts) throws SAXException {
        mHandler.startElement(uri, localName, name, atts);
    }

    /**
     * Ends the document and returns the serialized bytes.
     * 
     * @throws SAXException 
     */
    public byte[] close() throws SAXException {
        mHandler.endDocument();
        
        try {
            return mOutputStream.toByteArray();
        }
        finally {
            try {
                mOutputStream.close();
            }
            catch (IOException e) {
                // do nothing
            }
        }
    }
    
}
