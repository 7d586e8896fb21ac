/*
 * Reports a failed program run with its return code, the program's own message and an optional
 * variable to focus. The English and localized texts are both built from the code and the message.
 */
package de.dorrevia.mtext.editor.model;

import java.text.MessageFormat;

public class MTextFormatProgramExecutionException extends MTextFormatException {

    private static final long serialVersionUID = 7670976131535616774L;
    
    private final int mReturnCode;
    private final String mOriginalMessage;
    private final VariableName mFocusVariable;

    public MTextFormatProgramExecutionException(int returnCode, String originalMessage, VariableName focusVariable) {
        super(MTextFormattingErrorType.PROGRAM_EXECUTION_FAILED, formatMessage(returnCode, originalMessage),
                formatLocalizedMessage(returnCode, originalMessage));
        this.mReturnCode = returnCode;
        this.mOriginalMessage = originalMessage;
        this.mFocusVariable = focusVariable;
    }
    
    private static String formatMessage(int returnCode, String originalMessage) {
        if (originalMessage == null) {
            // MessageFormat ignores the unused second argument. The code is formatted as a
            // locale-dependent number, so 1234 may appear as "1,234".
            return MessageFormat.format("Program execution terminated with an error. RC={0}", returnCode, originalMessage);
        }
        // {0} is the return code and {1} the message. For example, RC 8 with "disk full" gives:
        // Program execution terminated with error "disk full". RC=8.
        return MessageFormat.format("Program execution terminated with error \"{1}\". RC={0}", returnCode, originalMessage);
    }
    
    private static String formatLocalizedMessage(int returnCode, String originalMessage) {
        if (originalMessage == null) {
            // A null message selects a separate localization key, so the localized text has no
            // empty message slot.
            return Localizator.formatMessage("PROGRAM_EXECUTION_ERROR", returnCode, originalMessage);
        }
        return Localizator.formatMessage("PROGRAM_EXECUTION_ERROR_MESSAGE", returnCode, originalMessage);
    }
    
    public int getReturnCode() {
        return this.mReturnCode;
    }
    
    public String getOriginalMessage() {
        return this.mOriginalMessage;
    }
    
    public VariableName getFocusVariable() {
        return this.mFocusVariable;
    }

    @Override
    public String getExtraData() {
        // The extra data is the return code as text, for example "8".
        return String.valueOf(mReturnCode);
    }
    
}
