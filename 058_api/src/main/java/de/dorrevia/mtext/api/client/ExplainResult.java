package de.dorrevia.mtext.api.client;

/**
*
* The result of an explain operation applied on a document within
* <code>2D client</code>.  
*/
@SuppressWarnings("ConstantNamingConvention")
public final class ExplainResult
{
    /**
     * The hash is the numeric code, so results that are equal under equals also hash alike.
     */
    @Override
    public int hashCode()
    {
        return result;
    }

    /**
     * Equality compares only the numeric code and ignores the display name.
     */
    @Override
    public boolean equals (Object obj)
    {
        return obj != null && obj instanceof ExplainResult
                && ((ExplainResult)obj).result == result;
    }
    
    /**
     * Example: FINISHED renders as the Object form followed by "( Explain result: Finished(2) )".
     */
    @Override
    public String toString()
    {
        return super.toString() 
                + "( Explain result:" 
                + " " + displayName + "(" + result + ")"
                + " )";
    }
    
/**
 * @return the display name of this instance
 */   
    public String getDisplayName()
    {
        return displayName;
    }    
    
    /**
     * The constructor is private, so the five constants below are the only instances.
     */
    private ExplainResult (int result, String displayName)
    {
        this.result = result;
        this.displayName = displayName;
    }

    /**
     * Codes 0 to 4 must stay distinct because equals and hashCode rely on them. Each private
     * *_VALUE int repeats its constant's code.
     */
    public static final ExplainResult ABORTED = new ExplainResult (0, "Aborted");
    private static final int ABORTED_VALUE = 0;
    /**
     * The document could not be explained. Possible causes are e.g. that
     * the explained document has been closed or its state has been
     * corrupted.
     */
    public static final ExplainResult FAILED = new ExplainResult (1, "Failed");
    private static final int FAILED_VALUE = 1;
    /**
     * the document has been explained successfully.
     * It can now be retrieved
     * using its <code>getTextDocument()</code> method.
     */
    public static final ExplainResult FINISHED = new ExplainResult (2, "Finished");
    private static final int FINISHED_VALUE = 2;
    public static final ExplainResult NOT_CALLED = new ExplainResult (3, "Not called");
    private static final int NOT_CALLED_VALUE = 3;
    /**
     * The explain operation has not been executed, yet. Only valid as long as the
     * method was called during job processing, otherwise it is considered as <code>FAILED</code>
     */public static final ExplainResult NOT_CALLED_YET = new ExplainResult (4, "Not called, yet");
    private static final int NOT_CALLED_YET_VALUE = 4;

    /**
     * An internal display name of this explain result.
     */
    private final String displayName;
    private final int result;
}
