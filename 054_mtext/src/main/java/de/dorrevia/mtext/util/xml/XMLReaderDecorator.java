/*
 * Forwards every XMLReader method to the wrapped reader with the same arguments, results and
 * exceptions, and adds no behaviour of its own. Features, properties and handlers therefore live
 * only in the wrapped reader, and getXMLReader hands that reader out for direct use.
 */
package de.dorrevia.mtext.util.xml;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

@SuppressFBWarnings("XXE_XMLREADER")
public class XMLReaderDecorator implements XMLReader
{
    /**
     * Set once in the constructor and never replaced; a null reader is stored as given and makes
     * each forwarded call throw NullPointerException.
     */
    private final XMLReader mXMLReader;

    public XMLReaderDecorator(XMLReader xmlReader)
    {
        this.mXMLReader = xmlReader;
    }

    @Override
    public boolean getFeature(String name) throws SAXNotRecognizedException, SAXNotSupportedException
    {
        return mXMLReader.getFeature(name);
    }

    @Override
    public void setFeature(String name, boolean value)
        throws SAXNotRecognizedException, SAXNotSupportedException
    {
        mXMLReader.setFeature(name, value);
    }

    @Override
    public Object getProperty(String name) throws SAXNotRecognizedException, SAXNotSupportedException
    {
        return mXMLReader.getProperty(name);
    }

    @Override
    public void setProperty(String name, Object value)
        throws SAXNotRecognizedException, SAXNotSupportedException
    {
        mXMLReader.setProperty(name, value);
    }

    @Override
    public void setEntityResolver(EntityResolver resolver)
    {
        mXMLReader.setEntityResolver(resolver);
    }

    @Override
    public EntityResolver getEntityResolver()
    {
        return mXMLReader.getEntityResolver();
    }

    @Override
    public void setDTDHandler(DTDHandler handler)
    {
        mXMLReader.setDTDHandler(handler);
    }

    @Override
    public DTDHandler getDTDHandler()
    {
        return mXMLReader.getDTDHandler();
    }

    @Override
    public void setContentHandler(ContentHandler handler)
    {
        mXMLReader.setContentHandler(handler);
    }

    @Override
    public ContentHandler getContentHandler()
    {
        return mXMLReader.getContentHandler();
    }

    @Override
    public void setErrorHandler(ErrorHandler handler)
    {
        mXMLReader.setErrorHandler(handler);
    }

    @Override
    public ErrorHandler getErrorHandler()
    {
        return mXMLReader.getErrorHandler();
    }

    /**
     * Handlers and features set on this wrapper are stored in the wrapped reader, so they take
     * effect for this parse whether they were set here or through getXMLReader().
     */
    @Override
    public void parse(InputSource input) throws IOException, SAXException
    {
        mXMLReader.parse(input);
    }

    @Override
    public void parse(String systemId) throws IOException, SAXException
    {
        mXMLReader.parse(systemId);
    }

    /**
     * Returns the wrapped reader itself; calls made on it bypass any override in a subclass of
     * this wrapper.
     */
    public XMLReader getXMLReader()
    {
        return mXMLReader;
    }
}
