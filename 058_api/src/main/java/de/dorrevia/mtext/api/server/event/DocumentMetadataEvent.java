package de.dorrevia.mtext.api.server.event;

import java.util.Iterator;
import java.util.Properties;

/**
 * An event created if metadata of a document were updated
 * 
 */
public interface DocumentMetadataEvent extends DocumentEvent
{
    /** Retrieves the properties. */
    public Properties getProperties();

    /** Retrieves the names of the properties. */
    public Iterator<String> getKeyNames();

    /**
     * Retrieves the values for a given property.
     * 
     * @param key
     *            Name of the property. Must be not null.
     * 
     * @return The (single or multiple) values for the given property.
     */
    public Iterator<String> getValues(String key);

    /**
     * Returns the number of values of the given property.
     * 
     * @param key
     *            Name of the property. Must be not null.
     * 
     * @return Number of values of the given property.
     */
    public int getValueCount(String key);

    /**
     * Returns a given value of a property.
     * 
     * @param idx
     *            Index of the value to return, valid values are 0..(count-1).
     * 
     * @param key
     *            Name of the property to return the value for.
     *
     * @return The requested value.
     */
    public String getValue(int idx, String key);

    /**
     * Returns the value for the given property.
     * 
     * @param key
     *            Name of the property to query. Must be not null.
     * 
     * @return The value of the given property, may return null.
     */
    public String getSingleValue(String key);
}
