package de.dorrevia.mtext.format.datamapping;

import de.dorrevia.mtext.util.StringUtilities;

import java.util.Locale;

/**
 * Abstract representation of a value format.
 *
 */
public abstract class AbstractValueFormat {
    /**
     * -1 means unspecified. Any other value holds bit flags from LiteralEscaper.
     */
    protected int mEscapeOptions = -1;
    protected boolean mUseDefaultEscapeOptions = true;

    /**
     * When set, the value is computed from this script.
     */
    protected String mScript = null;

    public AbstractValueFormat() {

    }

    /**
     * Copy constructor used by the clone() implementations of subclasses. It copies every base
     * field.
     */
    protected AbstractValueFormat(AbstractValueFormat format) {
        mEscapeOptions = format.mEscapeOptions;
        mUseDefaultEscapeOptions = format.mUseDefaultEscapeOptions;
        mScript = format.mScript;
    }

    /**
     * Parses the value given according to this instances settings.
     *
     * @param value The value to be parsed.
     * @return The object encoded in the value.
     */
    public abstract Object parse(String value);

    /**
     * Formats the value object into a string according to this instance's settings.
     *
     * @param value  The value to be formatted.
     * @param locale A locale for extra parameters.
     * @return The value object formatted as a string.
     */
    public abstract String format(String value, Locale locale);

    /**
     * Returns the options indicating how the value should be escaped before being processed.
     *
     * @return The escape options composed from bit flags defined in {@link de.dorrevia.mtext.format.datamapping.LiteralEscaper}
     *         , <code>-1</code> if unspecified.
     */
    public int getEscapeOptions() {
        return mEscapeOptions;
    }

    /**
     * Defines how to escape a literal value before formatting it.
     *
     * @param escapeOptions The bit flags defined in {@link de.dorrevia.mtext.format.datamapping.LiteralEscaper}, or
     *                      <code>-1</code> if unspecified.
     */
    public void setEscapeOptions(int escapeOptions) {
        mEscapeOptions = escapeOptions;
    }

    /**
     * Return true, if the text value of this data model node is computed
     * from the script expression instead using static content.
     *
     * @return True when this data model node's value is script generated.
     */
    public boolean isComputed() {
        return !StringUtilities.isEmpty(mScript);
    }

    /**
     * Returns the script used to compute this object's value.
     *
     * @return The script generating this object's value.
     */
    public String getScript() {
        return mScript;
    }

    /**
     * Returns a hash code based on class, script and escape options.
     *
     * @return The hash code of this instance.
     */
    public int hashCode() {
        final int prime = 31;
        // The class hash is included to match equals, which requires exactly the same class.
        int result = getClass().hashCode();
        // While default escape options are in use, the stored options count as -1. This stays
        // consistent with equals because equal instances share both fields.
        result = prime * result + (!mUseDefaultEscapeOptions ? mEscapeOptions : -1);
        result = prime * result + ((mScript == null) ? 0 : mScript.hashCode());
        return result;
    }

    /**
     * Each subclass returns an instance of its own type, built with the copy constructor or its
     * own fields.
     */
    public abstract AbstractValueFormat clone();

    /**
     * Sets the script used to compute this object's value.
     *
     * @param script The script definition.
     */
    public void setScript(String script) {
        mScript = script;
    }

    /**
     * Returns true, if this format is to use the default escape option for
     * the leaf described by it.
     *
     * @return The value of this instance's <code>useDefaultEscapeOptions</code> setting..
     */
    public boolean isUseDefaultEscapeOptions() {
        return mUseDefaultEscapeOptions;
    }

    /**
     * Set to true, the default escape options of the leaf described by this format
     * will be used for escaping. Otherwise the escape options
     * set in the format are used.
     *
     * @param useDefaultEscapeOptions The new value of this instance's <code>useDefaultEscapeOptions</code> setting..
     */
    public void setUseDefaultEscapeOptions(boolean useDefaultEscapeOptions) {
        mUseDefaultEscapeOptions = useDefaultEscapeOptions;
    }

    /**
     * Returns true, if the object given is of the same class as this object
     * and the properties script, escape options and default escape usage are equal.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof AbstractValueFormat))
            return false;
        AbstractValueFormat abFormat = (AbstractValueFormat) obj;
        // Exact class match: a subclass instance never equals an instance of another class with
        // the same settings. The scripts are compared null-safe.
        return getClass().equals(obj.getClass()) &&
                    mEscapeOptions == abFormat.mEscapeOptions &&
                    mUseDefaultEscapeOptions == abFormat.mUseDefaultEscapeOptions &&
                    ((mScript == null && abFormat.mScript == null) || (mScript != null && mScript.equals(abFormat.mScript)));
    }

}
