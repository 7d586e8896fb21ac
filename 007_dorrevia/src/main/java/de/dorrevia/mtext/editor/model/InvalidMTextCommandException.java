package de.dorrevia.mtext.editor.model;

/**
 * This class implements a command exception. It holds the command line and the
 * command.
 * 
 * 
 */
public class InvalidMTextCommandException extends MTextFormatException {

    private static final long serialVersionUID = -6682827953281333879L;

    /**
     * Prefix of the technical message, e.g. command line "XY 1" gives "Invalid command: XY 1".
     */
    private static final String INVALID_COMMAND = "Invalid command: ";

    private final String mCommandLine;
    private final MTextCommand mCommand;

    /**
     * Constructor.
     * 
     * @param commandLine
     *            the command line that wasn't processed
     * @param errorId
     *            the error id
     * @param command
     *            the command
     * @param message
     *            a technical error message
     * @param localizedMessage
     *            localized error message
     */
    InvalidMTextCommandException(final MTextFormattingErrorType errorId, final MTextCommand command,
            final String message, final String localizedMessage, final String commandLine) {
        // This constructor is package-private so that subclasses can choose their own error type.
        // The public constructors always use INVALID_COMMAND.
        super(errorId, message, localizedMessage);
        mCommand = command;
        mCommandLine = commandLine;
    }

    /**
     * Constructor.
     * 
     * @param commandLine
     *            the command line that wasn't processed
     * @param command
     *            the command
     */
    public InvalidMTextCommandException(final MTextCommand command, final String commandLine) {
        // Both messages embed the raw command line. The localized message uses the
        // INVALID_MTEXT_COMMAND resource with the command line as its only argument.
        this(MTextFormattingErrorType.INVALID_COMMAND, command, INVALID_COMMAND + commandLine,
                Localizator.formatMessage("INVALID_MTEXT_COMMAND",
                        new Object[] { commandLine }), commandLine);
    }

    /**
     * Constructor with explicit message.
     * 
     * @param commandLine
     *            the command line that wasn't processed
     * @param command
     *            the command
     * @param message
     *            error message
     * @param localizedMessage
     *            error message in local language
     */
    public InvalidMTextCommandException(final MTextCommand command, final String commandLine,
            final String message, final String localizedMessage) {
        this(MTextFormattingErrorType.INVALID_COMMAND, command, message, localizedMessage,
                commandLine);
    }

    /**
     * Returns the invalid command line.
     * 
     * @return the invalid command line
     */
    public String getCommandLine() {
        return this.mCommandLine;
    }

    /**
     * Returns the command that wasn't recognized.
     * 
     * @return the command that wasn't recognized
     */
    public MTextCommand getCommand() {
        return this.mCommand;
    }

    /**
     * Returns a readable string representation of this instance.
     * 
     * @return a readable string representation of this instance
     */
    public String _toString() {
        // Builds "<class name>:<message> (<command line>)". The bracketed part is left out when
        // the command line is null.
        final StringBuffer result = new StringBuffer();
        result.append(this.getClass().getName());
        result.append(":");
        result.append(this.getMessage());
        final String commandLine = this.getCommandLine();
        if (commandLine != null) {
            result.append(" (");
            result.append(commandLine);
            result.append(")");
        }
        return result.toString();
    }

}
