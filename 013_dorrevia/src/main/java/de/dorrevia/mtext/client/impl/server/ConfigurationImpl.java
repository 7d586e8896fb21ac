/*
 * Holds configuration settings as a plain key-value map and exposes the Map operations by
 * delegating to one HashMap. The typed getters take a default value and leave conversion to
 * ConfigurationUtils. Subclasses share the map through the protected field and build their named
 * settings on put and these getters. For stream transfer only entries whose key text starts with
 * "appData" are written, as a count followed by key and value strings, and reading puts such pairs
 * back into the map.
 */
package de.dorrevia.mtext.client.impl.server;

import de.dorrevia.mtext.api.Configuration;
import de.dorrevia.mtext.client.ConfigurationUtils;
import de.dorrevia.mtext.clientserver.StreamParseable;
import de.dorrevia.mtext.clientserver.StreamParser;
import de.dorrevia.mtext.clientserver.StreamParserException;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ConfigurationImpl implements Configuration, StreamParseable {
    /**
     * Raw, untyped map: keys and values of any type may be stored, but only the appData entries
     * survive writeToStreamParser.
     */
    protected HashMap mValues = new HashMap();
    
    /**
     * Protected, so only subclasses or classes in this package can create instances.
     */
    protected ConfigurationImpl() {}
    
    public void clear() {
        mValues.clear();
    }
    
    public boolean containsKey(Object obj) {
        return mValues.containsKey(obj);
    }
    
    public boolean containsValue(Object obj) {
        return mValues.containsValue(obj);
    }
    
    public Set entrySet() {
        return mValues.entrySet();
    }
    
    public Object get(Object obj) {
        return mValues.get(obj);
    }
    
    public boolean getBooleanValue(Object key, boolean defaultValue) {
        return ConfigurationUtils.getBooleanValue(this, key, defaultValue);
    }
    
    public Integer getIntegerValue(Object key, Integer defaultValue) {
        return ConfigurationUtils.getIntegerValue(this, key, defaultValue);
    }
    
    public String getStringValue(Object key, String defaultValue) {
        return ConfigurationUtils.getStringValue(this, key, defaultValue);
    }
    
    public String[] getStringArrayValue(Object key, String[] defaultValue) {
        return ConfigurationUtils.getStringArrayValue(this, key, defaultValue);
    }
    
    public Object[] getArrayValue(Object key, Object[] defaultValue) {
        return ConfigurationUtils.getArrayValue(this, key, defaultValue);
    }
    
    public boolean isEmpty() {
        return mValues.isEmpty();
    }
    
    public Set keySet() {
        return mValues.keySet();
    }
    
    public Object put(Object key, Object value) {
        return mValues.put(key, value);
    }
    
    public void putAll(Map map) {
        mValues.putAll(map);
    }
    
    public Object remove(Object obj) {
        return mValues.remove(obj);
    }
    
    public int size() {
        return mValues.size();
    }
    
    public Collection values() {
        return mValues.values();
    }
    
    public Object clone() {
        try {
            ConfigurationImpl result = (ConfigurationImpl)super.clone();
            // The map is copied so put and remove on the clone leave the original untouched;
            // HashMap.clone is shallow, so the stored values themselves are shared.
            result.mValues = (HashMap)mValues.clone();
            return result;
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    public int getStreamParseableId() {
        return 27;
    }

    public void readFromStreamParser(StreamParser parser) throws StreamParserException {
        // Existing entries are kept; each pair read overwrites only the key it names, and every
        // value arrives as a String whatever its type was when written.
        int count = parser.readIntData();
        for (int i=0;i<count;i++) {
            String key = parser.readStringData();
            String value = parser.readStringData();
            this.put(key, value);
        }
    }

    public void writeToStreamParser(StreamParser parser) throws StreamParserException {
        int count = 0;
        // This first pass only counts, because the count has to be written before the pairs it
        // announces.
        for (Iterator keys = this.keySet().iterator();keys.hasNext();) {
            // Keys of any type are matched by their String.valueOf text, while the lookup in the
            // second pass uses the original key object.
            String key = String.valueOf(keys.next());
            if (key.startsWith("appData")) {
                count++;
            }
        }
        parser.writeIntData(count);
        if (count > 0) {
            for (Iterator keys = this.keySet().iterator();keys.hasNext();) {
                Object k = keys.next();
                String key = String.valueOf(k);
                if (key.startsWith("appData")) {
                    Object v = this.get(k);
                    // Non-string values are sent as their toString text; a null value is passed on
                    // as null.
                    String value = v == null ? null : v.toString();
                    parser.writeStringData(key);
                    parser.writeStringData(value);
                }
            }
        }
    }
}
