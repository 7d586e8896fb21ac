package de.dorrevia.mtext.tonic.utils.shared;

/**
 * A key with its value, e.g. one request parameter for {@link Utils#createParamsMap(KeyValuePair...)}.
 */
public class KeyValuePair<K, V> {

    private final K mKey;

    private final V mValue;

    public KeyValuePair(K key, V value) {
        mKey = key;
        mValue = value;
    }

    public K getKey() {
        return mKey;
    }

    public V getValue() {
        return mValue;
    }
}
