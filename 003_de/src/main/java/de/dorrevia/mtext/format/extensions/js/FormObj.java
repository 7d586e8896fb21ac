/*
 * Serializes a map of event types to JavaScript event objects as SAX events, producing a form
 * element that holds one event element per non-empty script. The constructor swaps a null map for
 * an empty one, so getEvents and toSAX can rely on a non-null map. toSAX writes nothing at all for
 * an empty map. getEvents hands back the held map, so entries added through it appear in later
 * toSAX output.
 */
package de.dorrevia.mtext.format.extensions.js;

import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.format.extensions.iforms.components.EEventType;
import de.dorrevia.mtext.format.extensions.iforms.components.JsEvent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.fop.util.XMLUtil;
import org.apache.xmlgraphics.util.XMLizable;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.AttributesImpl;

public class FormObj implements XMLizable {


	/**
	 * Never null after construction; it is the map passed in by the caller, held by reference.
	 */
	private HashMap<EEventType, JsEvent> mEvents = null;

	public FormObj(HashMap<EEventType, JsEvent> events) {
		if (events == null) {
			mEvents = new HashMap<EEventType, JsEvent>();
		} else {
			mEvents = events;
		}
	}

	public HashMap<EEventType, JsEvent> getEvents() {
		return mEvents;
	}

	@Override
	public void toSAX(ContentHandler handler) throws SAXException {
		// An empty map emits neither the prefix mapping nor an empty form wrapper.
		if (mEvents.isEmpty()) {
			return;
		}

		handler.startPrefixMapping("", "urn:de:dorrevia:form");
		AttributesImpl atts = new AttributesImpl();

		handler.startElement("urn:de:dorrevia:form", "form", "form", atts);
		Iterator<Map.Entry<EEventType, JsEvent>> it = mEvents.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<EEventType, JsEvent> item = it.next();
			// If loading the script fails, the exception is printed and content stays empty, so
			// that event is skipped and the remaining events are still written.
			String content = "";
			try {
				content = item.getValue().getJsContent();
			} catch (ProviderException e) {
				e.printStackTrace();
			}
			if (!content.isEmpty()) {
				atts = new AttributesImpl();
				// Concatenating with an empty string turns the key into its toString text.
				XMLUtil.addAttribute(atts, "eventType", "" + item.getKey());
				
				handler.startElement("urn:de:dorrevia:form", "event", "event", atts);
				// CDATA keeps script characters such as < and & unescaped when the handler also
				// accepts lexical events; otherwise the text goes out as plain characters.
				if (handler instanceof LexicalHandler) {
		            ((LexicalHandler)handler).startCDATA();
		        }
				handler.characters(content.toCharArray(), 0, content.length());
				if (handler instanceof LexicalHandler) {
		            ((LexicalHandler)handler).endCDATA();
		        }
				handler.endElement("urn:de:dorrevia:form", "event", "event");
				
				
			}
		}
		handler.endElement("urn:de:dorrevia:form", "form", "form");
		handler.endPrefixMapping("");
	}

}
