package de.dorrevia.mtext.editor.model;

import java.text.MessageFormat;

/**
 * Thrown when keywords are expected but different values are recognized.
 */

public class InvalidTokenException extends InvalidParameterValueException {

    /**
     * Constructor.
     * 
     * @param command
     *            the command
     * @param foundToken
     *            the found token that doesn't match the expected tokens
     * @param expectedTokens
     *            the tokens that are valid
     * @param position
     *            the position of the current parameter in the command line
     * @param commandLine
     *            the command line
     */
    public InvalidTokenException(final MTextCommand command, final String foundToken,
            final String[] expectedTokens, final int position, final String commandLine) {
        // The localized list is translated only for the IF command; the technical message always
        // shows the raw tokens. Example: found "FOO" at 5 in "IF FOO", expected {"AND","OR"},
        // gives: Invalid token "FOO" found at position 5 in command "IF FOO". Expected tokens are:
        // AND,OR.
        super(
                MTextFormattingErrorType.INVALID_PARAMETER_VALUE,
                command,
                foundToken,
                position,
                MessageFormat
                        .format(
                                "Invalid token \"{0}\" found at position {1} "
                                        + "in command \"{2}\". Expected tokens are: {3}.",
                                new Object[] {
                                        foundToken,
                                        new Integer(position),
                                        commandLine,
                                        formatExpectedTokens(expectedTokens, false) }),
                Localizator.formatMessage("INVALID_TOKEN", new Object[] {
                        foundToken,
                        new Integer(position),
                        commandLine,
                        formatExpectedTokens(expectedTokens,
                                MTextCommand.IF.equals(command)) }),
                commandLine, 
                ParserToken.createKeyword(MTextCommand.IF.equals(command)
                        ? translateTokens(expectedTokens) : expectedTokens));
    }

    /**
     * Constructor.
     * 
     * @param command
     *            the command
     * @param foundToken
     *            the found token that doesn't match the expected tokens
     * @param expectedToken
     *            the token that should have been found
     * @param position
     *            the position of the current parameter in the command line
     * @param commandLine
     *            the command line
     */
    public InvalidTokenException(final MTextCommand command, final String foundToken,
            final String expectedToken, final int position, final String commandLine) {
        // The pattern uses {2} before {0} and {1}, so the argument order here must stay position,
        // command line, expected token. Example: position 3, command "X", expected "=" gives ""="
        // was expected at position 3 in command "X".".
        super(
                MTextFormattingErrorType.INVALID_PARAMETER_VALUE,
                command,
                foundToken,
                position,
                MessageFormat
                        .format(
                                "\"{2}\" was expected at position {0} "
                                        + "in command \"{1}\".",
                                new Object[] {
                                        new Integer(position),
                                        commandLine,
                                        expectedToken,
                                        Boolean.FALSE}),
                Localizator.formatMessage(
                        "MISSING_TOKEN",
                        new Object[] {
                                new Integer(position),
                                commandLine,
                                expectedToken }),
                commandLine, 
                ParserToken.createKeyword(new String[] { expectedToken }));
    }
    
    /**
     * Translates the IF command tokens using the resource bundle.
     * 
     * @param expectedTokens
     *            the tokens to translate
     * @return the translated tokens
     */
    private static String[] translateTokens(final String[] expectedTokens) {
        // The result has the same length and order as the input. Each entry is looked up as
        // "IF_SYNTAX_TOKEN." plus the token.
        String[] result = new String[expectedTokens.length];
        for (int i = 0; i < expectedTokens.length; i++) {
            // CAUTION: this has to change if IF tokens change
            result[i] = Localizator.getMessage("IF_SYNTAX_TOKEN." + expectedTokens[i]);
        }
        return result;
    }

    /**
     * Formats the expected tokens.
     * 
     * @param expectedToken
     *            the expected token
     * @param translate
     *            if true use translate, if false keep non-translated tokens
     * @return the expected token in a formatted form
     */
    private static String formatExpectedTokens(final String[] expectedToken,
        final boolean translate) {
        // Tokens are joined by a comma with no space, e.g. {"AND","OR"} gives "AND,OR". An empty
        // array gives an empty string.
        final StringBuffer result = new StringBuffer();
        for (int i = 0; i < expectedToken.length; i++) {
            if (i > 0) {
                result.append(",");
            }
            if (translate) {
                // CAUTION: this has to change if IF tokens change
                result.append(Localizator.getMessage("IF_SYNTAX_TOKEN."
                        + expectedToken[i]));
            } else {
                result.append(expectedToken[i]);
            }
        }
        return result.toString();
    }
}
