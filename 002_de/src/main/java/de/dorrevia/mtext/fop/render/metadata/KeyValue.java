package de.dorrevia.mtext.fop.render.metadata;

/**
 * Value for metadata item with metadata type indifferent nullable information.
 */
public class KeyValue
{
    /**
     * Text and empty flag are independent. A value can carry static text and still be flagged
     * empty when none of its variables expanded.
     */
    private final String mValue;
    private final boolean mEmpty;

    /**
     * Constructs a key value with the given value text and the practical not set state.
     *
     * @param value  the value string
     * @param empty  whether the value is practically empty
     */
    public KeyValue(String value, boolean empty)
    {
        mValue = value;
        // Both fields are final; an instance never changes after construction.
        mEmpty = empty;
    }

    /**
     * Return the value text.
     *
     * @return the value text
     */
    public String getValue()
    {
        return mValue;
    }

    /**
     * Return the value practically empty information.
     *
     * <p>Values for the metadata items can be constructed e.g. of Variables,
     * which are holding non-value (like an empty string or even the <code>null</code> object)
     * and/or static text (containing e.g. white spaces).<br/>
     * This indicates, that the metadata should be treaten as not set.</p>
     *
     * @return whether the value is practically empty
     */
    public boolean isEmpty()
    {
        return mEmpty;
    }

}
