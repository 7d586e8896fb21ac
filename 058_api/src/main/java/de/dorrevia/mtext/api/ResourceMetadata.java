package de.dorrevia.mtext.api;

import java.util.Iterator;

/**
 * Stores resource-type-specific metadata.
 *
 */
public interface ResourceMetadata {

    /**
     * Get the list of all metadata key names contained in this resource metadata.
     *
     * @return list of key names
     */
    Iterator<String> getKeyNames();

    /**
     * Get the list of metadata values for a resource's key. There can be several
     * values set for a key.
     *
     * @param name the key name
     * @return list of values as strings
     */
    Iterator<String> getValues(String name);

    /**
     * Get the number of metadata values for a resource's key. This method can be used to
     * access the individual values using {@link #getValue(int, String)}.
     *
     * @param name the key name
     * @return number of values
     */
    int getValueCount(String name);

    /**
     * Get a metadata value for a resource's key.
     *
     * @param index index of value to access
     * @param name  the key name
     * @return the value or null if not set
     */
    String getValue(int index, String name);

    /**
     * Get the metadata value for a resource's key that is supposed to be single-valued.
     *
     * @param name the key name
     * @return the value or null if not set
     */
    String getSingleValue(String name);

    /**
     * Set the single metadata value for a resource's key.
     *
     * @param name  the key name
     * @param value the value or <code>null</code> if value shall be unset
     */
    void setValue(String name, String value);

    /**
     * Set the multiple metadata values for a resource's key.
     *
     * @param name   the key name
     * @param values list of values or <code>null</code>
     */
    void setValues(String name, String[] values);

    /**
     * Set the multiple metadata values for a resource's key, taken from the given iterator.
     *
     * @param name   the key name
     * @param values values or <code>null</code>
     */
    void setValues(String name, Iterator<String> values);

    /**
     * Removes the metadata value for a resource's key.
     *
     * @param name the key name
     */
    void remove(String name);
}
