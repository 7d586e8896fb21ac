package de.dorrevia.mtext.docstore.i18n;

import de.dorrevia.mtext.util.StringUtilities;

/**
 * A label made of an optional resource key and a default value shown when no translation is found.
 */
public class InternationalLabel
{
    private String mResourceKey;
    private String mDefaultValue;

    public InternationalLabel(String resourceKey, String defaultValue)
    {
        mResourceKey = resourceKey;
        mDefaultValue = defaultValue;
    }

    /**
     * Creates a new InternationalLabel from a string value. A value of
     * "%key;Default Value" is split into resource key "%key" and default value
     * "Default Value". When the string does not start with "%" then the
     * defaultValue will be set to the whole string.
     *
     * @param source
     */
    public InternationalLabel(String source)
    {
        String defaultValue = source;
        String resourceKey = extractResourceKey(source);
        if (resourceKey != null)
            defaultValue = source.substring(resourceKey.length() + 1);
        mResourceKey = resourceKey;
        mDefaultValue = defaultValue;
    }

    /**
     * Returns the text from '%' up to the first ';', with '%' included. Returns null for null or
     * empty input, for text without a leading '%', or for text without a ';'.
     */
    public static String extractResourceKey(String label)
    {
        if (StringUtilities.isEmpty(label))
            return null;
        if (label.startsWith("%"))
        {
            int idx = label.indexOf(';');
            if (idx > -1)
                return label.substring(0, idx);
        }
        return null;
    }

    /**
     * Only the first ';' splits, so the default value may itself contain ';'. In every case where
     * extractResourceKey returns null, the label comes back unchanged.
     */
    public static String extractDefaultValue(String label)
    {
        if (StringUtilities.isEmpty(label))
            return label;
        if (label.startsWith("%"))
        {
            int idx = label.indexOf(';');
            if (idx > -1)
                return label.substring(idx + 1);
        }
        return label;
    }

    /** The resource key or null to use no translation. */
    public String getResourceKey()
    {
        return mResourceKey;
    }

    /** The default value, the value to use when no translation takes place. */
    public String getDefaultValue()
    {
        return mDefaultValue;
    }

    public void setDefaultValue(String value)
    {
        mDefaultValue = value;
    }

    public void setResourceKey(String resourceKey)
    {
        mResourceKey = resourceKey;
    }

    /**
     * Produces the "key;value" form that the String constructor splits again.
     */
    @Override
    public String toString()
    {
        return mResourceKey == null ? mDefaultValue :
            (mResourceKey+ ";"+ mDefaultValue);
    }
}
