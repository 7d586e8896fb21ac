package de.dorrevia.mtext.format.datamapping;

import java.util.Locale;
import java.util.Objects;

/**
 * Maps boolean values to display titles for output, and titles back to Boolean when parsing.
 */
public class BooleanValueFormat extends AbstractValueFormat {

    /**
     * Construction with the titles used for TRUE boolean value and the titles
     * used for FALSE
     * boolean value, respectively.
     *
     * @param trueValue  The value used for format a boolean TRUE value.
     * @param falseValue The value used for format a boolean FALSE value.
     */
    public BooleanValueFormat(String trueValue, String falseValue) {
        mTrueValue = trueValue;
        mFalseValue = falseValue;
    }

    protected BooleanValueFormat(BooleanValueFormat format) {
        super(format);
        mTrueValue = format.mTrueValue;
        mFalseValue = format.mFalseValue;
    }

    /**
     * A null title is never matched by parse. Format returns null for that boolean value.
     */
    private String mTrueValue;
    private String mFalseValue;

    /**
     * Returns the title for boolean TRUE.
     *
     * @return The field title for boolean TRUE.
     */
    public String getTrueValue() {
        return mTrueValue;
    }

    /**
     * Returns the title for boolean FALSE.
     *
     * @return The field title for boolean FALSE.
     */
    public String getFalseValue() {
        return mFalseValue;
    }

    /**
     * Sets the title for boolean FALSE.
     *
     * @param falseValue The field title for boolean FALSE.
     */
    public void setFalseValue(String falseValue) {
        mFalseValue = falseValue;
    }

    /**
     * Sets the title for boolean TRUE.
     *
     * @param trueValue The field title for boolean TRUE.
     */
    public void setTrueValue(String trueValue) {
        mTrueValue = trueValue;
    }

    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((mFalseValue == null) ? 0 : mFalseValue.hashCode());
        result = prime * result + ((mTrueValue == null) ? 0 : mTrueValue.hashCode());
        return result;
    }

    public boolean equals(Object obj) {
        if (!super.equals(obj))
            return false;
        if (!(obj instanceof BooleanValueFormat))
            return false;
        BooleanValueFormat format = (BooleanValueFormat) obj;
        return Objects.equals(mTrueValue, format.mTrueValue) && Objects.equals(mFalseValue, format.mFalseValue);
    }

    public static BooleanValueFormat createInputDefault() {
        return new BooleanValueFormat(Boolean.TRUE.toString(), Boolean.FALSE.toString());
    }

    public static BooleanValueFormat createOutputDefault() {
        // Output default: true is shown as "X" and false as an empty string. Parsing with this
        // format turns an empty string into FALSE.
        return new BooleanValueFormat("X", "");
    }

    /**
     * Converts a given display text into a boolean value if it equals
     * (ignoring case) the text for TRUE or for FALSE, otherwise returns the text unchanged.
     */
    public Object parse(String value) {
        String trueValue = getTrueValue();
        String falseValue = getFalseValue();
        // The TRUE title is checked first, so if both titles are equal ignoring case, the value
        // parses to TRUE. A null value matches neither title and is returned unchanged.
        if (trueValue != null && trueValue.equalsIgnoreCase(value))
            return Boolean.TRUE;
        if (falseValue != null && falseValue.equalsIgnoreCase(value))
            return Boolean.FALSE;
        return value;
    }

    /**
     * Returns the display text for a given boolean value.
     *
     */
    public String format(String value, Locale locale) {
        // If deserializeBoolean yields null, the input is returned as it is instead of a title.
        Boolean b = DataModelNodeValueSerializer.deserializeBoolean(value);
        return b != null ?
                    b ? getTrueValue() : getFalseValue() : value;
    }

    /**
     * Uses the same titles as createInputDefault, but as a separate new instance.
     */
    public static AbstractValueFormat createSettingsOutput() {
        return new BooleanValueFormat(Boolean.TRUE.toString(), Boolean.FALSE.toString());
    }

    public AbstractValueFormat clone() {
        BooleanValueFormat result = new BooleanValueFormat(this);
        return result;
    }

}
