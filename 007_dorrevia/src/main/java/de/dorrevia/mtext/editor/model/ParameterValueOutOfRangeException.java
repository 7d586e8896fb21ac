/*
 * Signals an integer command parameter that lies outside its allowed min..max range. The
 * constructor builds an English message, a localized message and a range token for the superclass,
 * and keeps value, min and max as comma-separated extra data.
 */
package de.dorrevia.mtext.editor.model;

import java.text.MessageFormat;

/**
 * This exception is used to indicate that an invalid command parameter value
 * was specified by the user and that it is _semantically_ out of its value
 * range.
 */
public class ParameterValueOutOfRangeException extends InvalidParameterValueException
{
    private final String mExtraData;

    public ParameterValueOutOfRangeException(MTextCommand command, String parameter, int position, String commandLine,
        int value, int min, int max)
    {
        super(MTextFormattingErrorType.VALUE_OUT_OF_RANGE, command, parameter, position,
            getMessage(value, commandLine, min, max), getLocalizedMessage(value, commandLine, min, max),
            commandLine, ParserToken.createRangeValue(min, max));

        // The "####" pattern has no grouping separator, so value 1500, min 0, max 2000 gives
        // "1500,0,2000".
        mExtraData = MessageFormat.format("{0,number,####},{1,number,####},{2,number,####}",
            Integer.valueOf(value), Integer.valueOf(min), Integer.valueOf(max));
    }

    private static String getLocalizedMessage(int value, String commandLine, int min, int max)
    {
        return Localizator.formatMessage("VALUE_OUT_OF_RANGE", Integer.valueOf(value),
            commandLine, Integer.valueOf(min), Integer.valueOf(max));
    }

    private static String getMessage(int value, String commandLine, int min, int max)
    {
        // Plain {0} formats the Integer with the default locale's number format, so 1500 may read
        // "1,500" here, unlike in the extra data.
        return MessageFormat.format(
            "Value \"{0}\" in command {1} is out of range. The value must be between {2} and {3}.",
            Integer.valueOf(value), commandLine, Integer.valueOf(min), Integer.valueOf(max));
    }

    @Override
    public String getExtraData()
    {
        return mExtraData;
    }
}
