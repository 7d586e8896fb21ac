package de.dorrevia.mtext.api.databinding;

import org.xml.sax.InputSource;

/**
 * An input source implementation for the SAX reader for {@link DataProvider}s.
 */
class DataProviderInputSource extends InputSource
{
   /**
    * Carries the provider through the SAX API; DataProviderSaxReader rejects every other
    * InputSource.
    */
   private final DataProvider mDataProvider;
   
   protected DataProviderInputSource(DataProvider dataProvider)
   {
      super();
      this.mDataProvider = dataProvider;
   }

   DataProvider getDataProvider()
   {
      return mDataProvider;
   }
   
}
