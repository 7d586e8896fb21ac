package de.dorrevia.mtext.util.misc;

public class DBTools {

	/** delimiter between the protocol specification and the domain */
    private static final String JDBC_PROTOCOL_DELIM = ":";

    /** prefix for valid JDBC URLs */
    private static final String JDBC_URL_PREFIX = "jdbc:";

    /** length of {@link #JDBC_URL_PREFIX} */
    private static final int JDBC_URL_PREFIX_LEN =JDBC_URL_PREFIX.length();

    /**
     * This returns the guessed internal DB type based on a JDBC url.
     *
     * @return the guessed DB type key or null
     */
    public static String guessDBType(String mServerURL) {
        // The URL is lowercased first, so "JDBC:Oracle:thin:..." yields "oracle"; a null URL
        // throws.
        String sURL =mServerURL.toLowerCase();

        // jdbc protocol is case independent
        if (sURL.startsWith(JDBC_URL_PREFIX)) {

            // search for the next colon
            int endPos = sURL.indexOf(JDBC_PROTOCOL_DELIM, JDBC_URL_PREFIX_LEN);
            // The domain must be non-empty: "jdbc::x" yields null, as does a URL with no colon
            // after the prefix.
            if (endPos > JDBC_URL_PREFIX_LEN) {
                // get the domain from the url
                String domain = sURL.substring(JDBC_URL_PREFIX_LEN, endPos);
                // map the Firebird driver domain to the internal type key
                if ("firebirdsql".equals(domain)) {
                	return  "firebird";
                } else {
                    return domain;
                }
            }
        }

        // not a valid JDBC URL
        return null;
    }

}
