/*
 * Loading-abort exception whose flag separates an abort with an error from a plain exit.
 */
package de.dorrevia.mtext.editor.model;

public class MTextFormatLoadingAbortedException extends MTextFormatException {

    private static final long serialVersionUID = -4881427235796870437L;
    
    private final boolean mWithError;

    public MTextFormatLoadingAbortedException(boolean withError, String message, String localizedMessage) {
        // The public constructor derives the error type from the flag: true gives ABORTED_ERROR
        // and false gives ABORTED_EXIT. The package-private constructors let the caller choose the
        // type independently of the flag.
        super(withError ? MTextFormattingErrorType.ABORTED_ERROR : MTextFormattingErrorType.ABORTED_EXIT, message, localizedMessage);
        this.mWithError = withError;
    }
    
    MTextFormatLoadingAbortedException(MTextFormattingErrorType errorType, boolean withError, String message, String localizedMessage) {
        super(errorType, message, localizedMessage);
        this.mWithError = withError;
    }
    
    MTextFormatLoadingAbortedException(MTextFormattingErrorType errorType, boolean withError) {
        super(errorType);
        this.mWithError = withError;
    }
    
    public boolean isWithError() {
        return this.mWithError;
    }

}
