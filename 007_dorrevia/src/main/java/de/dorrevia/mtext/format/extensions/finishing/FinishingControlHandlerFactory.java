/*
 * Registers the finishing-control namespace and creates a new FinishingControlHandler for each
 * call, since each handler keeps the object it built.
 */
package de.dorrevia.mtext.format.extensions.finishing;

import org.apache.fop.util.ContentHandlerFactory;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class FinishingControlHandlerFactory implements ContentHandlerFactory {
  private static final String[] NAMESPACES = new String[] { FinishingControlExtension.NAMESPACE };

  @Override
  public String[] getSupportedNamespaces() {
    return NAMESPACES;
  }

  @Override
  public ContentHandler createContentHandler() throws SAXException {
    return new FinishingControlHandler();
  }
}
