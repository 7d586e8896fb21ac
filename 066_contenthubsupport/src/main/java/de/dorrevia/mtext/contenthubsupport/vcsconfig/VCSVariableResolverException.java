package de.dorrevia.mtext.contenthubsupport.vcsconfig;

/**
 * Thrown if there is an error while resolving the users variables
 */
public class VCSVariableResolverException extends Exception {
    private final String mErrors;

    /**
     * The errors string is the list from evaluateString, e.g. "\"a\", \"b\"". No message is passed
     * on, so getMessage() returns null.
     */
    public VCSVariableResolverException(String errors) {
        mErrors = errors;
    }

    /**
     * Contains all errors that happened during variable resolving.
     * @return list of errors that all occurred while resolving variables.
     */
    public String getErrors() { return mErrors; }
}
