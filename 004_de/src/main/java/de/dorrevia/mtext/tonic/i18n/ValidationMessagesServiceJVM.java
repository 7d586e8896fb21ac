/*
 * Implements the validation texts from the ValidationMessages bundle in the locale Localizator
 * reports at call time. Each method passes its fixed key to getString; methods with parameters
 * then format the result with MessageFormat, filling {0}, {1} and {2} in declaration order. now
 * and today return the stored text directly. No state is kept, and lookups never throw for a
 * missing key or bundle.
 */
package de.dorrevia.mtext.tonic.i18n;

import de.dorrevia.mtext.editor.model.Localizator;
import de.dorrevia.mtext.tonic.utils.shared.service.Service;
import de.dorrevia.mtext.util.LocalizatorUtil;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

@Service(platform=Service.Platform.JVM)
public class ValidationMessagesServiceJVM implements ValidationMessagesService
{
    /**
     * Fetched anew for every message, so a locale change applies from the next call. Standard
     * lookup falls back to the default locale and then to the base bundle.
     */
    private static ResourceBundle getBundle()
    {
        return ResourceBundle.getBundle("de.dorrevia.mtext.tonic.i18n.ValidationMessages", Localizator.getLocale()); //$NON-NLS-1$
    }
    
    /**
     * Returns the text with LocalizatorUtil.stripTranslatePrefix applied, or "!key!" if the bundle
     * or key is missing; for example, an absent today entry yields "!today!".
     */
    private static String getString(String key)
    {
        try
        {
            return LocalizatorUtil.stripTranslatePrefix(getBundle().getString(key));
        }
        catch (MissingResourceException e)
        {
            return '!' + key + '!';
        }
    }
    
    @Override
    public String errorEmptyValue(String value)
    {
        // value fills {0} as given, so an empty string leaves nothing where {0} stood and null
        // prints "null".
        return MessageFormat.format(getString("errorEmptyValue"), value); //$NON-NLS-1$
    }

    @Override
    public String errorInvalidBoolean(String value)
    {
        return MessageFormat.format(getString("errorInvalidBoolean"), value); //$NON-NLS-1$
    }

    @Override
    public String errorInvalidDateFormat(String value)
    {
        return MessageFormat.format(getString("errorInvalidDateFormat"), value); //$NON-NLS-1$
    }

    @Override
    public String errorInvalidDateTime(String value)
    {
        return MessageFormat.format(getString("errorInvalidDateTime"), value); //$NON-NLS-1$
    }

    @Override
    public String errorInvalidDecimal(String value)
    {
        return MessageFormat.format(getString("errorInvalidDecimal"), value); //$NON-NLS-1$
    }

    @Override
    public String errorInvalidInt(String value)
    {
        return MessageFormat.format(getString("errorInvalidInt"), value); //$NON-NLS-1$
    }

    @Override
    public String errorInvalidNumber(String value)
    {
        return MessageFormat.format(getString("errorInvalidNumber"), value); //$NON-NLS-1$
    }

    @Override
    public String errorInvalidTimeFormat(String value)
    {
        return MessageFormat.format(getString("errorInvalidTimeFormat"), value); //$NON-NLS-1$
    }

    @Override
    public String errorLengthBetween(String value, String minValue, String maxValue)
    {
        // value, minValue and maxValue fill {0}, {1} and {2}. The method does no comparison and
        // does not check that min is below max.
        return MessageFormat.format(getString("errorLengthBetween"), value, minValue, maxValue); //$NON-NLS-1$
    }

    @Override
    public String errorLengthEqual(String value, String comperativeValue)
    {
        // No length is computed here; value fills {0} and comperativeValue fills {1} exactly as
        // passed.
        return MessageFormat.format(getString("errorLengthEqual"), value, comperativeValue); //$NON-NLS-1$
    }

    @Override
    public String errorLengthGreater(String value, String comperativeValue)
    {
        return MessageFormat.format(getString("errorLengthGreater"), value, comperativeValue); //$NON-NLS-1$
    }

    @Override
    public String errorLengthLess(String value, String comperativeValue)
    {
        return MessageFormat.format(getString("errorLengthLess"), value, comperativeValue); //$NON-NLS-1$
    }

    @Override
    public String errorLengthNotBetween(String value, String minValue, String maxValue)
    {
        return MessageFormat.format(getString("errorLengthNotBetween"), value, minValue, maxValue); //$NON-NLS-1$
    }

    @Override
    public String errorLengthNotEqual(String value, String comperativeValue)
    {
        return MessageFormat.format(getString("errorLengthNotEqual"), value, comperativeValue); //$NON-NLS-1$
    }

    @Override
    public String errorNotAllowed(String value, String allowedValues)
    {
        // The permitted values arrive as one string in {1}, so their separators and quoting come
        // from the caller. A list joined by I18NUtil.enumNames, such as "a", "b", would appear
        // verbatim.
        return MessageFormat.format(getString("errorNotAllowed"), value, allowedValues); //$NON-NLS-1$
    }

    @Override
    public String errorPattern(String pattern)
    {
        // Unlike the other error methods there is no checked value: the pattern alone fills {0},
        // copied verbatim since only the bundle text is parsed.
        return MessageFormat.format(getString("errorPattern"), pattern); //$NON-NLS-1$
    }

    @Override
    public String errorValueBetween(String value, String minValue, String maxValue)
    {
        // Same order as errorLengthBetween: value fills {0}, minValue {1} and maxValue {2}.
        // errorValueNotBetween follows it too.
        return MessageFormat.format(getString("errorValueBetween"), value, minValue, maxValue); //$NON-NLS-1$
    }

    @Override
    public String errorValueEqual(String value, String compareValue)
    {
        // value fills {0} and compareValue fills {1}. The Greater, Less and NotEqual variants
        // differ only in their key.
        return MessageFormat.format(getString("errorValueEqual"), value, compareValue); //$NON-NLS-1$
    }

    @Override
    public String errorValueGreater(String value, String compareValue)
    {
        return MessageFormat.format(getString("errorValueGreater"), value, compareValue); //$NON-NLS-1$
    }

    @Override
    public String errorValueGreaterEqual(String value, String compareValue)
    {
        return MessageFormat.format(getString("errorValueGreaterEqual"), value, compareValue); //$NON-NLS-1$
    }

    @Override
    public String errorValueLess(String value, String compareValue)
    {
        return MessageFormat.format(getString("errorValueLess"), value, compareValue); //$NON-NLS-1$
    }

    @Override
    public String errorValueLessEqual(String value, String compareValue)
    {
        return MessageFormat.format(getString("errorValueLessEqual"), value, compareValue); //$NON-NLS-1$
    }

    @Override
    public String errorValueNotBetween(String value, String minValue, String maxValue)
    {
        return MessageFormat.format(getString("errorValueNotBetween"), value, minValue, maxValue); //$NON-NLS-1$
    }

    @Override
    public String errorValueNotEqual(String value, String compareValue)
    {
        return MessageFormat.format(getString("errorValueNotEqual"), value, compareValue); //$NON-NLS-1$
    }

    @Override
    public String now()
    {
        // Returned without MessageFormat, so the bundle text appears exactly as stored,
        // apostrophes included.
        return getString("now"); //$NON-NLS-1$
    }

    @Override
    public String today()
    {
        return getString("today"); //$NON-NLS-1$
    }
}
