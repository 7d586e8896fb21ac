package de.dorrevia.mtext.api.client;

/**
 * Result of running an Explain operation.
 */
public final class ExplainResult {

    // ~ Instance fields
    // //////////////////////////////////////////////////////////////
    private final String displayName;

    private final int result;

    /**
     * Construct ExplainResult.
     * 
     * @param result the internal representation of the Explain result
     * @param displayName the visual display name of the Explain result
     */
    private ExplainResult(int result, String displayName) {
        this.result = result;
        this.displayName = displayName;
    }

    /**
     * Provide hash code for the Explain result instance.
     * 
     * @return hash code for the Explain result instance
     */
    @Override
    public int hashCode() {
        // The numeric result is returned directly, consistent with equals.
        return result;
    }

    /**
     * Compare instances for equality.
     * 
     * @param obj the object to compare to
     * 
     * @return <code>true</code> if instances are considered to be equal,
     *         otherwise <code>false</code>
     */
    @Override
    public boolean equals(Object obj) {
        // Only the numeric result counts. The display name plays no part in equality.
        if (obj != null && obj instanceof ExplainResult && ((ExplainResult) obj).result == result) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Create the textual representation of the Explain result in a form that is
     * suitable for diagnostic output.
     * 
     * @return textual representation of the Explain result
     */
    @Override
    public String toString() {
        // The numeric value is printed next to the name because it alone decides equality.
        return super.toString() + "( Explain result: " + displayName + "(" + result + ") )";
    }

    /**
     * Getter for the user-visible name of the Explain result.
     * 
     * @return user-visible name of the Explain result.
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Explain returned "Aborted" status
     */
    public static final ExplainResult ABORTED = new ExplainResult(ExplainResult.ABORTED_VALUE, "Aborted");

    /**
     * This is a compile-time constant, so it is inlined into ABORTED above even though ABORTED is
     * declared first. A value computed at runtime would still read as 0 when ABORTED is built.
     */
    private static final int ABORTED_VALUE = 0;

    /**
     * Explain returned "Failed" status
     */
    public static final ExplainResult FAILED = new ExplainResult(ExplainResult.FAILED_VALUE, "Failed");

    /**
     * The same inlining applies to this and the following value constants. They must stay literal
     * constants.
     */
    private static final int FAILED_VALUE = 1;

    /**
     * Explain returned "Finished" status
     */
    public static final ExplainResult FINISHED = new ExplainResult(ExplainResult.FINISHED_VALUE, "Finished");

    private static final int FINISHED_VALUE = 2;

    /**
     * The Explain feature was not called
     */
    public static final ExplainResult NOT_CALLED = new ExplainResult(ExplainResult.NOT_CALLED_VALUE, "Not called");

    private static final int NOT_CALLED_VALUE = 3;

    /**
     * The Explain feature was not yet called
     */
    public static final ExplainResult NOT_CALLED_YET = new ExplainResult(ExplainResult.NOT_CALLED_YET_VALUE, "Not called, yet");

    private static final int NOT_CALLED_YET_VALUE = 4;
}
