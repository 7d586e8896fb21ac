/*
 * Serializes a DataProvider tree as SAX events. parse accepts only a DataProviderInputSource and
 * brackets the output with startDocument and endDocument. It walks the tree recursively, emitting
 * one element per provider named by getNodeName. Children are emitted before the provider's own
 * text, and null or empty values send no characters call.
 */
package de.dorrevia.mtext.api.databinding;

import java.io.IOException;
import java.util.Iterator;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * A SAX reader which uses a {@link DataProviderInputSource}.
 */
class DataProviderSaxReader extends AbstractObjectReader
{
   private static final AttributesImpl EMPTY_ATTS = new AttributesImpl();

   public DataProviderSaxReader()
   {
      super();
   }
   
   @Override
   public void parse(InputSource source)
      throws SAXException, IOException
   {
      if (source instanceof DataProviderInputSource)
      {
         DataProvider root = ((DataProviderInputSource)source).getDataProvider();
         mHandler.startDocument();
         parse(root);
         mHandler.endDocument();
      }
      else
      {
         throw new SAXException("Unsupported input source " + source + ". Only DataProviderInputSource is supported.");
      }
   }

   /**
    * The finally block closes each element even when a child throws, so the handler receives end
    * events for the open elements before the exception propagates.
    */
   private void parse(DataProvider root) throws SAXException
   {
      String name = root.getNodeName();
      mHandler.startElement("", name, name, EMPTY_ATTS);
      try 
      {
         Iterator<DataProvider> children = root.iterator();
         while (children.hasNext())
         {
            parse(children.next());
         }
         
         String value = root.getValue();
         if (value != null)
         {
            char[] chars = value.toCharArray();
            int length = chars.length;
            if (length > 0)
            {
               mHandler.characters(chars, 0, length);
            }
         }
      }
      finally
      {
         mHandler.endElement("", name, name);
      }
   }

}
