package de.dorrevia.mtext.format.datamapping;

import de.dorrevia.mtext.util.StringUtilities;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Locale;

/**
 * @public
 * @standalone
 * Default value format to handle string values applying optional prefixes and
 * suffixes.
 */
public class TextValueFormat extends AbstractValueFormat
{
    /**
     * The prefix to add to all values edited or displayed.
     */
    protected String mTextPrefix;

    /**
     * The suffix to add to all values edited or displayed.
     */
    protected String mTextSuffix;

    /**
     * Creates a value format with the given parameters.
     *
     * @param textPrefix the text prefix to add
     * @param textSuffix the text suffix to add
     *
     * @public
     */
    public TextValueFormat(String textPrefix, String textSuffix) {
        // Null prefix or suffix is allowed. equals and hashCode treat null explicitly.
        mTextPrefix = textPrefix;
        mTextSuffix = textSuffix;
    }

    /**
     * Creates a new value format by copying all properties from <code>format</code>.
     *
     * @param format the format to copy settings from
     */
    protected TextValueFormat(TextValueFormat format) {
        super(format);

        mTextPrefix = format.mTextPrefix;
        mTextSuffix = format.mTextSuffix;
    }

    /**
     * The prefix this value format adds.
     *
     * @return the prefix
     */
    public String getTextPrefix() {
        return mTextPrefix;
    }

    /**
     * The suffix this value format adds.
     *
     * @return the suffix
     */
    public String getTextSuffix() {
        return mTextSuffix;
    }

    /**
     * Sets a new text prefix.
     *
     * @param textPrefix the prefix
     *
     * @snippet
     */
    public void setTextPrefix(String textPrefix) {
        mTextPrefix = textPrefix;
    }

    /**
     * Sets a new text suffix.
     *
     * @param textSuffix the suffix
     *
     * @snippet
     */
    public void setTextSuffix(String textSuffix) {
        mTextSuffix = textSuffix;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((mTextPrefix == null) ? 0 : mTextPrefix.hashCode());
        result = prime * result + ((mTextSuffix == null) ? 0 : mTextSuffix.hashCode());

        return result;
    }

    /**
     * This operation creates a <code>TextValueFormat</code> with empty prefix and suffix values.
     *
     * @return the value format
     */
    public static TextValueFormat createDefault() {
        return new TextValueFormat("", "");
    }

    @SuppressFBWarnings("DM_STRING_CTOR")
    @Override
    public Object parse(String value) {
        // Always a new String instance equal to value. The annotation marks the constructor call
        // as intended. A null value throws NullPointerException.
        return new String(value);
    }

    @Override
    public String format(String value, Locale locale) {
        // Computed values are returned without prefix or suffix.
        if (isComputed()) {
            // if value is computed don't format
            return value;
        }
        else {
            String result = value;
            String s = getTextPrefix();
            // A null or empty prefix or suffix adds nothing. For example, prefix "EUR " and suffix
            // "-" turn "12" into "EUR 12-".
            if (!StringUtilities.isEmpty(s)) {
                result = s + result;
            }

            s = getTextSuffix();
            if (!StringUtilities.isEmpty(s)) {
                result = result + s;
            }

            return result;
        }
    }

    @Override
    public AbstractValueFormat clone() {
        TextValueFormat result = new TextValueFormat(this);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj)) {
            return false;
        }

        if (!(obj instanceof TextValueFormat)) {
            return false;
        }

        TextValueFormat format = (TextValueFormat)obj;

        // Two prefixes match when both are null or they are equal; suffixes likewise. && binds
        // tighter than ||, which groups the suffix test.
        if ((!(mTextPrefix == null && format.mTextPrefix == null)
            && (mTextPrefix == null || !mTextPrefix.equals(format.mTextPrefix)))
            || !(mTextSuffix == null && format.mTextSuffix == null)
            && (mTextSuffix == null || !mTextSuffix.equals(format.mTextSuffix))) {
            return false;
        }
        else {
            return true;
        }
    }
}
