package de.dorrevia.mtext.fop.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * This is a specialized map, which can also be used as an array, since all values can be retrieved and manipulated
 * by providing the corresponding index of a value.
 */
public class ArrayMap<K,V> extends HashMap<K,V>
{
    /**
     * Holds the map's values in the order they were last put, kept in step with the map by every
     * overriding mutator.
     */
    private final ArrayList<V> mValues = new ArrayList<V>();

    public ArrayMap()
    {
    }


    public ArrayMap(ArrayMap<K,V> m)
    {
        putAll(m);
    }


    @Override
    public V put(K key, V value)
    {
        // The value the key held so far leaves the list. Removing an equal value first keeps it
        // once in the list and moves it to the end, so the latest put decides its index.
        if (containsKey(key))
        {
            mValues.remove(get(key));
        }
        mValues.remove(value); // fix duplicated values
        mValues.add(value);

        return super.put(key, value);
    }


    @Override
    public void putAll(Map<? extends K,? extends V> m)
    {
        for (K key : m.keySet())
        {
            if (containsKey(key))
            {
                mValues.remove(get(key));
            }
        }
        mValues.removeAll(m.values()); // fix duplicated values
        mValues.addAll(m.values());

        super.putAll(m);
    }


    @Override
    public ArrayList<V> values()
    {
        // The internal list itself is returned, not a copy.
        return mValues;
    }


    @Override
    public void clear()
    {
        mValues.clear();

        super.clear();
    }


    @Override
    public V remove(Object key)
    {
        V value = super.remove(key);
        if (null != value)
        {
            mValues.remove(value);
        }

        return value;
    }


    @Override
    public ArrayMap clone()
    {
        return new ArrayMap<>(this);
    }
}
