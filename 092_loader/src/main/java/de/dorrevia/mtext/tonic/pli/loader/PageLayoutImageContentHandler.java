/*
 * Receives SAX events for a page layout image, builds them into a DOM, and at endDocument
 * deserializes that DOM into a PageLayoutImage. The built listener, if one is set, is then
 * notified of the image. Every other callback just forwards to SAX2DOM, so the DOM mirrors the
 * events in order. getObject depends on the image built in endDocument and wraps it with its
 * registered serializer, so FOP can replay it as SAX later.
 */
package de.dorrevia.mtext.tonic.pli.loader;

import de.dorrevia.mtext.tonic.format.intermediate.ContentHandlerOutputAdapter;
import de.dorrevia.mtext.tonic.pli.PageLayoutImage;
import de.dorrevia.mtext.tonic.pli.serialize.impl.PageLayoutImageDeserializer;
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

public class PageLayoutImageContentHandler implements ContentHandler, ContentHandlerFactory.ObjectSource {
    /**
     * Collects all forwarded events until endDocument turns them into a DOM.
     */
    private final SAX2DOM mDOM;
    private PageLayoutImage mImage;
    private ContentHandlerFactory.ObjectBuiltListener mBuiltListener;

    public PageLayoutImageContentHandler() throws SAXException {
        try {
            mDOM = new SAX2DOM();
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
    }

    @Override
    public void setDocumentLocator(Locator locator) {
        mDOM.setDocumentLocator(locator);
    }

    @Override
    public void startDocument() throws SAXException {
        mDOM.startDocument();
    }

    @Override
    public void endDocument() throws SAXException {
        mDOM.endDocument();
        // The node is cast to Document, which assumes SAX2DOM built a whole document from
        // startDocument on.
        Node dom = mDOM.getDOM();

        DOMInputJVM input = new DOMInputJVM((Document) dom);
        PageLayoutImageDeserializer deserializer = new PageLayoutImageDeserializer();
        try {
            // skip ahead to the root element
            while (input.hasNext()) {
                if (input.getEventType() == Input.Event.START_ELEMENT) {
                    break;
                }
                input.next();
            }
            // Deserialization failures are rethrown below as SAXException, so the parser reports
            // them like XML errors.
            mImage = deserializer.deserialize(input, new DeserializerContext());
            if (mBuiltListener != null) {
                mBuiltListener.notifyObjectBuilt(mImage);
            }
        } catch (SerializationException e) {
            throw new SAXException(e);
        }
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
        mDOM.startPrefixMapping(prefix, uri);
    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException {
        mDOM.endPrefixMapping(prefix);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        mDOM.startElement(uri, localName, qName, atts);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        mDOM.endElement(uri, localName, qName);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        mDOM.characters(ch, start, length);
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        mDOM.ignorableWhitespace(ch, start, length);
    }

    @Override
    public void processingInstruction(String target, String data) throws SAXException {
        mDOM.processingInstruction(target, data);
    }

    @Override
    public void skippedEntity(String name) throws SAXException {
        mDOM.skippedEntity(name);
    }

    @Override
    public Object getObject() {
        // The serializer is looked up by the image's runtime class.
        Serializer<? extends Object> serializer = SerializerRegistry.getInstance().getSerializer(mImage.getClass());
        return new XMLizableObjectSource(mImage, serializer);
    }

    @Override
    public void setObjectBuiltListener(ContentHandlerFactory.ObjectBuiltListener listener) {
        mBuiltListener = listener;
    }

    /**
     * Lets FOP hold the built image as an object and turn it back into SAX events through the
     * serializer.
     */
    public static class XMLizableObjectSource extends ObjectSource implements XMLizable {
        private final Serializer mSerializer;

        public XMLizableObjectSource(Object obj, Serializer serializer) {
            super(obj);
            mSerializer = serializer;
        }

        public void toSAX(ContentHandler handler) throws SAXException {
            try {
                mSerializer.serialize(getObject(), new ContentHandlerOutputAdapter(handler), new SerializerContext());
            } catch (SerializationException e) {
                // A SAXException raised by the handler is unwrapped and rethrown as is, and any
                // other cause gets a new SAXException around it.
                if (e.getCause() instanceof SAXException) {
                    throw (SAXException) e.getCause();
                }
                throw new SAXException(e);
            }
        }

    }

}
