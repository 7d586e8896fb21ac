package de.dorrevia.mtext.format.extensions.barcode;

import org.apache.fop.util.ContentHandlerFactory;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * A factory for the SAX content handler to parse Barcodes.
 */
public class BarcodeContentHandlerFactory implements ContentHandlerFactory
{
  /** Provided namespaces */
  private static final String[] NAMESPACES = { BarcodeXMLConst.NAMESPACE };

  /**
   * @see org.apache.fop.util.ContentHandlerFactory#createContentHandler()
   */
  public ContentHandler createContentHandler() throws SAXException
  {
    // Each call returns a new handler, because a handler holds the state of the barcode element it
    // is parsing.
    return new BarcodeContentHandler();
  }

  /**
   * @see org.apache.fop.util.ContentHandlerFactory#getSupportedNamespaces()
   */
  public String[] getSupportedNamespaces()
  {
    // Only elements in the barcode namespace are routed to these handlers.
    return NAMESPACES;
  }
}
