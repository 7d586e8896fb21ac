/*
 * Supplies localized validation texts in GWT client code by forwarding each call to one shared
 * Messages instance that GWT generates from the ValidationMessages interface. Every method passes
 * its arguments through unchanged and in the same order, so the placeholders {0}, {1} and {2} of
 * the matching message are filled by position. All values arrive as strings, so callers must
 * format numbers, dates and lengths before calling. No state other than that instance is held, and
 * the methods may be called in any order.
 */
package de.dorrevia.mtext.tonic.i18n;

import com.google.gwt.core.client.GWT;

import de.dorrevia.mtext.tonic.utils.shared.service.Service;

/**
 * GWT-Implementation des {@link ValidationMessagesService}.
 */
@Service(platform = Service.Platform.GWT)
public class ValidationMessagesServiceGWT implements ValidationMessagesService
{
    /**
     * GWT.create is resolved by deferred binding at compile time to a class built from the
     * annotations and the locale's properties, so it needs a class literal here; being static
     * final, the instance is created once when the class loads and is shared by every instance of
     * this service.
     */
    private static final ValidationMessages MESSAGES = GWT.create(ValidationMessages.class);

    @Override
    public String errorEmptyValue(final String variableName)
    {
        return MESSAGES.errorEmptyValue(variableName);
    }

    @Override
    public String errorInvalidBoolean(final String variableName)
    {
        return MESSAGES.errorInvalidBoolean(variableName);
    }

    @Override
    public String errorInvalidDateTime(final String variableName)
    {
        return MESSAGES.errorInvalidDateTime(variableName);
    }

    @Override
    public String errorInvalidDateFormat(final String variableName)
    {
        return MESSAGES.errorInvalidDateFormat(variableName);
    }

    @Override
    public String errorInvalidTimeFormat(final String variableName)
    {
        return MESSAGES.errorInvalidTimeFormat(variableName);
    }

    @Override
    public String errorInvalidNumber(final String variableName)
    {
        return MESSAGES.errorInvalidNumber(variableName);
    }

    @Override
    public String errorInvalidInt(final String variableName)
    {
        return MESSAGES.errorInvalidInt(variableName);
    }

    @Override
    public String errorInvalidDecimal(final String variableName)
    {
        return MESSAGES.errorInvalidDecimal(variableName);
    }

    @Override
    public String errorValueBetween(final String variableName, final String minValue, final String maxValue)
    {
        // The order is name, lower bound, upper bound; for example ("age", "1", "99") gives, with
        // the default text: Variable "age" must be between 1 and 99.
        return MESSAGES.errorValueBetween(variableName, minValue, maxValue);
    }

    @Override
    public String errorValueNotBetween(final String variableName, final String minValue, final String maxValue)
    {
        // Same argument order as the range message; ("age", "1", "99") reads: must be less than 1
        // or greater than 99.
        return MESSAGES.errorValueNotBetween(variableName, minValue, maxValue);
    }

    @Override
    public String errorValueEqual(final String variableName, final String value)
    {
        return MESSAGES.errorValueEqual(variableName, value);
    }

    @Override
    public String errorValueNotEqual(final String variableName, final String value)
    {
        return MESSAGES.errorValueNotEqual(variableName, value);
    }

    @Override
    public String errorValueLess(final String variableName, final String value)
    {
        return MESSAGES.errorValueLess(variableName, value);
    }

    @Override
    public String errorValueLessEqual(final String variableName, final String value)
    {
        return MESSAGES.errorValueLessEqual(variableName, value);
    }

    @Override
    public String errorValueGreater(final String variableName, final String value)
    {
        return MESSAGES.errorValueGreater(variableName, value);
    }

    @Override
    public String errorValueGreaterEqual(final String variableName, final String value)
    {
        return MESSAGES.errorValueGreaterEqual(variableName, value);
    }

    @Override
    public String errorNotAllowed(final String variableName, final String allowedValues)
    {
        // allowedValues is inserted as one string, so the caller builds any list with its own
        // separators.
        return MESSAGES.errorNotAllowed(variableName, allowedValues);
    }

    @Override
    public String errorPattern(final String variableName)
    {
        return MESSAGES.errorPattern(variableName);
    }

    @Override
    public String errorLengthGreater(final String variableName, final String length)
    {
        return MESSAGES.errorLengthGreater(variableName, length);
    }

    @Override
    public String errorLengthLess(final String variableName, final String length)
    {
        return MESSAGES.errorLengthLess(variableName, length);
    }

    @Override
    public String errorLengthBetween(final String variableName, final String minLength, final String maxLength)
    {
        // ("code", "3", "8") gives: must contain between 3 and 8 characters.
        return MESSAGES.errorLengthBetween(variableName, minLength, maxLength);
    }

    @Override
    public String errorLengthEqual(final String variableName, final String length)
    {
        return MESSAGES.errorLengthEqual(variableName, length);
    }

    @Override
    public String errorLengthNotEqual(final String variableName, final String length)
    {
        return MESSAGES.errorLengthNotEqual(variableName, length);
    }

    @Override
    public String errorLengthNotBetween(final String variableName, final String minLength, final String maxLength)
    {
        return MESSAGES.errorLengthNotBetween(variableName, minLength, maxLength);
    }

    @Override
    public String now()
    {
        // The default text keeps its double quotes, so the result is "current time" including the
        // quote marks.
        return MESSAGES.now();
    }

    @Override
    public String today()
    {
        return MESSAGES.today();
    }
}
