/*
 * Maps a setting string to a DOCTYPE policy: null or any unmatched text gives NO_EXTERNALS, and
 * "allow" and "disallow" match case-insensitively.
 */
package de.dorrevia.mtext.util.xml;

public enum DocTypeHandling
{
    NO_EXTERNALS,
    ALLOW,
    DISALLOW;

    public static DocTypeHandling fromString(String str)
    {
        if (str == null)
            return NO_EXTERNALS;

        switch (str.toLowerCase())
        {
            case "allow":
                return ALLOW;
            case "disallow":
                return DISALLOW;
            case "noExternals":
                return NO_EXTERNALS;
            default:
                return NO_EXTERNALS;
        }
    }
}
