/*
 * Reports a parameter whose value the parser rejected, keeping the parameter text, its offset in
 * the command line and the token the parser expected there. Each public constructor composes a
 * technical English message and a localized one with formatErrorMessage, then hands both to the
 * package-private constructor, which subclasses such as InvalidCommandVariableException also call
 * with their own error id. A message has two parts: a sentence naming the parameter, the command
 * line and an optional sub command, then a space and a hint chosen by the expected token's type.
 */
package de.dorrevia.mtext.editor.model;

import java.text.MessageFormat;

/**
 * This exception is thrown when a parameter has an invalid value.
 * 
 * 
 */
public class InvalidParameterValueException extends InvalidMTextCommandException {

    private static final long serialVersionUID = -706750040637249950L;

    /**
     * The parameter text as the caller passed it; both message variants quote this same value.
     */
    private final String mParameter;

    /**
     * Offset of the parameter within the command line, stored exactly as given and not checked
     * against the line's length.
     */
    private final int mPosition;

    /**
     * May be null; then formatErrorMessage adds no hint after the opening sentence, and
     * getExpectedToken returns null.
     */
    private final ParserToken mExpectedToken;

    /**
     * Constructor.
     * 
     * @param command
     *            the command
     * @param parameter
     *            the parameter
     * @param position
     *            the position of the parameter in the command line
     * @param commandLine
     *            the command line
     * @param expectedToken
     *            the expected token
     */
    public InvalidParameterValueException(final MTextCommand command, final String parameter,
            final int position, final String commandLine, final ParserToken expectedToken) {
        // Calls formatErrorMessage twice with a null sub command, once per language flag, so the
        // two messages differ only in wording and not in content.
        this(MTextFormattingErrorType.INVALID_PARAMETER_VALUE, command, parameter, position,
                formatErrorMessage(parameter, null, commandLine, expectedToken, false),
                formatErrorMessage(parameter, null, commandLine, expectedToken, true), commandLine,
                expectedToken);
    }

    /**
     * Constructor.
     * 
     * @param command
     *            the command
     * @param parameter
     *            the parameter
     * @param subCommand
     *            the sub command being processed
     * @param position
     *            the position of the parameter in the command line
     * @param commandLine
     *            the command line
     * @param expectedToken
     *            the expected token
     */
    public InvalidParameterValueException(final MTextCommand command, final String parameter,
            final String subCommand, final int position, final String commandLine,
            final ParserToken expectedToken) {
        // A non-null subCommand switches both messages to the three-argument wording that names
        // the sub command; passing null yields the same text as the five-argument constructor.
        this(MTextFormattingErrorType.INVALID_PARAMETER_VALUE, command, parameter, position,
                formatErrorMessage(parameter, subCommand, commandLine, expectedToken, false),
                formatErrorMessage(parameter, subCommand, commandLine, expectedToken, true),
                commandLine, expectedToken);
    }

    /**
     * Constructor.
     * 
     * @param errorId
     *            the error id
     * @param command
     *            the command
     * @param parameter
     *            the parameter
     * @param position
     *            the position of the parameter in the command line
     * @param message
     *            a technical error message
     * @param localizedMessage
     *            localized error message
     * @param commandLine
     *            the command line
     * @param expectedToken
     *            the expected token
     */
    InvalidParameterValueException(final MTextFormattingErrorType errorId,
            final MTextCommand command, final String parameter, final int position,
            final String message, final String localizedMessage, final String commandLine,
            final ParserToken expectedToken) {
        // The base stores the command and command line; this level adds position, parameter and
        // expected token. The messages are taken ready-made, so a subclass calling this directly
        // bypasses formatErrorMessage entirely.
        super(errorId, command, message, localizedMessage, commandLine);
        this.mPosition = position;
        this.mParameter = parameter;
        this.mExpectedToken = expectedToken;
    }

    /**
     * Wraps the resource lookup so each localized hint goes through the same filter before it is
     * appended or used as a MessageFormat pattern.
     */
    private static String getLocalizedMessage(final String messageId) {
        final String result = Localizator.getMessage(messageId);
        // A resource text starting with TRANSLATE: is replaced by an empty string, so that marker
        // never reaches the user and only the opening sentence remains.
        if (result.startsWith("TRANSLATE:")) {
            return "";
        }
        return result;
    }

    /**
     * Builds one message in the language chosen by localize. The expected token's type selects a
     * hint; some types also read the token's extra data, either as a keyword list or as range
     * bounds.
     */
    private static String formatErrorMessage(final String parameter, final String subCommand,
            final String commandLine, final ParserToken expectedToken, final boolean localize) {
        final StringBuffer result = new StringBuffer();

        // With no sub command the shorter wording is used; parameter X in command SET A X gives:
        // Invalid parameter "X" in command "SET A X".
        if (subCommand == null) {
            if (localize) {
                result.append(Localizator.formatMessage("INVALID_PARAMETER", new Object[] {
                        parameter, commandLine }));
            } else {
                result.append(MessageFormat.format("Invalid parameter \"{0}\" in command \"{1}\"",
                        new Object[] { parameter, commandLine }));
            }
        } else {
            if (localize) {
                result.append(Localizator.formatMessage("INVALID_PARAMETER2", new Object[] {
                        parameter, subCommand, commandLine }));
            } else {
                result.append(MessageFormat.format(
                        "Invalid parameter \"{0}\" when processing \"{1}\" in \"{2}\"",
                        new Object[] { parameter, subCommand, commandLine }));
            }

        }

        // The separating space is appended whatever follows, so a message with a null token or an
        // unlisted type ends in this space.
        result.append(" ");

        // extraData is read before the switch, but only the KEYWORD, TAB_STOPS and VALUE_IN_RANGE
        // cases use the array itself.
        if (expectedToken != null) {
            ParserTokenType tokenType = expectedToken.getTokenTypes();
            String[] extraData = expectedToken.getExtraData();

            switch (tokenType) {
            // Most cases follow one pattern: the localized branch looks up an EXPECTED_ key
            // through getLocalizedMessage, and the other branch appends a fixed English sentence.
            // When adding a token type, keep both branches in step.
            case EOL:
                if (localize) {
                    result.append(getLocalizedMessage("EXPECTED_EOL"));
                } else {
                    result.append("Expected end of line");
                }
                break;
            case INTEGER:
                if (localize) {
                    result.append(getLocalizedMessage("EXPECTED_INTEGER"));
                } else {
                    result.append("Expected a number.");
                }
                break;
            case INTEGER_LIST:
                if (localize) {
                    result.append(getLocalizedMessage("EXPECTED_INTEGER_LIST"));
                } else {
                    result.append("Expected a list of comma separated numbers.");
                }
                break;
            case NUMERIC_VARIABLE_NAME:
                if (localize) {
                    result.append(getLocalizedMessage("EXPECTED_NUMERIC_VARIABLE_NAME"));
                } else {
                    result.append("Expected a numeric variable name.");
                }
                break;
            case UNIT_VALUE:
                if (localize) {
                    result.append(getLocalizedMessage("EXPECTED_UNIT_VALUE"));
                } else {
                    result.append("Expected a number with optional unit name, e.g. 1.5cm.");
                }
                break;
            case VALUE:
                if (localize) {
                    result.append(getLocalizedMessage("EXPECTED_VALUE"));
                } else {
                    result.append("Expected a string.");
                }
                break;
            case VARIABLE_NAME:
                if (localize) {
                    result.append(getLocalizedMessage("EXPECTED_VARIABLE_NAME"));
                } else {
                    result.append("Expected a variable name.");
                }
                break;
            case EXISTING_STYLE_NAME:
                if (localize) {
                    result.append(getLocalizedMessage("EXPECTED_EXISTING_STYLE_NAME"));
                } else {
                    result.append("Expected name of a style defined earlier in the document.");
                }
                break;
            case STYLE_NAME:
                if (localize) {
                    result.append(getLocalizedMessage("EXPECTED_STYLE_NAME"));
                } else {
                    result.append("Expected a style name.");
                }
                break;
            case EXISTING_LAYOUT_NAME:
                if (localize) {
                    result.append(getLocalizedMessage("EXPECTED_EXISTING_LAYOUT_NAME"));
                } else {
                    result.append("Expected name of a layout defined earlier in the document.");
                }
                break;
            case KEYWORD:
                // A one-element keyword list gets a specific sentence; two or more keywords fall
                // through to the list wording.
                if (extraData.length == 1) {
                    final String token = expectedToken.getExtraParamString();
                    // A one-character token is phrased as a character rather than a keyword: token
                    // = gives The character "=" was expected., while THEN gives Only the keyword
                    // THEN is allowed here.
                    if (token.length() == 1) {
                        if (localize) {
                            // The localized resource text serves as the MessageFormat pattern, so
                            // a single quote in a translation is read as quoting and must be
                            // doubled in the resource to appear.
                            result.append(MessageFormat.format(
                                    getLocalizedMessage("EXPECTED_KEYWORD_CHARACTER"),
                                    expectedToken.getExtraParamString()));
                        } else {
                            result.append(MessageFormat.format(
                                    "The character \"{0}\" was expected.",
                                    expectedToken.getExtraParamString()));
                        }
                    } else {
                        if (localize) {
                            result.append(MessageFormat.format(getLocalizedMessage("EXPECTED_KEYWORD"),
                                    expectedToken.getExtraParamString()));
                        } else {
                            result.append(MessageFormat.format(
                                    "Only the keyword {0} is allowed here.", expectedToken
                                            .getExtraParamString()));
                        }
                    }
                } else {
                    // Several allowed keywords go into a single {0} placeholder, inserted exactly
                    // as getExtraParamString returns them.
                    if (localize) {
                        result.append(MessageFormat.format(getLocalizedMessage("EXPECTED_KEYWORDS"),
                                expectedToken.getExtraParamString()));
                    } else {
                        result.append(MessageFormat.format("Expected one of the following keywords: {0}",
                                expectedToken.getExtraParamString()));
                    }
                }
                break;
            // The three mixed cases below likewise take the allowed keywords from
            // getExtraParamString into a single placeholder, and differ only in naming a number, a
            // model or a variable as the other choice.
            case KEYWORD_OR_INTEGER:
                if (localize) {
                    result.append(MessageFormat.format(getLocalizedMessage("EXPECTED_KEYWORD_OR_INTEGER"),
                            expectedToken.getExtraParamString()));
                } else {
                    result.append(MessageFormat.format("Expected number or one of the following keywords: {0}",
                            expectedToken.getExtraParamString()));
                }
                break;
            case KEYWORD_OR_MODEL:
                if (localize) {
                    result.append(MessageFormat.format(getLocalizedMessage("EXPECTED_KEYWORD_OR_MODEL"),
                            expectedToken.getExtraParamString()));
                } else {
                    result.append(MessageFormat.format("Expected model name or one of the following keywords: {0}",
                            expectedToken.getExtraParamString()));
                }
                break;
            case KEYWORD_OR_INTEGER_OR_VARIABLE:
                if (localize) {
                    result.append(MessageFormat.format(getLocalizedMessage("EXPECTED_KEYWORD_OR_INTEGER_OR_VARIABLE"),
                            expectedToken.getExtraParamString()));
                } else {
                    result.append(MessageFormat.format("Expected variable, number or one of the following keywords: {0}",
                            expectedToken.getExtraParamString()));
                }
                break;
            // The first sentence is always added; a keyword sentence follows only when the token
            // carries extra data.
            case TAB_STOPS:
                if (localize) {
                    result.append(getLocalizedMessage("EXPECTED_TAB_STOPS"));
                } else {
                    result.append("Expected a comma separated list of tab stop definitions.");
                }
                // A second space keeps the two sentences apart; the same keyword string as in the
                // KEYWORD cases fills the placeholder.
                if (extraData != null) {
                    result.append(" ");
                    if (localize) {
                        result.append(MessageFormat
                                .format(
                                        getLocalizedMessage("EXPECTED_TAB_STOP_KEYWORDS"),
                                        expectedToken.getExtraParamString()));
                    } else {
                        result.append(MessageFormat.format(
                                        "One of the following keywords was expected here: {0}",
                                        expectedToken.getExtraParamString()));
                    }
                }
                break;
            case VALUE_IN_RANGE:
                // The extra data is read as bounds: index 0 is the lower and index 1 the upper,
                // each as a string that is empty when that side is open. At least two non-null
                // entries are needed here.
                String[] range = extraData;
                // Both bounds present: 1 and 10 give Expected a value in the range from 1 to 10.
                if (range[0].length() > 0 && range[1].length() > 0) {
                    if (localize) {
                        result.append(MessageFormat.format(
                                        getLocalizedMessage("EXPECTED_VALUE_IN_RANGE"), range[0],
                                        range[1]));
                    } else {
                        result.append(MessageFormat.format(
                                        "Expected a value in the range from {0} to {1}", range[0],
                                        range[1]));
                    }
                } else if (range[0].length() > 0) {
                    // Only the lower bound is set: 0 and an empty upper bound give Expected a
                    // value bigger or equal to 0.
                    if (localize) {
                        result.append(MessageFormat.format(
                                        getLocalizedMessage("EXPECTED_VALUE_IN_RANGE_MIN"),
                                        range[0]));
                    } else {
                        result.append(MessageFormat.format("Expected a value bigger or equal to {0}",
                                range[0]));
                    }
                } else {
                    // Reached whenever the lower bound is empty: an empty lower bound and 99 give
                    // Expected a value less or equal to 99.
                    if (localize) {
                        result.append(MessageFormat.format(
                                        getLocalizedMessage("EXPECTED_VALUE_IN_RANGE_MAX"),
                                        range[1]));
                    } else {
                        result.append(MessageFormat.format("Expected a value less or equal to {0}",
                                range[1]));
                    }
                }
                break;
            case LANGUAGE:
                if (localize) {
                    result.append(getLocalizedMessage("EXPECTED_LANGUAGE"));
                } else {
                    result.append("Expected ON, OFF, or a valid three letter language name abbreviation (e.g. GER or ENG).");
                }
                break;
            // This type names a conflicting parameter combination rather than a malformed value,
            // and uses no extra data.
            case INVALID_PGM_PARAM_COMBINATION:
                if (localize) {
                    result.append(getLocalizedMessage("EXPECTED_INVALID_PGM_PARAM_COMBINATION"));
                } else {
                    result.append("Only one of the parameters /S, /H or JAVA is allowed.");
                }
                break;
            case PROJECT_NAME:
                if (localize) {
                    result.append(getLocalizedMessage("EXPECTED_PROJECT_NAME"));
                } else {
                    result.append("Expected a valid project name.");
                }
                break;
            case MODEL_NAME:
                if (localize) {
                    result.append(getLocalizedMessage("EXPECTED_MODEL_NAME"));
                } else {
                    result.append("Expected a model name.");
                }
                break;
            case FORMFIELD_NAME:
                if (localize) {
                    result.append(getLocalizedMessage("EXPECTED_FORMFIELD_NAME"));
                } else {
                    result.append("Form field name has to start with a letter and can only contain letters, digits, '_', '.' and '-'.");
                }
                break;
            case BULLET_FONT:
                if (localize) {
                    result.append(getLocalizedMessage("EXPECTED_BULLET_FONT"));
                } else {
                    // Like the other literal hints, this text is appended without MessageFormat,
                    // so its brackets and quotes stay as written.
                    result.append("Expected bullet font in the form Font=(<name>,<size>[,attributes].");
                }
                break;
            case DATA_PROVIDER_NAME:
                if (localize) {
                    result.append(getLocalizedMessage("EXPECTED_DATA_PROVIDER_NAME"));
                } else {
                    result.append("Expected a data provider name.");
                }
                break;
            case SINGLE_CHARACTER:
                if (localize) {
                    result.append(getLocalizedMessage("EXPECTED_SINGLE_CHARACTER"));
                } else {
                    result.append("Expected a single character.");
                }
                break;
            case FONT_NUMBER:
                if (localize) {
                    result.append(getLocalizedMessage("EXPECTED_FONT_NUMBER"));
                } else {
                    result.append("Expected font number in the form Fn.");
                }
                break;
            case FONT_ATTRIBUTE:
                if (localize) {
                    result.append(getLocalizedMessage("EXPECTED_FONT_ATTRIBUTE"));
                } else {
                    result.append("Expected font attribute or font number, e.g. <F> or <F1>.");
                }
                break;
            case DATE_FORMAT:
                if (localize) {
                    result.append(getLocalizedMessage("EXPECTED_DATE_FORMAT"));
                } else {
                    result.append("Expected date format definition, e.g. DD.MM.YYYY");
                }
                break;
            case IMG_COLOR:
                if (localize) {
                    result.append(getLocalizedMessage("EXPECTED_IMG_COLOR"));
                } else {
                    result.append("Expected color name or RGB(r,g,b).");
                }
                break;
            case IMG_BACKGROUND_TYPE:
                if (localize) {
                    result.append(getLocalizedMessage("EXPECTED_IMG_BACKGROUND_TYPE"));
                } else {
                    result.append("Expected background color as Color=<color name> or background image as 'filename'.");
                }
                break;
            case COLOR:
                if (localize) {
                    result.append(getLocalizedMessage("EXPECTED_COLOR"));
                } else {
                    result.append("Expected color definition in the form Color=RGB(r,g,b), Color=CMYK(c,m,y,k) or Color=<colorname>");
                }
                break;
            // Token types without a case add nothing, leaving only the opening sentence and the
            // trailing space.
            default:
                // nothing to do
            }

        }

        // The result is built anew on each call, and the constructors pass it straight to the base
        // exception as the message text.
        return result.toString();
    }

    /**
     * @return the parameter
     */
    public String getParameter() {
        // Same value quoted in both messages; subclasses such as InvalidTokenException pass the
        // found token here.
        return this.mParameter;
    }

    /**
     * @return the parameter position
     */
    public int getPosition() {
        // Returned unchanged from the constructor argument.
        return this.mPosition;
    }

    /**
     * @return the expected token or null if unknown/not set
     */
    public ParserToken getExpectedToken() {
        // The token object passed at construction; InvalidIntegerParameterValueException, for
        // example, supplies one of type INTEGER.
        return this.mExpectedToken;
    }
}
