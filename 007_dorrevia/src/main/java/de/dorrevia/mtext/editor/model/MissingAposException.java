package de.dorrevia.mtext.editor.model;

import java.text.MessageFormat;

/**
 * Specialized exception class for formatting errors caused by missing closing apostrophes.
 */
public class MissingAposException extends InvalidParameterValueException {

    /**
     * Creates a new formatting error with the given command and position, where the error occurred.
     *
     * @param command the MText command that caused the error
     * @param position the position where the parameter with the missing apostrophe started
     * @param commandLine the command string
     */
    public MissingAposException(MTextCommand command, int position, String commandLine) {
        // The English text and the localized MISSING_CLOSING_APOS message get the same two
        // arguments. The parameter name is empty, and the expected token is a single apostrophe.
        super(MTextFormattingErrorType.INVALID_PARAMETER_VALUE,
                command,
                "",
                position,
                MessageFormat.format("Missing closing apostrophe in command {0} for the"
                    + " parameter started at position {1}.",
                    commandLine,
                    Integer.valueOf(position)),
                Localizator.formatMessage("MISSING_CLOSING_APOS",
                    commandLine,
                    Integer.valueOf(position)),
                commandLine,
                ParserToken.createKeyword(new String[] { "'" }));
    }
}
