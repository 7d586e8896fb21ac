package de.dorrevia.mtext.api.editor;

/**
 * Immutable association of a key with a value and a scope.
 *
 */
public class KeyValuePair implements Cloneable {

    /** The reference key for the model name. */
    public static final String MODELREF_KEY_NAME = "MT-MODELREF";
    
    /** The key-value-pair scope. */
    public enum KeyScope {

        /** The scope is the whole print job. */
        JOB {

            // Scopes print in lower case; name() still yields the upper-case constant.
            @Override
            public String toString() {
                return "job";
            }

        },

        /** The scope is the current document. */
        DOCUMENT {

            @Override
            public String toString() {
                return "document";
            }

        },

        /** The scope is the current page. */
        PAGE {

            @Override
            public String toString() {
                return "page";
            }

        },

        /** The scope is a document group. */
        GROUP {

            @Override
            public String toString() {
                return "group";
            }

        }

    };

    private final String mKey;
    private final String mValue;
    private final KeyScope mScope;

    /**
     * Creates a new immutable key-value pair with the given key and value and
     * the document scope.
     *
     * @param key The key.
     * @param value The value, can be <code>null</code>.
     */
    public KeyValuePair(String key, String value) {
        // Pairs created without a scope belong to the document.
        this(key, value, KeyScope.DOCUMENT);
    }

    /**
     * Creates a new immutable key-value pair with the given key, value and
     * scope.
     *
     * @param key The key.
     * @param value The value, can be <code>null</code>.
     * @param scope The key's scope.
     */
    public KeyValuePair(String key, String value, KeyScope scope) {
        mKey = key;
        mValue = value;
        mScope = scope;
    }

    /**
     * Returns the key-value pair's key.
     *
     * @return The key.
     */
    public String getKey() {
        return mKey;
    }

    /**
     * Returns the key-value pair's value, can be <code>null</code>.
     *
     * @return The value.
     */
    public String getValue() {
        return mValue;
    }

    /**
     * Returns the key-value pair's scope.
     *
     * @return The key's scope.
     */
    public KeyScope getScope() {
        return mScope;
    }

    @Override
    public String toString() {
        return "key=" + mKey + ", value=" + mValue + ", scope=" + mScope;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null field adds 0, matching equals, which treats two nulls as equal.
        result = prime * result + (mKey == null ? 0 : mKey.hashCode());
        result = prime * result + (mScope == null ? 0 : mScope.hashCode());
        result = prime * result + (mValue == null ? 0 : mValue.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class match, so an instance of a subclass never equals a plain pair.
        if (getClass() != obj.getClass())
            return false;
        KeyValuePair other = (KeyValuePair) obj;
        if (mKey == null) {
            if (other.mKey != null)
                return false;
        } else if (!mKey.equals(other.mKey))
            return false;
        // Enum constants are singletons, so identity comparison is enough and handles null.
        if (mScope != other.mScope)
            return false;
        if (mValue == null) {
            if (other.mValue != null)
                return false;
        } else if (!mValue.equals(other.mValue))
            return false;
        return true;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Builds a new pair instead of calling super.clone(). It never throws, and it always
        // returns a plain KeyValuePair.
        return new KeyValuePair(mKey, mValue, mScope);
    }

}
