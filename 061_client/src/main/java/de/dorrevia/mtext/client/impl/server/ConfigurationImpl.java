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

/**
 * Implements a table that maps from a configuration key to its value.
 * <p>
 * The following key has a special meaning when the configuration is written
 * to a stream parser:
 * <ul>
 * <li> <em>appData#</em>. Only entries with this prefix are transferred.
 * # denotes any arbitrary character sequence to make the key unique in the
 * configuration. Key and value are transferred as <code>String</code>.</li>
 * </ul>
 */
public class ConfigurationImpl implements Configuration, StreamParseable {
    /**
     * Raw map with arbitrary keys. HashMap permits a null key and null values.
     */
    protected HashMap mValues;

    /**
     * An instance must be obtained using a
     * <code>ConfigurationFactory</code>.
     */
    protected ConfigurationImpl() {
        mValues = new HashMap();
    }

    /**
     * @inheritDoc
     */
    public void clear() {
        mValues.clear();
    }

    /**
     * @inheritDoc
     */
    public boolean containsKey(Object obj) {
        return mValues.containsKey(obj);
    }

    /**
     * @inheritDoc
     */
    public boolean containsValue(Object obj) {
        return mValues.containsValue(obj);
    }

    /**
     * @inheritDoc
     */
    public Set entrySet() {
        // entrySet, keySet and values are views backed by the map, so removals through them change
        // this configuration.
        return mValues.entrySet();
    }

    /**
     * @inheritDoc
     */
    public Object get(Object obj) {
        return mValues.get(obj);
    }

    /**
     * @inheritDoc
     */
    public boolean getBooleanValue(Object key, boolean defaultValue) {
        return ConfigurationUtils.getBooleanValue(this, key, defaultValue);
    }

    /**
     * @inheritDoc
     */
    public Integer getIntegerValue(Object key, Integer defaultValue) {
        return ConfigurationUtils.getIntegerValue(this, key, defaultValue);
    }

    /**
     * @inheritDoc
     */
    public String getStringValue(Object key, String defaultValue) {
        return ConfigurationUtils.getStringValue(this, key, defaultValue);
    }

    /**
     * @inheritDoc
     */
    public String[] getStringArrayValue(Object key, String [] defaultValue) {
        return ConfigurationUtils.getStringArrayValue(this, key, defaultValue);
    }

    /**
     * @inheritDoc
     */
    public Object[] getArrayValue(Object key, Object[] defaultValue) {
        return ConfigurationUtils.getArrayValue(this, key, defaultValue);
    }

    /**
     * @inheritDoc
     */
    public boolean isEmpty() {
        return mValues.isEmpty();
    }

    /**
     * @inheritDoc
     */
    public Set keySet() {
        return mValues.keySet();
    }

    /**
     * @inheritDoc
     */
    public Object put(Object key, Object value) {
        return mValues.put(key, value);
    }

    /**
     * @inheritDoc
     */
    public void putAll(Map map) {
        mValues.putAll(map);
    }

    /**
     * @inheritDoc
     */
    public Object remove(Object obj) {
        return mValues.remove(obj);
    }

    /**
     * @inheritDoc
     */
    public int size() {
        return mValues.size();
    }

    /**
     * @inheritDoc
     */
    public Collection values() {
        return mValues.values();
    }

    /**
     * @inheritDoc
     */
    public Object clone() {
        try {
            ConfigurationImpl result = (ConfigurationImpl) super.clone();
            // The map is copied, so puts on the clone do not affect this instance, but the value
            // objects themselves are shared.
            result.mValues = (HashMap) mValues.clone();
            return result;
        } catch (CloneNotSupportedException e) {
            // returns null if cloning is not supported
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public int getStreamParseableId() {
        return 27;
    }

    /**
     * {@inheritDoc}
     */
    public void readFromStreamParser(StreamParser parser)
            throws StreamParserException {
        // Reads a count followed by key/value string pairs. Values always come back as String, for
        // example Boolean.TRUE arrives as "true". Existing entries are kept.
        int count = parser.readIntData();
        for (int i = 0; i < count; ++i) {
			String key = parser.readStringData();
			String value = parser.readStringData(); 
			put(key, value);
		}
    }

    /**
     * {@inheritDoc}
     */
    public void writeToStreamParser(StreamParser parser)
            throws StreamParserException {
		// The count must be written before the entries, so the keys are scanned twice, and only
		// keys whose string form starts with "appData" are counted.
		int count = 0;
		Iterator keys = keySet().iterator();
		while (keys.hasNext()) {
			String key = String.valueOf(keys.next());
			if (key.startsWith("appData")) { 
				count++;
			}
		}
		parser.writeIntData(count);
		if (count > 0) {
			keys = keySet().iterator();
			while (keys.hasNext()) {
				Object k = keys.next();
				String key = String.valueOf(k);
				if (key.startsWith("appData")) { 
					Object v = get(k);
					// A null value is written as a null string.
					String value = (v == null) ? null : v.toString();
					parser.writeStringData(key);
					parser.writeStringData(value); 
				}
			}
		}
    }

}
