package de.dorrevia.mtext.api.databinding;

import java.io.IOException;

import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;

/**
 * A data source describes the data which can be used to the MTExt template.
 */
public abstract class DataSource
{

   /**
    * Gets the data provider for this data source.
    * @return The data provider for this data source
    */
   public abstract DataProvider getDataProvider() throws IOException;
   
   /**
    * Gets the source for this data source.
    * <p/>
    * The default implementation returns a simply SAX source for the result
    * of {@link #getDataProvider()}.
    * 
    * @return The source for this data source.
    * @throws IOException
    */
   public Source getSource() throws IOException
   {
      // getDataProvider runs when getSource is called, not when the source is parsed, so its
      // IOException surfaces here.
      SAXSource result = new SAXSource(new DataProviderSaxReader(), 
            new DataProviderInputSource(getDataProvider()));
      result.setSystemId("");
      return result;
   }
   
   /**
    * Applies data mappings to the given data source.
    * The default implementation simply executes all the mappings.
    * 
    * @param mappings
    *           The data mappings to be applied.
    * @return The data providers for the data mappings.
    */
   public DataProvider[] applyMappings(DataMapping[] mappings) throws IOException
   {
      // No mappings returns the unmapped provider. Otherwise there is one result per mapping, in
      // the order given, each run against this source.
      if (mappings.length == 0)
      {
         // Simply return this data source as data provider:
         return new DataProvider[] { getDataProvider() };
      }
      else if (mappings.length == 1)
      {
         return new DataProvider[] { mappings[0].execute(this) };
      }
      
      // Execute each mapping on this data source:
      DataProvider[] result = new DataProvider[mappings.length];
      for (int i = 0; i < mappings.length; i++)
      {
         result[i] = mappings[i].execute(this);
      }
      return result;
   }
}
