/*
 * Wraps an object so FOP can write it as XML: toSAX runs the given serializer over the wrapped
 * object, feeding the resulting events to the SAX handler through a ContentHandlerOutputAdapter.
 */
package de.dorrevia.mtext.tonic.format.intermediate;

import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.Serializer;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

import org.apache.fop.render.intermediate.ObjectSource;
import org.apache.xmlgraphics.util.XMLizable;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Serializes an object to an XML content handler by using the given serializer
 *
 */
public class XMLizableObjectSource extends ObjectSource implements XMLizable
{
    private final Serializer mSerializer;
    
    public XMLizableObjectSource(Object obj, Serializer serializer)
    {
        super(obj);
        this.mSerializer = serializer;
    }
    
    public void toSAX(ContentHandler handler) throws SAXException
    {
        try
        {
            mSerializer.serialize(getObject(), new ContentHandlerOutputAdapter(handler),
                    new SerializerContext());
        } catch (SerializationException e)
        {
            // A SAX error raised inside the serializer is rethrown unchanged so callers see the
            // handler's own exception; any other serialization failure is wrapped in a new
            // SAXException.
            if (e.getCause() instanceof SAXException)
                throw (SAXException) e.getCause();
            throw new SAXException(e);
        }
    }
}
