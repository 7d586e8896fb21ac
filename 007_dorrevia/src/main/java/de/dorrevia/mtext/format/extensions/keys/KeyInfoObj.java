/*
 * Holds a sequence of key/value pairs and writes them back as key-info XML through SAX. toSAX
 * emits a key-info root in its own namespace with one empty key element per pair, carrying key and
 * value as attributes; KeyInfoContentHandler reads this form back. getKeys and isEmpty each ask
 * the Iterable for a new iterator, so the object can be serialised or inspected more than once
 * when the Iterable allows it.
 */
package de.dorrevia.mtext.format.extensions.keys;

import de.dorrevia.mtext.api.editor.KeyValuePair;

import java.util.Iterator;

import org.apache.fop.util.XMLUtil;
import org.apache.xmlgraphics.util.XMLizable;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class KeyInfoObj implements XMLizable {

    public static final String NS = "urn:de:dorrevia:mtext:keyinfo";

    public static final String EL_KEYINFO = "key-info";

    public static final String EL_KEYINFO_KEY = "key";

    public static final String ATTR_KEY = "key";

    public static final String ATTR_VALUE = "value";

    public static final String ATTR_SCOPE = "scope";

    private Iterable<KeyValuePair> mKeys;

    public KeyInfoObj(Iterable<KeyValuePair> keys) {
        if (keys == null) {
            throw new NullPointerException("The parameter 'keys' must not be null!");
        }
        mKeys = keys;
    }

    @Override
    public void toSAX(ContentHandler handler) throws SAXException {
        handler.startPrefixMapping("", NS);

        Iterator<KeyValuePair> it = getKeys();
        // The root is opened lazily inside the loop because its scope attribute comes from the
        // first pair; only that scope is written, so on reading every key takes it.
        boolean rootElementStarted = false;
        while (it.hasNext()) {
            KeyValuePair key = it.next();
            if (!rootElementStarted) {
                AttributesImpl atts = new AttributesImpl();
                XMLUtil.addAttribute(atts, ATTR_SCOPE, key.getScope().name());
                handler.startElement(NS, EL_KEYINFO, EL_KEYINFO, atts);
                rootElementStarted = true;
            }
            AttributesImpl atts = new AttributesImpl();
            XMLUtil.addAttribute(atts, ATTR_KEY, key.getKey());
            XMLUtil.addAttribute(atts, ATTR_VALUE, key.getValue());
            handler.startElement(NS, EL_KEYINFO_KEY, EL_KEYINFO_KEY, atts);
            handler.endElement(NS, EL_KEYINFO_KEY, EL_KEYINFO_KEY);
        }

        // With no pairs, an empty root without a scope attribute is still written, which the
        // reader turns into an empty key list.
        if (!rootElementStarted) {
            AttributesImpl atts = new AttributesImpl();
            handler.startElement(NS, EL_KEYINFO, EL_KEYINFO, atts);
        }

        handler.endElement(NS, EL_KEYINFO, EL_KEYINFO);
        handler.endPrefixMapping("");
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        if (mKeys == null) {
            result.append("null");
        } else {
            // Each pair is printed followed by a comma, so keys a=1 and b=2 give
            // [(a="1"),(b="2"),].
            result.append("[");
            Iterator<KeyValuePair> it = getKeys();
            while (it.hasNext()) {
                KeyValuePair key = it.next();
                result.append("(");
                result.append(key.getKey());
                result.append("=\"");
                result.append(key.getValue());
                result.append("\"),");
            }
            result.append("]");
        }
        return result.toString();
    }

    public Iterator<KeyValuePair> getKeys() {
        return mKeys.iterator();
    }

    public boolean isEmpty() {
        return !mKeys.iterator().hasNext();
    }
}
