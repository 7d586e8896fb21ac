/*
 * Builds the exception raised when a command parameter fails to parse, carrying the offending
 * parameter, its position and the token the parser expected. Each public constructor composes two
 * messages through formatErrorMessage: a fixed English one and one taken from Localizator. It
 * passes both, with the fixed error type INVALID_PARAMETER_VALUE, to the package-private
 * constructor, which hands them to the superclass and stores the three extra fields. Each message
 * names the parameter, the optional sub-command and the command line, then appends a hint chosen
 * by the expected token's type.
 */
package de.dorrevia.mtext.editor.model;

import java.text.MessageFormat;

public class InvalidParameterValueException extends InvalidMTextCommandException {
    private static final long serialVersionUID = -706750040637249950L;

    private final String mParameter;
    /**
     * Stored only for callers of getPosition; neither message text includes it.
     */
    private final int mPosition;
    /**
     * May be null, in which case both messages end after the separator space with no hint at all.
     */
    private final ParserToken mExpectedToken;

    /**
     * Used when the parameter belongs directly to the command; the null sub-command selects the
     * INVALID_PARAMETER wording. formatErrorMessage runs twice because the plain and the localized
     * texts are built independently, so the superclass receives two texts that can differ in
     * language.
     */
    public InvalidParameterValueException(MTextCommand type, String parameter, int position,
            String commandLine, ParserToken expectedToken) {
        this(MTextFormattingErrorType.INVALID_PARAMETER_VALUE, type, parameter, position,
                formatErrorMessage(parameter, null, commandLine, expectedToken, false),
                formatErrorMessage(parameter, null, commandLine, expectedToken, true), commandLine,
                expectedToken);
    }

    /**
     * Same as the constructor above but also names the sub-command being processed, which switches
     * to the three-placeholder wording, e.g. parameter "X", sub-command "FONT" and command line
     * "STYLE X" give Invalid parameter "X" when processing "FONT" in "STYLE X".
     */
    public InvalidParameterValueException(MTextCommand type, String parameter, String subCommand,
            int position, String commandLine, ParserToken expectedToken) {
        this(MTextFormattingErrorType.INVALID_PARAMETER_VALUE, type, parameter, position,
                formatErrorMessage(parameter, subCommand, commandLine, expectedToken, false),
                formatErrorMessage(parameter, subCommand, commandLine, expectedToken, true),
                commandLine, expectedToken);
    }

    /**
     * Package-private so code in this package can pass its own error type and ready-made texts
     * instead of the generated ones; it does no formatting itself and only stores what it is
     * given.
     */
    InvalidParameterValueException(MTextFormattingErrorType errorId, MTextCommand type,
            String parameter, int position, String message, String localizedMessage,
            String commandLine, ParserToken expectedToken) {
        super(errorId, type, message, localizedMessage, commandLine);
        mPosition = position;
        mParameter = parameter;
        mExpectedToken = expectedToken;
    }

    /**
     * Looks up a message key without arguments. A result starting with TRANSLATE: is replaced by
     * an empty string, so the hint for that key adds nothing; where the result is then used as a
     * MessageFormat pattern, the empty pattern also formats to an empty string.
     */
    private static String getLocalizedMessage(String messageId) {
        String result = Localizator.getMessage(messageId);
        if (result.startsWith("TRANSLATE:")) {
            return "";
        }
        return result;
    }

    /**
     * Assembles one message: a lead sentence from the parameter, the optional sub-command and the
     * command line, then a single space, then a hint picked by the expected token's type. With
     * localize true every text comes from Localizator, otherwise from the English literals, so
     * both branches of each case must be kept in step. Example: parameter "A", no sub-command,
     * command "LINE A" and an INTEGER token give, unlocalized, Invalid parameter "A" in command
     * "LINE A" Expected a number.
     */
    private static String formatErrorMessage(String parameter, String subCommand, String commandLine,
            ParserToken expectedToken, boolean localize) {
        StringBuffer result = new StringBuffer();
        if (subCommand == null) {
            if (localize) {
                result.append(Localizator.formatMessage("INVALID_PARAMETER", parameter,
                        commandLine));
            } else {
                result.append(MessageFormat.format("Invalid parameter \"{0}\" in command \"{1}\"",
                        parameter, commandLine));
            }
        } else {
            if (localize) {
                result.append(Localizator.formatMessage("INVALID_PARAMETER2", parameter, subCommand,
                        commandLine));
            } else {
                result.append(MessageFormat.format(
                        "Invalid parameter \"{0}\" when processing \"{1}\" in \"{2}\"", parameter,
                        subCommand, commandLine));
            }
        }
        // Appended unconditionally, so a null expected token, or a type that reaches the default
        // case, still leaves the message ending in a trailing space.
        result.append(" ");
        if (expectedToken != null) {
            ParserTokenType tokenType = expectedToken.getTokenTypes();
            String[] extraData = expectedToken.getExtraData();
            // Any token type without its own case here falls to default and adds no hint.
            switch (tokenType) {
            case EOL:
                if (localize) {
                    result.append(getLocalizedMessage("EXPECTED_EOL"));
                } else {
                    result.append("Expected end of line");
                }
                break;
            case KEYWORD:
                // A single entry in extraData means exactly one keyword is allowed. If that
                // keyword's text is one character long, the hint speaks of a character instead,
                // e.g. extraData {";"} gives The character ";" was expected.
                if (extraData.length == 1) {
                    String token = expectedToken.getExtraParamString();
                    if (token.length() == 1) {
                        if (localize) {
                            // Localized templates for this and the other placeholder cases go
                            // through MessageFormat, so a single quote in a translated text acts
                            // as a quoting character rather than being printed. Hints without
                            // placeholders are appended verbatim.
                            result.append(MessageFormat.format(getLocalizedMessage("EXPECTED_KEYWORD_CHARACTER"),
                                    expectedToken.getExtraParamString()));
                        } else {
                            result.append(MessageFormat.format("The character \"{0}\" was expected.",
                                    expectedToken.getExtraParamString()));
                        }
                    } else {
                        if (localize) {
                            result.append(MessageFormat.format(getLocalizedMessage("EXPECTED_KEYWORD"),
                                    expectedToken.getExtraParamString()));
                        } else {
                            result.append(MessageFormat.format("Only the keyword {0} is allowed here.",
                                    expectedToken.getExtraParamString()));
                        }
                    }
                } else {
                    // Any other entry count lists the alternatives as rendered by
                    // getExtraParamString.
                    if (localize) {
                        result.append(MessageFormat.format(getLocalizedMessage("EXPECTED_KEYWORDS"),
                                expectedToken.getExtraParamString()));
                    } else {
                        result.append(MessageFormat.format(
                                "Expected one of the following keywords: {0}",
                                expectedToken.getExtraParamString()));
                    }
                }
                break;
            // The keyword list again comes from getExtraParamString; only the lead words differ
            // from the plain keyword case.
            case KEYWORD_OR_INTEGER:
                if (localize) {
                    result.append(MessageFormat.format(
                            getLocalizedMessage("EXPECTED_KEYWORD_OR_INTEGER"),
                            expectedToken.getExtraParamString()));
                } else {
                    result.append(MessageFormat.format(
                            "Expected number or one of the following keywords: {0}",
                            expectedToken.getExtraParamString()));
                }
                break;
            case KEYWORD_OR_INTEGER_OR_VARIABLE:
                if (localize) {
                    result.append(MessageFormat.format(
                            getLocalizedMessage("EXPECTED_KEYWORD_OR_INTEGER_OR_VARIABLE"),
                            expectedToken.getExtraParamString()));
                } else {
                    result.append(MessageFormat.format(
                            "Expected variable, number or one of the following keywords: {0}",
                            expectedToken.getExtraParamString()));
                }
                break;
            case KEYWORD_OR_MODEL:
                if (localize) {
                    result.append(MessageFormat.format(
                            getLocalizedMessage("EXPECTED_KEYWORD_OR_MODEL"),
                            expectedToken.getExtraParamString()));
                } else {
                    result.append(MessageFormat.format(
                            "Expected model name or one of the following keywords: {0}",
                            expectedToken.getExtraParamString()));
                }
                break;
            case INTEGER:
                if (localize) {
                    result.append(getLocalizedMessage("EXPECTED_INTEGER"));
                } else {
                    result.append("Expected a number.");
                }
                break;
            case EXISTING_STYLE_NAME:
                if (localize) {
                    result.append(getLocalizedMessage("EXPECTED_EXISTING_STYLE_NAME"));
                } else {
                    result.append("Expected name of a style defined earlier in the document.");
                }
                break;
            case EXISTING_LAYOUT_NAME:
                if (localize) {
                    result.append(getLocalizedMessage("EXPECTED_EXISTING_LAYOUT_NAME"));
                } else {
                    result.append("Expected name of a layout defined earlier in the document.");
                }
                break;
            case FONT_ATTRIBUTE:
                if (localize) {
                    result.append(getLocalizedMessage("EXPECTED_FONT_ATTRIBUTE"));
                } else {
                    result.append("Expected font attribute or font number, e.g. <F> or <F1>.");
                }
                break;
            case VARIABLE_NAME:
                if (localize) {
                    result.append(getLocalizedMessage("EXPECTED_VARIABLE_NAME"));
                } else {
                    result.append("Expected a variable name.");
                }
                break;
            case VALUE_IN_RANGE:
                // extraData is read as the lower bound at index 0 and the upper bound at index 1,
                // and an empty string marks a bound as absent. So {"1","10"} gives Expected a
                // value in the range from 1 to 10, and {"0",""} gives Expected a value bigger or
                // equal to 0.
                String[] range = extraData;
                if (range[0].length() > 0 && range[1].length() > 0) {
                    if (localize) {
                        result.append(MessageFormat.format(
                                getLocalizedMessage("EXPECTED_VALUE_IN_RANGE"), range[0], range[1]));
                    } else {
                        result.append(MessageFormat.format(
                                "Expected a value in the range from {0} to {1}", range[0], range[1]));
                    }
                } else if (range[0].length() > 0) {
                    if (localize) {
                        result.append(MessageFormat.format(
                                getLocalizedMessage("EXPECTED_VALUE_IN_RANGE_MIN"), range[0]));
                    } else {
                        result.append(MessageFormat.format(
                                "Expected a value bigger or equal to {0}", range[0]));
                    }
                } else {
                    // Reached when the lower bound is empty, so only the upper bound at index 1 is
                    // shown.
                    if (localize) {
                        result.append(MessageFormat.format(
                                getLocalizedMessage("EXPECTED_VALUE_IN_RANGE_MAX"), range[1]));
                    } else {
                        result.append(MessageFormat.format("Expected a value less or equal to {0}",
                                range[1]));
                    }
                }
                break;
            case MODEL_NAME:
                if (localize) {
                    result.append(getLocalizedMessage("EXPECTED_MODEL_NAME"));
                } else {
                    result.append("Expected a model name.");
                }
                break;
            case UNIT_VALUE:
                if (localize) {
                    result.append(getLocalizedMessage("EXPECTED_UNIT_VALUE"));
                } else {
                    result.append("Expected a number with optional unit name, e.g. 1.5cm.");
                }
                break;
            case TAB_STOPS:
                if (localize) {
                    result.append(getLocalizedMessage("EXPECTED_TAB_STOPS"));
                } else {
                    result.append("Expected a comma separated list of tab stop definitions.");
                }
                // The keyword sentence is added only when the token carries extra data, joined to
                // the first sentence by its own space.
                if (extraData != null) {
                    result.append(" ");
                    if (localize) {
                        result.append(MessageFormat.format(
                                getLocalizedMessage("EXPECTED_TAB_STOP_KEYWORDS"),
                                expectedToken.getExtraParamString()));
                    } else {
                        result.append(MessageFormat.format(
                                "One of the following keywords was expected here: {0}",
                                expectedToken.getExtraParamString()));
                    }
                }
                break;
            case SINGLE_CHARACTER:
                if (localize) {
                    result.append(getLocalizedMessage("EXPECTED_SINGLE_CHARACTER"));
                } else {
                    result.append("Expected a single character.");
                }
                break;
            case LANGUAGE:
                if (localize) {
                    result.append(getLocalizedMessage("EXPECTED_LANGUAGE"));
                } else {
                    result.append("Expected ON, OFF, or a valid three letter language name abbreviation (e.g. GER or ENG).");
                }
                break;
            case IMG_BACKGROUND_TYPE:
                if (localize) {
                    result.append(getLocalizedMessage("EXPECTED_IMG_BACKGROUND_TYPE"));
                } else {
                    result.append("Expected background color as Color=<color name> or background image as 'filename'.");
                }
                break;
            case IMG_COLOR:
                if (localize) {
                    result.append(getLocalizedMessage("EXPECTED_IMG_COLOR"));
                } else {
                    result.append("Expected color name or RGB(r,g,b).");
                }
                break;
            case DATE_FORMAT:
                if (localize) {
                    result.append(getLocalizedMessage("EXPECTED_DATE_FORMAT"));
                } else {
                    result.append("Expected date format definition, e.g. DD.MM.YYYY");
                }
                break;
            case FONT_NUMBER:
                if (localize) {
                    result.append(getLocalizedMessage("EXPECTED_FONT_NUMBER"));
                } else {
                    result.append("Expected font number in the form Fn.");
                }
                break;
            case BULLET_FONT:
                if (localize) {
                    result.append(getLocalizedMessage("EXPECTED_BULLET_FONT"));
                } else {
                    result.append("Expected bullet font in the form Font=(<name>,<size>[,attributes].");
                }
                break;
            case COLOR:
                if (localize) {
                    result.append(getLocalizedMessage("EXPECTED_COLOR"));
                } else {
                    result.append("Expected color definition in the form Color=RGB(r,g,b), Color=CMYK(c,m,y,k) or Color=<colorname>");
                }
                break;
            case VALUE:
                if (localize) {
                    result.append(getLocalizedMessage("EXPECTED_VALUE"));
                } else {
                    result.append("Expected a string.");
                }
                break;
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
            case DATA_PROVIDER_NAME:
                if (localize) {
                    result.append(getLocalizedMessage("EXPECTED_DATA_PROVIDER_NAME"));
                } else {
                    result.append("Expected a data provider name.");
                }
                break;
            case FORMFIELD_NAME:
                if (localize) {
                    result.append(getLocalizedMessage("EXPECTED_FORMFIELD_NAME"));
                } else {
                    result.append("Form field name has to start with a letter and can only contain letters, digits, '_', '.' and '-'.");
                }
                break;
            case STYLE_NAME:
                if (localize) {
                    result.append(getLocalizedMessage("EXPECTED_STYLE_NAME"));
                } else {
                    result.append("Expected a style name.");
                }
                break;
            default:
                break;
            }
        }
        return result.toString();
    }

    public String getParameter() {
        return mParameter;
    }

    public int getPosition() {
        return mPosition;
    }

    /**
     * Returns the token given at construction, which may be null.
     */
    public ParserToken getExpectedToken() {
        return mExpectedToken;
    }

}
