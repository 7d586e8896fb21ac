/*
 * Provides a SAX XMLReader that only stores its handlers, resolver, features and properties, so
 * that a subclass can produce events from an in-memory object without parsing text. Features and
 * properties are kept in two maps keyed by name. Any name is accepted, and no stored setting
 * changes what this class does. The string form of parse wraps the system id in an InputSource and
 * passes it to the abstract parse.
 */
package de.dorrevia.mtext.api.databinding;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Base of the SAX readers that turn an object instead of XML text into SAX events. A subclass
 * implements {@link #parse(InputSource)} and sends its events to {@link #mHandler}.
 */
abstract class AbstractObjectReader implements XMLReader
{
   /**
    * This field is null until setContentHandler is called, so a subclass's parse finds it null if
    * no handler was set.
    */
   protected ContentHandler mHandler;

   private DTDHandler mDTDHandler;

   private EntityResolver mEntityResolver;

   private ErrorHandler mErrorHandler;

   private final Map<String, Boolean> mFeatures = new HashMap<String, Boolean>();

   private final Map<String, Object> mProperties = new HashMap<String, Object>();

   public boolean getFeature(String name)
   {
      // A feature that was never set reads as false rather than raising an unrecognised-name
      // error; for example, getFeature on any unknown name returns false.
      Boolean value = mFeatures.get(name);
      return value != null && value.booleanValue();
   }

   public void setFeature(String name, boolean value)
   {
      mFeatures.put(name, Boolean.valueOf(value));
   }

   public Object getProperty(String name)
   {
      // This returns null both for a name that was never set and for one that was set to null, and
      // the caller cannot tell the two apart.
      return mProperties.get(name);
   }

   public void setProperty(String name, Object value)
   {
      mProperties.put(name, value);
   }

   public void setEntityResolver(EntityResolver resolver)
   {
      mEntityResolver = resolver;
   }

   public EntityResolver getEntityResolver()
   {
      return mEntityResolver;
   }

   public void setDTDHandler(DTDHandler handler)
   {
      mDTDHandler = handler;
   }

   public DTDHandler getDTDHandler()
   {
      return mDTDHandler;
   }

   public void setContentHandler(ContentHandler handler)
   {
      mHandler = handler;
   }

   public ContentHandler getContentHandler()
   {
      return mHandler;
   }

   public void setErrorHandler(ErrorHandler handler)
   {
      mErrorHandler = handler;
   }

   public ErrorHandler getErrorHandler()
   {
      return mErrorHandler;
   }

   public abstract void parse(InputSource input) throws IOException, SAXException;

   public void parse(String systemId) throws IOException, SAXException
   {
      // This only wraps the id; the subclass's parse decides what an InputSource that carries
      // nothing but a system id yields.
      parse(new InputSource(systemId));
   }
}
