/*
 * Holds a duration as a long in the units of the constants below, 1000 per second, and converts it
 * to and from text such as "1h30m5s". setValue takes a Number as is or parses a string,
 * getValueAsObject renders the text form, and loadFromContext re-reads the context string with the
 * current text as default. mDefaultUnit only scales strings that have no unit letter.
 */
package de.dorrevia.mtext.util.options;

public class TimeOption extends Option {
    public static final int SECS = 1000;
    public static final long HOURS = 60 * 60 * SECS;
    public static final long MINS = 60 * SECS;

    private long mValue;
    private final long mDefaultUnit;

    public TimeOption(String name, String description, boolean persistent, long unit, long value) {
        super(name, description, persistent);
        mDefaultUnit = unit;
        mValue = value;
    }

    public TimeOption(String name, String description, boolean persistent, String[] contextSection, String contextKey, long unit, long value) {
        super(name, description, contextSection, contextKey, persistent);
        mDefaultUnit = unit;
        mValue = value;
    }

    @Override
    public void setValue(Object value) {
        if (value instanceof Number) {
            mValue = ((Number) value).longValue();
        }
        if (value instanceof String) {
            mValue = stringToValue((String) value);
        }
    }

    @Override
    public Object getValueAsObject() {
        return valueToString();
    }

    /**
     * Splits the value into whole hours, minutes and seconds and leaves out zero parts. For
     * 5405000 this gives h=1, then m=30 from 1805000, then s=5 from 5000, so "1h30m5s". A rest
     * below a second is dropped, so 1500 gives "1s".
     */
    private String valueToString() {
        if (mValue == 0) {
            return "0";
        }
        StringBuilder result = new StringBuilder();
        long v = mValue;
        long h = mValue / HOURS;
        if (h > 0) {
            result.append(h);
            result.append('h');
            v -= h * HOURS;
        }
        long m = v / MINS;
        if (m > 0) {
            result.append(m);
            result.append('m');
            v = v - m * MINS;
        }
        long s = v / SECS;
        if (s > 0) {
            result.append(s);
            result.append('s');
        }
        return result.toString();
    }

    /**
     * Digits build up part and spaces are skipped. Each unit letter adds part times its unit and
     * resets part, so "1h 30m" is 3600000 + 1800000. Any other character throws
     * IllegalArgumentException.
     */
    private long stringToValue(String value) {
        long result = 0;
        long part = 0;
        boolean hasUnits = false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == ' ') {
                continue;
            }
            if (c >= '0' && c <= '9') {
                part = part * 10 + (c - '0');
                continue;
            }
            hasUnits = true;
            switch (c) {
                case 'h':
                    result += part * HOURS;
                    break;
                case 'm':
                    result += part * MINS;
                    break;
                case 's':
                    result += part * SECS;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid time option value '" + value + "'");
            }
            part = 0;
        }
        // A string with unit letters must end in one, so "1h30" throws. A string of digits only is
        // scaled by mDefaultUnit, so "90" with MINS gives 5400000.
        if (hasUnits) {
            if (part != 0) {
                throw new IllegalArgumentException("Invalid time option value '" + value + "'");
            }
        } else {
            result = part * mDefaultUnit;
        }
        return result;
    }

    @Override
    protected void loadFromContext(IContext context, String[] contextSection, String contextKey, boolean defaultValue) {
        setValue(context.getString(contextSection, contextKey, valueToString()));
    }

    public long getValue() {
        return mValue;
    }

}
