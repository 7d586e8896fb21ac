package de.dorrevia.mtext.util.options;

import java.util.BitSet;

/**
 * Implementation of {@link ConfigurationOption} for boolean array (flags). The value itself is a string value with '1' character for <i>true</i>
 * flags and '0' for <i>false</i>.
 */
public class BooleanArrayOption extends Option implements Cloneable {
    /**
     * Bit i holds flag i. Bits never set read as false, so the array has no fixed length.
     */
    private BitSet mValue;

    /**
     * Create a boolean array option that is not stored in a {@link OptionStorage}.
     * 
     * @see Option#Option(String, String)
     */
    public BooleanArrayOption(String name, String description, String value) {
        super(name, description);
        // The BitSet must exist before setValue runs, because setValue writes into it bit by bit.
        mValue = new BitSet();
        setValue(value);
    }

    /**
     * Create a boolean array option that is not stored in a {@link OptionStorage}.
     * 
     * @see Option#Option(String, String, boolean)
     */
    public BooleanArrayOption(String name, String description, boolean persistent, String value) {
        super(name, description, persistent);
        mValue = new BitSet();
        setValue(value);
    }

    /**
     * Create a boolean array option that is stored in the given context section with the given key (if not <i>null</i>).
     * 
     * @see Option#Option(String, String, String[], String)
     */
    public BooleanArrayOption(String name, String description, String[] contextSection, String contextKey, String value) {
        super(name, description, contextSection, contextKey);
        mValue = new BitSet();
        setValue(value);
    }

    /**
     * Create a boolean array option that is stored in the given context section with the given key (if not <i>null</i>).
     * 
     * @see Option#Option(String, String, String[], String, boolean)
     */
    public BooleanArrayOption(String name, String description, String[] contextSection, String contextKey, boolean persistent, String value) {
        super(name, description, contextSection, contextKey, persistent);
        mValue = new BitSet();
        setValue(value);
    }

    /**
     * Get current value represented by '0' and '1' characters for the current boolean values.
     * 
     * @see de.dorrevia.mtext.util.options.ConfigurationOption#getValueAsObject()
     */
    @Override
    public Object getValueAsObject() {
        StringBuffer result = new StringBuffer();
        // BitSet.length() is the highest set bit plus one, so trailing false flags are dropped:
        // "0110" reads back as "011", and all false gives an empty string.
        for (int i = 0; i < mValue.length(); ++i) {
            result.append((isValue(i)) ? '1' : '0');
        }
        return result.toString();
    }

    /**
     * Load the flags from the context. The current flags are kept if the key is not found.
     */
    @Override
    protected void loadFromContext(IContext context, String[] contextSection, String contextKey, boolean defaultValue) {
        // A null default tells a missing key apart from a stored value.
        String value = context.getString(contextSection, contextKey, null);
        if (value != null) {
            setValue(value);
        }
    }

    /**
     * Set the value of the flag array. The <i>value</i> parameter might be a boolean array or a string where each character is one flag. The
     * method does nothing if the <i>value</i> parameter is not comprehensible.
     * 
     * @see de.dorrevia.mtext.util.options.ConfigurationOption#setValue(java.lang.Object)
     */
    @Override
    public void setValue(Object value) {
        if (value instanceof boolean[] bv) {
            mValue.clear();
            for (int i = 0; i < bv.length; ++i) {
                setValue(i, bv[i]);
            }
            return;
        }
        if (value instanceof String sv) {
            // Any character other than '1' clears its flag. Flags at or beyond the length of the
            // new value are cleared, so "111" followed by "0" leaves all flags false.
            mValue.clear();
            for (int i = 0; i < sv.length(); ++i) {
                setValue(i, sv.charAt(i) == '1');
            }
            return;
        }
    }

    public boolean isValue(int index) {
        return mValue.get(index);
    }

    public void setValue(int index, boolean value) {
        if (value)
            mValue.set(index);
        else
            mValue.clear(index);
    }

    @Override
    public Object clone() {
        BooleanArrayOption result = (BooleanArrayOption)super.clone();
        // The BitSet is mutable, so the clone gets its own copy rather than sharing flags with the
        // original.
        result.mValue = (BitSet)mValue.clone();
        return result;
    }
}
