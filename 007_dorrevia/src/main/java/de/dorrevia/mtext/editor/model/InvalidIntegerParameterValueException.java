package de.dorrevia.mtext.editor.model;

/**
 * Thrown if an integer value is expected of a parameter and during parsing a
 * syntax error is found.
 * 
 * 
 */
public class InvalidIntegerParameterValueException extends InvalidParameterValueException {

    private static final long serialVersionUID = -7988794442782882780L;

    /**
     * Constructor.
     * 
     * @param command
     *            the MTEXT command
     * @param parameter
     *            the parameter
     * @param offset
     *            the offset of the integer value within the command line
     * @param commandLine
     *            the entire MTEXT command line
     */
    public InvalidIntegerParameterValueException(final MTextCommand command,
            final String parameter, final int offset, final String commandLine) {
        // The INTEGER expected token makes the parent add "Expected a number." (or its localized
        // form) after the invalid-parameter text.
        super(command, parameter, offset, commandLine, ParserToken
                .create(ParserTokenType.INTEGER));
    }
}
