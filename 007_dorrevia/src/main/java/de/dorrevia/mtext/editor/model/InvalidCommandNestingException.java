/*
 * Reports a wrongly nested MTEXT command by passing INVALID_COMMAND_NESTING, with the caller's
 * command, messages and command line, to the base exception.
 */
package de.dorrevia.mtext.editor.model;

public class InvalidCommandNestingException extends InvalidMTextCommandException {

    public InvalidCommandNestingException(final MTextCommand command, final String message,
            final String localizedMessage, final String commandLine) {
        super(MTextFormattingErrorType.INVALID_COMMAND_NESTING, command, message, localizedMessage,
                commandLine);
    }

}
