/*
 * Rebuilds a page overlay or page segment data object from one namespaced XML element with a name
 * attribute, the form AfpPageObjectImageData.toSAX writes. startElement records the name,
 * endElement picks the subclass by local name, keeps it for getObject and passes it to the
 * listener if one was set.
 */
package de.dorrevia.mtext.format.extensions.afp.pageobject;

import org.apache.fop.util.ContentHandlerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AfpPageObjectContentHandler extends DefaultHandler implements ContentHandlerFactory.ObjectSource {
	private AfpPageObjectImageData mObj;
	private String mObjectName;
	private ContentHandlerFactory.ObjectBuiltListener mListener;

	/**
	 * Returns the object representing the AFP page object or <code>null</code>
	 * if it has not yet been parsed.
	 * 
	 * @return the image data top object
	 */
	public Object getObject() {
		return mObj;
	}

	/**
	 * @see org.xml.sax.ContentHandler#startElement(String, String, String,
	 *      Attributes)
	 */
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		// Cleared at every element start, so getObject reports null until a matching element ends.
		mObj = null;
		if (AfpXmlConst.NAMESPACE.equals(uri)) {
			mObjectName = attributes.getValue(AfpXmlConst.NAMESPACE, AfpXmlConst.NAME);
		}
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		if (AfpXmlConst.NAMESPACE.equals(uri)) {
			if (AfpXmlConst.OVR.equals(localName)) {
				// The name read back is the one toSAX wrote, already padded to eight characters,
				// so padding it again changes nothing.
				mObj = new AfpPageOverlayImageData(mObjectName);
			} else if (AfpXmlConst.PAGE_SEGMENT.equals(localName)) {
				mObj = new AfpPageSegmentImageData(mObjectName);
			}
			if (mObj != null && mListener != null) {
				mListener.notifyObjectBuilt(mObj);
			}
		}
	}
	
   public void setObjectBuiltListener(ContentHandlerFactory.ObjectBuiltListener listener) {
        mListener = listener;
    }

}
