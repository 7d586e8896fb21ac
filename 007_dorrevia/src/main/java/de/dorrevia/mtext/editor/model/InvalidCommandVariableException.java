package de.dorrevia.mtext.editor.model;

/**
 * Thrown if a variable is not allowed in a given command.
 * 
 * 
 */
public class InvalidCommandVariableException extends InvalidParameterValueException {

    private static final long serialVersionUID = -7578097537465080450L;

    /**
     * Constructor.
     * 
     * @param command
     *            the MTEXT command
     * @param parameter
     *            the parameter
     * @param offset
     *            the position of the variable within the command line
     * @param commandLine
     *            the entire MTEXT command line
     */
    public InvalidCommandVariableException(final MTextCommand command, final String parameter,
            final int offset, final String commandLine) {
        // Uses the ordinary invalid-variable wording, not the delayed-variable one.
        this(command, parameter, offset, commandLine, false);
    }

    /**
     * Constructor.
     * 
     * @param command
     *            the MTEXT command
     * @param parameter
     *            the parameter
     * @param offset
     *            the position of the variable within the command line
     * @param commandLine
     *            the entire MTEXT command line
     * @param delayedVariable
     *            the variable is delayed
     */
    public InvalidCommandVariableException(final MTextCommand command, final String parameter,
            final int offset, final String commandLine, final boolean delayedVariable) {
        // The delayed flag only changes which localized resource key is used. The technical
        // message is always "Invalid variable name: " plus the parameter. Because both messages
        // are built here, the parent's expected-token hint is not appended, although VARIABLE_NAME
        // is still stored as the expected token.
        super(MTextFormattingErrorType.INVALID_VARIABLE_NAME, command, parameter, offset,
                "Invalid variable name: " + parameter,
                Localizator.formatMessage(
                        delayedVariable
                        ? "DELAYED_VARIABLE_NOT_ALLOWED_IN_COMMAND"
                        : "INVALID_COMMAND_VARIABLE", new Object[] { parameter, commandLine }),
                commandLine, ParserToken.create(ParserTokenType.VARIABLE_NAME));
    }
}
