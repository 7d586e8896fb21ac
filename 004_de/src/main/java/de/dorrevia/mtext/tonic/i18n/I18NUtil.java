/*
 * Joins enum constants into one comma-separated string of quoted, lowercased toString values; for
 * example, A and B give "a", "b", and no arguments give an empty string.
 */
package de.dorrevia.mtext.tonic.i18n;

public class I18NUtil
{
    private I18NUtil()
    {}
    
    public static String enumNames(Enum<?>... values)
    {
        StringBuilder result = new StringBuilder();
        for (Enum<?> value : values)
        {
            // Each entry adds two quotes, so the builder is non-empty from the second value on and
            // the separator goes only between values.
            if (result.length() > 0)
            {
                result.append(", "); //$NON-NLS-1$
            }
            result.append("\""); //$NON-NLS-1$
            result.append(value.toString().toLowerCase());
            result.append("\""); //$NON-NLS-1$
        }
        return result.toString();
    }
}
