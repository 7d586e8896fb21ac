/*
 * Collects SAX events for a chart by forwarding each one to a SAX2DOM builder. At endDocument it
 * deserializes the finished DOM into a Chart and passes that Chart to the registered listener.
 * getObject then wraps the chart with the serializer registered for its runtime class, so the
 * chart can be replayed as SAX. Calls must come in order: the listener must be set before
 * endDocument, and getObject needs a completed endDocument because it reads the chart's class.
 */
package de.dorrevia.mtext.tonic.charts.loader;

import de.dorrevia.mtext.tonic.charts.Chart;
import de.dorrevia.mtext.tonic.charts.serialize.impl.ChartDeserializer;
import de.dorrevia.mtext.tonic.format.intermediate.ContentHandlerOutputAdapter;
import de.dorrevia.mtext.tonic.resource.DOMInputJVM;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.Serializer;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;
import de.dorrevia.mtext.tonic.serialize.SerializerRegistry;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.fop.render.intermediate.ObjectSource;
import org.apache.fop.util.ContentHandlerFactory;
import org.apache.fop.util.SAX2DOM;
import org.apache.xmlgraphics.util.XMLizable;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Builds a Chart from SAX events by collecting them into a DOM and deserializing it.
 */
public class ChartsContentHandler implements ContentHandler, ContentHandlerFactory.ObjectSource
{
    //
    // Public Class
    //

    public static class XMLizableObjectSource extends ObjectSource implements XMLizable
    {
        /**
         * Used by toSAX to write the wrapped object back out as SAX events.
         */
        private final Serializer mSerializer;

        public XMLizableObjectSource(Object obj, Serializer serializer)
        {
            super(obj);
            mSerializer = serializer;
        }

        /**
         * SAXExceptions wrapped in a SerializationException are rethrown as they are so callers
         * see the original error; other causes are wrapped in a new SAXException.
         */
        @Override
        public void toSAX(ContentHandler handler) throws SAXException
        {
            try
            {
                mSerializer.serialize(getObject(), new ContentHandlerOutputAdapter(handler),
                        new SerializerContext());
            }
            catch (SerializationException e)
            {
                if (e.getCause() instanceof SAXException)
                {
                    throw (SAXException) e.getCause();
                }
                else
                {
                    throw new SAXException(e);
                }
            }
        }
    }

    //
    // Private Attributes
    //

    private final SAX2DOM mDOM;
    /**
     * Null until endDocument has deserialized a chart.
     */
    private Chart mChart;
    /**
     * Optional; when it is null the chart is built but nobody is notified.
     */
    private ContentHandlerFactory.ObjectBuiltListener mBuiltListener;

    //
    // Constructors
    //

    public ChartsContentHandler() throws SAXException
    {
        try
        {
            // A parser setup failure is rethrown as SAXException so the constructor keeps to the
            // SAX exception type.
            mDOM = new SAX2DOM();
        }
        catch (ParserConfigurationException e)
        {
            throw new SAXException(e);
        }
    }

    //
    // Public Methods
    //

    public void setDocumentLocator(Locator locator)
    {
        mDOM.setDocumentLocator(locator);
    }

    public void startDocument() throws SAXException
    {
        mDOM.startDocument();
    }

    public void endDocument() throws SAXException
    {
        // The DOM is closed first so getDOM returns the complete tree.
        mDOM.endDocument();

        Node dom = mDOM.getDOM();

        DOMInputJVM input = new DOMInputJVM((Document) dom);
        ChartDeserializer ds = new ChartDeserializer();

        try
        {
            // Leading events before the root element are skipped so the deserializer starts on the
            // root start element.
            while (input.hasNext() && input.getEventType() != Input.Event.START_ELEMENT)
            {
                input.next();
            }

            mChart = ds.deserialize(input, new DeserializerContext());

            if (mBuiltListener != null)
            {
                // Notification happens only after deserialization succeeds; on failure the
                // listener is not called.
                mBuiltListener.notifyObjectBuilt(mChart);
            }
        }
        catch (SerializationException e)
        {
            throw new SAXException(e);
        }
    }

    public void startPrefixMapping(String prefix, String uri) throws SAXException
    {
        mDOM.startPrefixMapping(prefix, uri);
    }

    public void endPrefixMapping(String prefix) throws SAXException
    {
        mDOM.endPrefixMapping(prefix);
    }

    public void startElement(String uri, String localName, String qName, Attributes atts)
            throws SAXException
    {
        mDOM.startElement(uri, localName, qName, atts);
    }

    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        mDOM.endElement(uri, localName, qName);
    }

    public void characters(char[] ch, int start, int length) throws SAXException
    {
        mDOM.characters(ch, start, length);
    }

    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException
    {
        mDOM.ignorableWhitespace(ch, start, length);
    }

    public void processingInstruction(String target, String data) throws SAXException
    {
        mDOM.processingInstruction(target, data);
    }

    public void skippedEntity(String name) throws SAXException
    {
        mDOM.skippedEntity(name);
    }

    @Override
    public Object getObject()
    {
        // The serializer is chosen by the chart's runtime class, so subclasses are written with
        // their own serializer.
        Serializer<? extends Object> serializer
                = SerializerRegistry.getInstance().getSerializer(mChart.getClass());

        return new XMLizableObjectSource(mChart, serializer);
    }

    @Override
    public void setObjectBuiltListener(ContentHandlerFactory.ObjectBuiltListener listener)
    {
        // Only one listener is kept; a later call replaces the earlier one.
        mBuiltListener = listener;
    }
}
