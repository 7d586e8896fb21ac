/*
 * Keeps a toolbar location as an option value and starts from a shared default, with no points and
 * not floating, when it is given null. A value can arrive as a ToolbarLocation object or as a
 * string. A string is parsed piece by piece on top of the current value, so any part it leaves out
 * keeps its previous setting. loadFromContext reads a string from the context, with the current
 * value's string form as the fallback, and passes it to setValue only when it is non-empty.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.util.options.BooleanOption;
import de.dorrevia.mtext.util.options.IContext;
import de.dorrevia.mtext.util.options.Option;

/**
 * Represents a {@link ToolbarLocation} value
 */
public class ToolbarLocationOption extends Option {

    /**
     * Both storing constructors fall back to this one shared instance when initialValue is null,
     * so mValue starts out non-null.
     */
    private static final ToolbarLocation DEFAULT_LOCATION =
                new ToolbarLocation(null, null, false);

    private ToolbarLocation mValue;

    public ToolbarLocationOption(final String name, final String description,
                final ToolbarLocation initialValue) {
        this(name, description, true, initialValue);
    }

    public ToolbarLocationOption(final String name, final String description,
                final boolean persistent, final ToolbarLocation initialValue) {
        super(name, description, persistent);
        mValue = initialValue == null ? DEFAULT_LOCATION : initialValue;
    }

    public ToolbarLocationOption(final String name, final String description,
                final String[] contextSection, final String contextKey,
                final ToolbarLocation initialValue) {
        this(name, description, contextSection, contextKey, true, initialValue);
    }

    public ToolbarLocationOption(final String name, final String description,
                final String[] contextSection, final String contextKey,
                final boolean persistent, final ToolbarLocation initialValue) {
        super(name, description, contextSection, contextKey, persistent);
        mValue = initialValue == null ? DEFAULT_LOCATION : initialValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getValueAsObject() {
        return mValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadFromContext(final IContext context, final String[] contextSection,
                final String contextKey, final boolean defaultValue) {
        // When no value is stored, the fallback is the empty string, and that empty result is
        // skipped below.
        final String value = context.getString(contextSection, contextKey,
                    mValue == null ? "" : mValue.toString());
        if (value.length() > 0) {
            setValue(value);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setValue(final Object value) {
        // Values of any other type are ignored and leave mValue unchanged.
        if (value instanceof ToolbarLocation) {
            mValue = (ToolbarLocation) value;
        } else if (value instanceof String) {
            // Seed each field from the current value so that segments missing from the string keep
            // their old settings.
            boolean bFloating = mValue == null ? false : mValue.isFloating();
            Point dockedLocation = mValue == null ? null : mValue.getDockedLocation();
            Point floatingLocation = mValue == null ? null : mValue.getFloatingLocation();
            String sValue = (String) value;
            if (sValue.length() == 0) {
                return;
            }
            // The string is read as up to three ';'-separated segments: flag, floating point,
            // docked point. For "f;P1;P2" the flag comes from f, the floating point from P1 and
            // the docked point from P2. For "f;P1" only the flag and the floating point change.
            // With no ';' the whole string is taken as the floating point.
            int nIdx = sValue.indexOf(';');
            if (nIdx > -1) {
                bFloating = BooleanOption.evaluate(sValue.substring(0, nIdx), bFloating);
                sValue = sValue.substring(nIdx + 1);
            }
            nIdx = sValue.indexOf(';');
            if (nIdx > -1) {
                floatingLocation = PointOption.evaluate(sValue.substring(0, nIdx), floatingLocation);
                sValue = sValue.substring(nIdx + 1);
                dockedLocation = PointOption.evaluate(sValue, dockedLocation);
            } else {
                floatingLocation = PointOption.evaluate(sValue, floatingLocation);
            }
            // A new ToolbarLocation is built rather than changing the old one; the arguments go in
            // the order floating, docked, flag.
            mValue = new ToolbarLocation(floatingLocation, dockedLocation, bFloating);
        }
    }

    /**
     * Returns the value of the option
     */
    public ToolbarLocation getValue() {
        return mValue;
    }
}
