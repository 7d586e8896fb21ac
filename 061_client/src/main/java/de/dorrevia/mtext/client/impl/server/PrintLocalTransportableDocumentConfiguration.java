/*
 * Extends the preview configuration with a local printer name, stored under "localPrinterName".
 * Both stream methods handle the parent's fields first and then this one string, so reader and
 * writer keep the same field order.
 */
package de.dorrevia.mtext.client.impl.server;

import de.dorrevia.mtext.clientserver.IPrintLocalTransportableDocumentConfiguration;
import de.dorrevia.mtext.clientserver.StreamParseable;
import de.dorrevia.mtext.clientserver.StreamParser;
import de.dorrevia.mtext.clientserver.StreamParserException;

/**
 * Preview configuration extended by the name of a local printer.
 */
public class PrintLocalTransportableDocumentConfiguration
   extends ShowDocumentPreviewConfiguration
   implements IPrintLocalTransportableDocumentConfiguration, StreamParseable
{
   public void setLocalPrinterName(String localPrinterName) {
      put("localPrinterName", localPrinterName);
   }

   /**
    * Returns null when no printer name has been stored.
    */
   public String getLocalPrinterName() {
      return getStringValue("localPrinterName", null);
   }

   /**
    * The parent's fields must be consumed first, because writeToStreamParser appends the name
    * after them.
    */
   public void readFromStreamParser(StreamParser parser) throws StreamParserException {
      super.readFromStreamParser(parser);
      setLocalPrinterName(parser.readStringData());
   }

   public void writeToStreamParser(StreamParser parser) throws StreamParserException {
      super.writeToStreamParser(parser);
      parser.writeStringData(getLocalPrinterName());
   }
}
