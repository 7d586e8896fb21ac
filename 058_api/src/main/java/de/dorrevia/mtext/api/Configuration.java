package de.dorrevia.mtext.api;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Configuration is a thread safe collection of name-values pairs.
 *
 */

public interface Configuration extends Map, Cloneable {
    /**
     * @throws ClassCastException
     *             if the key is of an inappropriate type.
     * @throws NullPointerException
     *             if the key is <tt>null</tt> and this configuration does not
     *             not permit <tt>null</tt> keys (optional).
     */
    @Override
    public boolean containsKey(Object key)
        throws ClassCastException, NullPointerException;
    
    @Override
    public boolean containsValue(Object value);
    
    
    /**
     * @throws  ClassCastException
     *            if the key is of an inappropriate type.
     * @throws  NullPointerException 
     *            if the key is <tt>null</tt> and this map does not
     *            not permit <tt>null</tt> keys.
     */
    @Override
    public Object get(Object key)
        throws ClassCastException, NullPointerException;
    
    /**
     * @throws  IllegalArgumentException 
     *            if some aspect of this key or value prevents it from being
     *            stored in this map.
     * @throws  NullPointerException 
     *            if the key or value is <tt>null</tt> and this map does not
     *            not permit <tt>null</tt> keys or values.
     */
    @Override
    public Object put(Object key, Object value) 
    throws ClassCastException, IllegalArgumentException, NullPointerException;

    /**
     * @throws  ClassCastException
     *            if the key is of an inappropriate type.
     * @throws  NullPointerException 
     *            if the key is <tt>null</tt> and this map does not
     *            not permit <tt>null</tt> keys.
     */
    @Override
    public Object remove(Object key)
    	throws ClassCastException, NullPointerException;
    /**
     * @throws  IllegalArgumentException 
     *            if some aspect of the class of one of the keys or values
     *            prevents it from being stored in this map.
     * @throws  NullPointerException 
     *            if the specified map is null, or if this map
     *            does not permit null keys or values, and the
     *            specified map contains null keys or values.
     */
    @Override
    public void putAll(Map map);
    
    /**
     * A clone made before clear keeps its entries, because clone copies the map while sharing the
     * key and value objects.
     */
    @Override
    public void clear();    

    /**
     * Raw types, since Configuration extends the raw Map. Elements must be cast, for example to
     * String keys, before use.
     */
    @Override
    public Set keySet();
    
    @Override
    public Collection values();
    
    @Override
    public Set entrySet();
    
    /**
     * Redeclared with the Map contract. Two configurations with equal entries are equal and must
     * return equal hash codes, whatever the implementing class.
     */
    @Override
    public boolean equals(Object obj);
    
    @Override
    public int hashCode();
    /**
     * Returns a clone of this map.  The copy will contain references to the
     * same key-value pairs as the original.
     *
     * @return a clone of this Map.
     */
    public Object clone();
    /**
     * Returns a <code>String</code> representation of this map.
     *
     * @return a String representation of this map.
     */
    @Override
    public String toString();    
}
