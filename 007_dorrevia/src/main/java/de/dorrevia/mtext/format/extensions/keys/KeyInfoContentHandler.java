/*
 * Parses key-info XML from SAX events into a KeyInfoObj. startElement on the key-info root opens a
 * fresh key list and reads the optional scope. Each key element with both key and value attributes
 * becomes a KeyValuePair stamped with that scope, and endElement appends it. When the root ends,
 * the collected list is wrapped in a KeyInfoObj, handed to the listener if one is set, and kept
 * for getObject. Elements outside the key-info namespace are ignored.
 */
package de.dorrevia.mtext.format.extensions.keys;

import de.dorrevia.mtext.api.editor.KeyValuePair;

import java.util.ArrayList;
import java.util.List;

import org.apache.fop.util.ContentHandlerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class KeyInfoContentHandler extends DefaultHandler implements ContentHandlerFactory.ObjectSource {

    private List<KeyValuePair> mKeys;

    private KeyValuePair mKey;

    /**
     * Scope given to each key that is read; it stays DOCUMENT unless a root element's scope
     * attribute replaces it.
     */
    private KeyValuePair.KeyScope mScope = KeyValuePair.KeyScope.DOCUMENT;

    private KeyInfoObj mKeyInfoObj;

    private ContentHandlerFactory.ObjectBuiltListener mListener;

    public Object getObject() {
        return mKeyInfoObj;
    }

    @Override
    public void setObjectBuiltListener(ContentHandlerFactory.ObjectBuiltListener listener) {
        mListener = listener;
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        if (KeyInfoObj.NS.equals(uri)) {
            if (localName.equals(KeyInfoObj.EL_KEYINFO)) {
                mKeyInfoObj = new KeyInfoObj(mKeys);
                if (mListener != null) {
                    mListener.notifyObjectBuilt(mKeyInfoObj);
                }
                // The list now belongs to the built object, so the field is dropped rather than
                // cleared.
                mKeys = null;
            } else if (localName.equals(KeyInfoObj.EL_KEYINFO_KEY)) {
                // keys without both attributes were skipped in startElement
                if (mKey != null) {
                    mKeys.add(mKey);
                }
                mKey = null;
            }
        }
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        if (KeyInfoObj.NS.equals(uri)) {
            if (localName.equals(KeyInfoObj.EL_KEYINFO)) {
                mKeys = new ArrayList<KeyValuePair>();
                String scopeName = attributes.getValue(KeyInfoObj.ATTR_SCOPE);
                if (scopeName != null) {
                    // Enum valueOf needs the exact constant name, so an unknown or differently
                    // cased scope throws IllegalArgumentException out of the parse.
                    mScope = KeyValuePair.KeyScope.valueOf(scopeName);
                }
            } else if (localName.equals(KeyInfoObj.EL_KEYINFO_KEY)) {
                String key = attributes.getValue(KeyInfoObj.ATTR_KEY);
                String value = attributes.getValue(KeyInfoObj.ATTR_VALUE);
                if (key != null && value != null) {
                    mKey = new KeyValuePair(key, value, mScope);
                }
            }
        }
    }
}
