/*
 * Cancellation signal raised as an MTextFormatException whose error type is always ABORTED_EXIT.
 * It also carries whether data providers should be saved.
 */
package de.dorrevia.mtext.editor.model;

public class MTextExplainCanceledException extends MTextFormatException {

    private static final long serialVersionUID = -5427806076190521122L;
    
    private final boolean mSaveDataProviders;
    
    public MTextExplainCanceledException(String message, String localizedMessage) {
        this(message, localizedMessage, false);
    }
    
    public MTextExplainCanceledException(String message, String localizedMessage, boolean saveDataProviders) {
        super(MTextFormattingErrorType.ABORTED_EXIT, message, localizedMessage);
        this.mSaveDataProviders = saveDataProviders;
    }
    
    /**
     * Returns the saveDataProviders flag, which is false when the two-argument constructor was
     * used.
     */
    public boolean isSaveChanges() {
        return this.mSaveDataProviders;
    }

}
