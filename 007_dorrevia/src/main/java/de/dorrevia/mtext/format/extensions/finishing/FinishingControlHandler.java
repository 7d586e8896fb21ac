/*
 * Parses a finishing-control element back into a FinishingControlExtension. startElement builds
 * the object from the attributes as soon as the tag opens. endElement, for the same element,
 * passes the object to the listener, if one was set.
 */
package de.dorrevia.mtext.format.extensions.finishing;

import org.apache.fop.util.ContentHandlerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class FinishingControlHandler extends DefaultHandler implements ContentHandlerFactory.ObjectSource {
  private FinishingControlExtension mFinishingControlExtension;

  private ContentHandlerFactory.ObjectBuiltListener mListener;


  @Override
  public Object getObject() {
    return mFinishingControlExtension;
  }

  @Override
  public void setObjectBuiltListener(ContentHandlerFactory.ObjectBuiltListener listener) {
    mListener = listener;
  }

  @Override
  public void startElement(String uri, String localName, String qName,
          Attributes attributes) throws SAXException {
    if (FinishingControlExtension.NAMESPACE.equals(uri)
            && FinishingControlExtension.ELEMENT.equals(localName)) {
      // An unknown or missing boundary makes fromXML throw IllegalArgumentException, which is
      // wrapped so the parser reports a SAXException. A missing preset reaches the constructor as
      // null, and the NullPointerException it throws is not wrapped.
      try {
        String boundaryStr = attributes.getValue(FinishingControlExtension.ATTRIBUTE_BOUNDARY);
        FinishingControlExtension.FinishingBoundary boundary = FinishingControlExtension.FinishingBoundary.fromXML(boundaryStr);
        String finishingPreset = attributes.getValue(FinishingControlExtension.ATTRIBUTE_FINISHING_PRESET);
        mFinishingControlExtension = new FinishingControlExtension(boundary, finishingPreset);
      } catch (IllegalArgumentException ex) {
        throw new SAXException(ex);
      }
    }
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    if (FinishingControlExtension.NAMESPACE.equals(uri)
            && FinishingControlExtension.ELEMENT.equals(localName)) {
      // Passes the object built in startElement, so an end tag is only meaningful after its start
      // tag.
      if (mListener != null) {
        mListener.notifyObjectBuilt(mFinishingControlExtension);
      }
    }
  }
}
