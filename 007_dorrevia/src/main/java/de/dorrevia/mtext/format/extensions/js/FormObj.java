/*
 * Holds a map from event type to script event and writes it out as SAX events. The output is a
 * form element in the form namespace with one event element per non-empty script, and the script
 * is wrapped in CDATA when the handler accepts lexical events. An empty map produces no output at
 * all.
 */
package de.dorrevia.mtext.format.extensions.js;

import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.format.extensions.iforms.components.EEventType;
import de.dorrevia.mtext.format.extensions.iforms.components.JsEvent;

import java.util.HashMap;
import java.util.Map;

import org.apache.fop.util.XMLUtil;
import org.apache.xmlgraphics.util.XMLizable;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Form object holding the script events, serialized as SAX events.
 */
public class FormObj implements XMLizable {

    // Map<EEventType, script event>
    private HashMap<EEventType, JsEvent> mEvents = null;

    /**
     * A null map is replaced with a new empty one, so toSAX can call isEmpty without a null check.
     * A non-null map is stored by reference.
     */
    public FormObj(HashMap<EEventType, JsEvent> events) {
    	if (events == null) {
    		mEvents = new HashMap<EEventType, JsEvent>();
    	}
    	else {
			mEvents = events;
    	}
    }
    
    /**
     * Returns the stored map itself, so callers that change it change what toSAX writes later.
     */
    public HashMap<EEventType, JsEvent> getEvents() {
    	return mEvents;
    }

	@Override
	public void toSAX(ContentHandler handler) throws SAXException {
		if (mEvents.isEmpty()) {
			return;
		}
		
		String namespace = JSXMLConst.NAMESPACE;
		
        // The default-prefix mapping opened here is closed by endPrefixMapping after the form
        // element ends, so the two calls must stay paired.
        handler.startPrefixMapping("", namespace);
        handler.startElement(namespace, JSXMLConst.ELEM_FORM, JSXMLConst.ELEM_FORM, new AttributesImpl());
        
        // Iterate through events
		for (Map.Entry<EEventType, JsEvent> item : mEvents.entrySet()) {
			String content = "";
			// A ProviderException is printed and the content stays empty, so that event is skipped
			// instead of aborting serialization.
			try {
				content = item.getValue().getJsContent();
			} catch (ProviderException e) {
				e.printStackTrace();
			}
			
			// Events with an empty script are skipped; if every event is empty, an empty form
			// element is still written.
			if (content.isEmpty()) {
				continue;
			}
        	AttributesImpl atts = new AttributesImpl();
        	// The attribute value is the event type's toString result.
        	XMLUtil.addAttribute(atts, "eventType", "" + item.getKey());
        	
        	handler.startElement(namespace, JSXMLConst.ELEM_EVENT, JSXMLConst.ELEM_EVENT, atts);
            // Only handlers that also implement LexicalHandler get the CDATA markers; other
            // handlers receive plain character data.
            if (handler instanceof LexicalHandler) {
                LexicalHandler lex = (LexicalHandler)handler;
                lex.startCDATA();
            }
            handler.characters(content.toCharArray(), 0, content.length());
            if (handler instanceof LexicalHandler) {
                LexicalHandler lex = (LexicalHandler)handler;
                lex.endCDATA();
            }
        	handler.endElement(namespace, JSXMLConst.ELEM_EVENT, JSXMLConst.ELEM_EVENT);
        }
        
        handler.endElement(namespace, JSXMLConst.ELEM_FORM, JSXMLConst.ELEM_FORM);
        handler.endPrefixMapping("");
	}
}
