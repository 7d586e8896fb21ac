package de.dorrevia.mtext.util.xml;

/**
 *<code>DocTypeHandling</code>
 *
 * This enum defines how strict DOCTYPE and external DTD handling of
 * the SAXParser is handled.
 */
public enum DocTypeHandling {

    /**
     * Parser factory allows DOCTYPE declarations in general but neither
     * loads external DTDs nor resolves external entities.
     */
    NO_EXTERNALS,

    /**
     * Parser factory allows DOCTYPE declarations in general and
     * external DTDs.
     */
    ALLOW,

    /**
     * Parser factory does not allow DOCTYPE declarations at all.
     */
    DISALLOW;

    /**
     * Convert a string to a DTD handling mode.
     * @param value String value to convert (Case insensitive).
     * @return Result value. If input value cannot be translated to
     *         a DTD handling mode, {@link #NO_EXTERNALS} will be
     *         returned.
     */
    public static DocTypeHandling fromString( String value ) {
        if ( value == null ) {
            return NO_EXTERNALS;
        }
        switch( value.toLowerCase() ) {
            case "disallow": return DISALLOW;
            case "allow": return ALLOW;
            case "noexternals": return NO_EXTERNALS;
            default: return NO_EXTERNALS;
        }
    }
}
