/*
 * Runtime exception that keeps the used filter comparison and the expected ones, and lists both in
 * its message.
 */
package de.dorrevia.mtext.api;

public class BadFilterComparisonException extends MTextRuntimeException {

    private String[] mExpectedFilterComparisons;
    private String mUsedFilterComparison;
    
    /** Creates a new BadFilterComparisonException instance that stores
     * the expected and the used filter comparisons.
     */
    public BadFilterComparisonException(String[] expectedComparisons, String usedFilterCopmarison) {
        // The message comes from a static helper because super must run before any field is set.
        super(getMessage(expectedComparisons, usedFilterCopmarison));
        
        mExpectedFilterComparisons = expectedComparisons;
        mUsedFilterComparison = usedFilterCopmarison;
    }
    
    /**
     * Builds the message text; for example, used like with expected = and < gives "Bad filter
     * comparison. Used: [like]  expected: [=, <]".
     */
    private static String getMessage(String[] expectedComparisons, String usedFilterCopmarison) {
        StringBuilder sb = new StringBuilder();
        sb.append("Bad filter comparison. Used: [" + usedFilterCopmarison + "] ");
        sb.append(" expected: ");
        sb.append("[");
        for (int i=0; i<expectedComparisons.length;i++) {
            sb.append(expectedComparisons[i]);
            // The separator is skipped after the last element, so one element has no comma and an
            // empty array gives [].
            if (i!=expectedComparisons.length-1) {
                sb.append(", ");
            }
        }
        sb.append("]");
        return sb.toString();
    }
    
    public String[] getExpectedFilterComparisons() {
        return mExpectedFilterComparisons;
    }
    
    public String getUsedFilterComparison() {
        return mUsedFilterComparison;
    }
}
