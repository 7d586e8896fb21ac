/*
 * Wraps a non-null collection of key/value pairs and serializes it as a key-info element with one
 * empty key child per pair, each carrying key and value attributes. The root's scope attribute is
 * taken from the first pair only; scopes of later pairs are not written. toString builds a
 * bracketed text list of the pairs. getKeys and isEmpty each start a fresh iteration over the
 * wrapped Iterable.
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
    
	private Iterable<KeyValuePair> mKeys = null;
	
	/**
	 * Rejecting null here lets toSAX, getKeys and isEmpty iterate without further checks.
	 */
	public KeyInfoObj(Iterable<KeyValuePair> keys) {
		if (keys == null) {
			throw new NullPointerException("The parameter 'keys' must not be null!");
		}
		
		mKeys = keys;
	}

    @Override
	public void toSAX(ContentHandler handler) throws SAXException {
		handler.startPrefixMapping("", NS);
		AttributesImpl atts;
		
		Iterator<KeyValuePair> it = getKeys(); 
		// The root is opened lazily inside the loop because its scope attribute needs the first
		// pair.
		boolean rootElementStarted = false;
		while (it.hasNext()) {
			KeyValuePair key = it.next();
			if (!rootElementStarted) {
				atts = new AttributesImpl();
				XMLUtil.addAttribute(atts, ATTR_SCOPE, key.getScope().name());
				handler.startElement(NS, EL_KEYINFO, EL_KEYINFO, atts);
				rootElementStarted = true;
			}
			
			atts = new AttributesImpl();
			XMLUtil.addAttribute(atts, ATTR_KEY, key.getKey());
			XMLUtil.addAttribute(atts, ATTR_VALUE, key.getValue());
			handler.startElement(NS, EL_KEYINFO_KEY, EL_KEYINFO_KEY, atts);
			handler.endElement(NS, EL_KEYINFO_KEY, EL_KEYINFO_KEY);
		}
		// With no pairs the root is still written, but without a scope attribute, so output is one
		// key-info element in every case.
		if (!rootElementStarted) {
			atts = new AttributesImpl();
			handler.startElement(NS, EL_KEYINFO, EL_KEYINFO, atts);
		}
		
		handler.endElement(NS, EL_KEYINFO, EL_KEYINFO);
		handler.endPrefixMapping("");
	}
    
    @Override
    public String toString() {
    	StringBuilder result = new StringBuilder();
    	
    	if (mKeys != null) {
	        result.append("[");
	        Iterator<KeyValuePair> it = getKeys(); 
	        while (it.hasNext()) {
	        	KeyValuePair key = it.next();
	            result.append("(");
	            result.append(key.getKey());
	            result.append("=\"");
	            result.append(key.getValue());
	            // Each pair ends with a comma, including the last; e.g. pairs a=1 and b=2 give
	            // [(a="1"),(b="2"),].
	            result.append("\"),");
	        }
	        result.append("]");
    	} else {
    		result.append("null");
    	}
    	
        return result.toString();
    }
    
    /**
     * Each call asks the wrapped Iterable for a new iterator rather than reusing one.
     */
    public Iterator<KeyValuePair> getKeys() {
    	return mKeys.iterator();
    }
    
    /**
     * Tests emptiness with its own fresh iterator, so it does not advance iterators already
     * returned by getKeys.
     */
    public boolean isEmpty() {
    	return !(mKeys.iterator().hasNext());
    }
	

}
