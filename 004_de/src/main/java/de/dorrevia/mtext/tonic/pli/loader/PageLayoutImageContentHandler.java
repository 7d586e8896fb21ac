/*
 * Collects a SAX event stream into a DOM, then turns that DOM into a PageLayoutImage when the
 * document ends and hands it to an optional listener. Every ContentHandler callback only forwards
 * its event to the SAX2DOM builder; endDocument is the only place that reads the tree. getObject
 * wraps the built image with the serializer registered for its class, and that wrapper can replay
 * it as SAX events. getObject needs endDocument to have run first, because mImage is null until
 * then.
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

public class PageLayoutImageContentHandler implements ContentHandler, ContentHandlerFactory.ObjectSource
{
  /**
   * Receives every forwarded SAX event, and its tree is read only once in endDocument.
   */
  private final SAX2DOM mDOM;
  /**
   * Stays null until endDocument deserializes without error.
   */
  private PageLayoutImage mImage;
  /**
   * Optional, and when it is null no notification is sent.
   */
  private ContentHandlerFactory.ObjectBuiltListener mBuiltListener;

  public PageLayoutImageContentHandler() throws SAXException
  {
    try
    {
      mDOM = new SAX2DOM();
    }
    catch (ParserConfigurationException pce)
    {
      // Wrapped because the constructor is declared to throw only SAXException.
      throw new SAXException(pce);
    }
  }

  @Override
  public void setDocumentLocator(Locator locator)
  {
    mDOM.setDocumentLocator(locator);
  }

  @Override
  public void startDocument() throws SAXException
  {
    mDOM.startDocument();
  }

  @Override
  public void endDocument() throws SAXException
  {
    // The DOM must be finished before it is read below.
    mDOM.endDocument();

    Node dom = mDOM.getDOM();

    DOMInputJVM input = new DOMInputJVM((Document) dom);
    PageLayoutImageDeserializer ds = new PageLayoutImageDeserializer();

    try
    {
      // Skips every event before the first element so that deserializing starts at the root
      // element.
      while (input.hasNext() && input.getEventType() != Input.Event.START_ELEMENT)
      {
        input.next();
      }
      mImage = ds.deserialize(input, new DeserializerContext());
      if (mBuiltListener != null)
      {
        // Notified only after deserializing succeeds, so a SerializationException skips the
        // listener.
        mBuiltListener.notifyObjectBuilt(mImage);
      }
    }
    catch (SerializationException e)
    {
      // Wrapped because ContentHandler callbacks may only throw SAXException.
      throw new SAXException(e);
    }
  }

  @Override
  public void startPrefixMapping(String prefix, String uri) throws SAXException
  {
    mDOM.startPrefixMapping(prefix, uri);
  }

  @Override
  public void endPrefixMapping(String prefix) throws SAXException
  {
    mDOM.endPrefixMapping(prefix);
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
  {
    mDOM.startElement(uri, localName, qName, attributes);
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException
  {
    mDOM.endElement(uri, localName, qName);
  }

  @Override
  public void characters(char[] chars, int start, int length) throws SAXException
  {
    mDOM.characters(chars, start, length);
  }

  @Override
  public void ignorableWhitespace(char[] chars, int start, int length) throws SAXException
  {
    mDOM.ignorableWhitespace(chars, start, length);
  }

  @Override
  public void processingInstruction(String target, String data) throws SAXException
  {
    mDOM.processingInstruction(target, data);
  }

  @Override
  public void skippedEntity(String name) throws SAXException
  {
    mDOM.skippedEntity(name);
  }

  public Object getObject()
  {
    // Looks up the serializer by the image's runtime class and fails with an exception if
    // endDocument has not yet set mImage.
    Serializer<? extends Object> serializer = SerializerRegistry.getInstance().getSerializer(mImage.getClass());
    return new XMLizableObjectSource(mImage, serializer);
  }

  public void setObjectBuiltListener(ContentHandlerFactory.ObjectBuiltListener listener)
  {
    this.mBuiltListener = listener;
  }

  public static class XMLizableObjectSource extends ObjectSource implements XMLizable
  {
    private final Serializer mSerializer;

    public XMLizableObjectSource(Object obj, Serializer serializer)
    {
      super(obj);
      mSerializer = serializer;
    }

    public void toSAX(ContentHandler ch) throws SAXException
    {
      try
      {
        // Writes the wrapped object through an adapter that sends the serializer output to ch,
        // with a new context on each call.
        mSerializer.serialize(getObject(), new ContentHandlerOutputAdapter(ch), new SerializerContext());
      }
      catch (SerializationException e)
      {
        // Rethrows a wrapped SAXException as it is, so callers see the original handler error and
        // not a double wrap.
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
}
