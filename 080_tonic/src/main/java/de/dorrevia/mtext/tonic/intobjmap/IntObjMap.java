package de.dorrevia.mtext.tonic.intobjmap;

import java.util.Iterator;

/**
 * A map from primitive int keys to object values. Any int is a key and null is allowed as a value,
 * so containsKey is needed to tell a null mapping from an absent one. put, remove, putAll and
 * clear may be unsupported. Callers can check isImmutable first; SingletonIntObjMap, for example,
 * throws UnsupportedOperationException from all four. Iterators hand out keys boxed as Integer,
 * and neither iterator supports remove in the shown implementations. keysIteratorSorted yields
 * keys in ascending numeric order, so negative keys come before 0. Iterating while the map is
 * modified is undefined.
 */
public interface IntObjMap {

    /**
     * Returns the value to which the specified key is mapped,
     * or null if this map contains no mapping for the key.
     *
     * <p>A return value of {@code null} does not <i>necessarily</i>
     * indicate that the map contains no mapping for the key; it's also
     * possible that the map explicitly maps the key to {@code null}.
     * The {@link #containsKey} operation may be used to
     * distinguish these two cases.
     *
     * @see #put(int, Object)
     */
    public Object get(int pKey);

    /**
     * Associates the specified value with the specified key in this map
     * (optional operation).  If the map previously contained a mapping for
     * the key, the old value is replaced by the specified value.  (A map
     * <tt>m</tt> is said to contain a mapping for a key <tt>k</tt> if and only
     * if {@link #containsKey(int) m.containsKey(k)} would return
     * <tt>true</tt>.)
     *
     * @param pKey key with which the specified value is to be associated
     * @param pValue value to be associated with the specified key
     * @return the previous value associated with <tt>key</tt>, or
     *     <tt>null</tt> if there was no mapping for <tt>key</tt>.
     *     (A <tt>null</tt> return can also indicate that the map
     *     previously associated <tt>null</tt> with <tt>key</tt>,
     *     if the implementation supports <tt>null</tt> values.)
     */
    public Object put(int pKey, Object pValue);

    /**
     * Removes the mapping for a key from this map if it is present
     * (optional operation).
     *
     * <p>Returns the value to which this map previously associated the key,
     * or <tt>null</tt> if the map contained no mapping for the key.  If this map
     * permits null values, then a return value of <tt>null</tt> does not
     * <i>necessarily</i> indicate that the map contained no mapping for the
     * key; it's also possible that the map explicitly mapped the key to
     * <tt>null</tt>.
     *
     * @param pKey key whose mapping is to be removed from the map
     * @return the previous value associated with <tt>key</tt>, or
     *     <tt>null</tt> if there was no mapping for <tt>key</tt>.
     */
    public Object remove(int pKey);

    /**
     * Returns the number of key-value mappings in this map.
     *
     * @return the number of key-value mappings in this map
     */
    public int size();

    /**
     * Copies all of the mappings from the specified map to this map
     * (optional operation).  The effect of this call is equivalent to that
     * of calling {@link #put(int, Object) put(k, v)} on this map once
     * for each mapping from key <tt>k</tt> to value <tt>v</tt> in the
     * specified map.  The behavior of this operation is undefined if the
     * specified map is modified while the operation is in progress.
     *
     * @param pMap mappings to be stored in this map
     */
    public void putAll(IntObjMap pMap);

    /**
     * Returns an iterator over the keys of this map.
     * The elements are returned in no particular order.
     */
    public Iterator<Integer> keysIterator();

    /**
     * Returns an iterator over the keys of this map in ascending order.
     */
    public Iterator<Integer> keysIteratorSorted();

    /**
     * Returns <tt>true</tt> if this map contains a mapping for the
     * specified key.
     *
     * @param key key whose presence in this map is to be tested
     * @return <tt>true</tt> if this map contains a mapping for the specified
     *     key
     */
    public boolean containsKey(int key);

    /**
     * Removes all of the mappings from this map (optional operation).
     * The map will be empty after this call returns.
     */
    public void clear();

    /**
     * Returns, if this objmap is immutable.
     *
     * @return true if this obj map is immutable, false if this obj map is mutable.
     */
    public boolean isImmutable();
}
