package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.api.editor.OperationFailedException;

/**
 * Exception during procedure execution that is related to a
 * procedure command.
 * The command line can be retrieved using getCommandLine (e.g. for
 * display in an error box).
 * 
 *
 */
public class ProcedureInterpretException extends Exception
{
    private static final long serialVersionUID = -8001470433553669098L;
    
    /**
     * placeholder for command line in localized messages
     */
    private final static String CMD_LINE_PLACEHOLDER = "<cmd>";
    
    private final static String EMPTY_STRING = "";
    
    /**
     * command that caused the exception
     */
    private String mCommandLine;
    
    /**
     * A localized message in the format created by InternationalMessage.
     * Uses CMD_LINE_PLACEHOLDER for the command line.
     */
    private String mLocalizedMessage;
    
    /** 
     * @param message a pure english message, may not be null.
     * @param localizedMessage a localized message (see class description).
     */
    public ProcedureInterpretException(String message, String localizedMessage)
    {
        super(message);
        // Without a command line, any <cmd> is replaced by an empty string.
        mCommandLine = EMPTY_STRING;
        mLocalizedMessage = localizedMessage;
    }
    
    /** 
     * @param message a pure english message, may not be null.
     * @param localizedMessage a localized message (see class description).
     * @param commandLine if localizedMessage contains CMD_LINE_PLACEHOLDER, this 
     * value is inserted at that place.
     */
    public ProcedureInterpretException(String message, String localizedMessage, String commandLine)
    {
        super(message);
        mLocalizedMessage = localizedMessage;
        setCommandLine(commandLine);
    }
    
    /** 
     * @param message a pure english message, may not be null.
     * @param localizedMessage a localized message (see class description).
     * @param cause the cause, may not be null.
     */
    public ProcedureInterpretException(String message, String localizedMessage, Throwable cause)
    {
        super(message,cause);
        mCommandLine = EMPTY_STRING;
        mLocalizedMessage = localizedMessage;
    }
    
    /** 
     * @param message a pure english message, may not be null.
     * @param localizedMessage a localized message (see class description).
     * @param cause the cause, may not be null.
     * @param commandLine if localizedMessage contains CMD_LINE_PLACEHOLDER, this 
     * value is inserted at that place.
     */
    public ProcedureInterpretException(String message, String localizedMessage, String commandLine, Throwable cause)
    {
        super(message,cause);
        mLocalizedMessage = localizedMessage;
        setCommandLine(commandLine);
    }

    
    /**
     * @return command that caused the exception
     */
    public String getCommandLine()
    {
        return mCommandLine;
    }
    
    /**
     * The first call sets the command line; later calls, e.g. for an enclosing command, append to
     * it: "Print x" then "Exec y" gives "Print x ( <-- Exec y)". Once <cmd> is replaced in the
     * localized message, later calls leave that text unchanged.
     */
    void setCommandLine(String commandLine)
    {
        if (mCommandLine == null || mCommandLine.length() == 0)
        {
            mCommandLine = commandLine;
        }
        else
        {
            mCommandLine += " ( <-- " + commandLine + ")";
        }
        
        // then format of localized message must be corrected, too.
        mLocalizedMessage = formatMessage(mLocalizedMessage);
        
        // and also an eventual OperationFailedException cause
        final Throwable cause = this.getCause();
        // The cause itself is changed, so its message also shows the command line when it is
        // reported on its own.
        if (cause instanceof OperationFailedException)
        {
            final OperationFailedException opExc = (OperationFailedException)cause;
            opExc.setLocalizedMessage(formatMessage(opExc.getLocalizedMessage()));
        }
    }
    
    /**
     * Replace the CMD_LINE_PLACEHOLDER with the command line, if
     * CMD_LINE_PLACEHOLDER is found in the string.
     * @param message a textual message, may be null.
     * @return formatted message or null
     */
    private String formatMessage(String message)
    {
        // With a null command line, <cmd> stays in the text.
        if (message == null || mCommandLine == null)
        {
            return message;
        }
        
        // Replaces every occurrence, not just the first; the inserted command line is not
        // searched again.
        return message.replace(CMD_LINE_PLACEHOLDER, mCommandLine);
    }
    
    /**
     * @return message of the exception with the command line replacing <cmd>.
     */
    public /*override*/ String getMessage()
    {
        // Formatted on every call from the unchanged original message, so it reflects the current
        // command line.
        return formatMessage(super.getMessage());
    }
    
    /**
     * @return localized message of the exception with the command line replacing <cmd>.
     */
    public /*override*/ String getLocalizedMessage()
    {
        // Falls back to the English message when no localized message was given.
        return mLocalizedMessage == null
                ? getMessage()
                : formatMessage(mLocalizedMessage);
    }
    
}
