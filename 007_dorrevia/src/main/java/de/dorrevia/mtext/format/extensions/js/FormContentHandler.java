package de.dorrevia.mtext.format.extensions.js;

import de.dorrevia.mtext.format.extensions.iforms.components.EEventType;
import de.dorrevia.mtext.format.extensions.iforms.components.JsEvent;

import java.util.HashMap;

import org.apache.fop.util.ContentHandlerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds a FormObj from the SAX events that FormObj.toSAX writes (form and event elements in the
 * JSXMLConst.NAMESPACE namespace) and ignores elements in any other namespace.
 */
public class FormContentHandler extends DefaultHandler implements ContentHandlerFactory.ObjectSource {
    private HashMap<EEventType, JsEvent> mEvents;
    private EEventType mEventType;
    private StringBuilder mScript;
    private FormObj mFormObj;
    private ContentHandlerFactory.ObjectBuiltListener mListener;

    public Object getObject() {
        return mFormObj;
    }

    @Override
    public void setObjectBuiltListener(ContentHandlerFactory.ObjectBuiltListener listener) {
        mListener = listener;
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        if (JSXMLConst.NAMESPACE.equals(uri)) {
            if (localName.equals(JSXMLConst.ELEM_FORM)) {
                mEvents = new HashMap<EEventType, JsEvent>();
            } else if (localName.equals(JSXMLConst.ELEM_EVENT)) {
                // The event type is written with its constant name; an unknown name throws
                // IllegalArgumentException.
                mEventType = EEventType.valueOf(attributes.getValue("eventType"));
                mScript = new StringBuilder();
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (mScript != null) {
            mScript.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        if (JSXMLConst.NAMESPACE.equals(uri)) {
            if (localName.equals(JSXMLConst.ELEM_EVENT)) {
                // The script text is already resolved, so the event needs no document.
                mEvents.put(mEventType, new JsEvent(null, mScript.toString()));
                mScript = null;
            } else if (localName.equals(JSXMLConst.ELEM_FORM)) {
                mFormObj = new FormObj(mEvents);
                if (mListener != null) {
                    mListener.notifyObjectBuilt(mFormObj);
                }
                mEvents = null;
            }
        }
    }
}
