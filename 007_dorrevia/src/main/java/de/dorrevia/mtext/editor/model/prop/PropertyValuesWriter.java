/*
 * Serializes a PropertyValues collection into a StringBuilder as " name=value" pairs, either in
 * full or as a delta against a caller-supplied current state. The three-argument write first scans
 * the current state for non-clone properties that are missing from the new set. It then visits
 * each new value, skips clone properties whose value matches the current one, and appends the rest
 * through writePropertyValue. Any value that differs is also recorded in the current state. The
 * result travels through the shared field mLastWritten, so one instance must not run two writes at
 * the same time.
 */
package de.dorrevia.mtext.editor.model.prop;

/**
 * Helper class for storing PropertyValues objects.
 */
public class PropertyValuesWriter
{
    /**
     * Reset at the start of every write call, since the two-argument form also delegates to the
     * three-argument one; it becomes true when a pair is counted as written or a property has
     * disappeared.
     */
    protected boolean mLastWritten;
    /**
     * When false, values whose isFromModel flag is set are never written.
     */
    private final boolean mWriteModelSetProps;

    public PropertyValuesWriter() {
        this(false);
    }

    public PropertyValuesWriter(boolean writeModelSetProps) {
        mWriteModelSetProps = writeModelSetProps;
    }

    public <T> boolean writePropertyValue(final StringBuilder result, final PropertyValue<T> value) {
        return writePropertyValue(result, value, null);
    }

    /**
     * A value is written only if three things hold: it is set or its formatter supports null; it
     * does not come from the model, unless model values are enabled; and its property writes
     * defaults, it is not the default, or a current value exists, so a delta still records a reset
     * back to the default. Returns true even when the NULL formatter suppresses the text, so the
     * caller still counts the value as written.
     */
    private <T> boolean writePropertyValue(final StringBuilder result, final PropertyValue<T> value, final PropertyValue<T> currentValue) {
        Property<T> property = value.getProperty();
        PropertyValueFormatter<T> valueFormatter = property.getValueFormatter();
        if ((value.isSet() || valueFormatter.supportsNull()) &&
                (mWriteModelSetProps || !value.isFromModel()) &&
                (property.isWriteDefault() || !value.isDefault() || currentValue != null)) {
            // don't store properties, that were never set and don't have a default value.
            if (PropertyValueFormatters.NULL != valueFormatter) {
                result.append(' ');
                result.append(property.getName());
                result.append('=');
                valueFormatter.format(result, value.getValue());
            }
            return true;
        }
        return false;
    }

    /**
     * Only clone properties can match, and only when a current value exists and both are unset, or
     * the current one is set and equals the new value.
     */
    private <T> boolean sameAsCurrent(final PropertyValue<T> value, final PropertyValue<?> currentValue) {
        Property property = value.getProperty();
        return property.isClone() && (currentValue != null) && (
                (!currentValue.isSet() && !value.isSet()) ||
                (currentValue.isSet() &&
                        currentValue.getValue().equals(value.getValue()))
        );
    }

    public void write(final StringBuilder result, final PropertyValues propertyValues) {
        write(result, propertyValues, null);
    }

    /**
     * Returns true if anything was appended or a non-clone property vanished compared with
     * currentState; with null currentState every value is treated as different.
     */
    public boolean write(final StringBuilder result, final PropertyValues propertyValues, final PropertyValues currentState) {
        mLastWritten = false;
        if (currentState != null)
        {
            currentState.each(new PropertyValues.PropertyValueAction()
            {
                public void run(PropertyValue value)
                {
                    //noinspection unchecked
                    Property property = value.getProperty();
                    // A removed property only sets the flag; nothing is appended for it.
                    if (!property.isClone() && (propertyValues.get(property) == null)) {
                        // property not present anymore
                        mLastWritten = true;
                    }
                }
            });
        }
        propertyValues.each(new PropertyValues.PropertyValueAction()
        {
            public void run(final PropertyValue value)
            {
                //noinspection unchecked
                PropertyValue<?> currentValue = currentState != null ? currentState.get(value.getProperty()) : null;
                boolean sameAsCurrent = sameAsCurrent(value, currentValue);
                boolean propWritten = false;
                if (!sameAsCurrent)
                    propWritten = writePropertyValue(result, value, currentValue);
                // The new value replaces the current one whenever they differ, even if
                // writePropertyValue chose not to append it, so the next delta compares against
                // it.
                if (!sameAsCurrent && (currentState != null)) {
                    currentState.set(value.getProperty(), value);
                }
                // OR-ing keeps a true set by an earlier value or by a removal.
                mLastWritten |= propWritten;
            }
        });
        return mLastWritten;
    }
}
