/*
 * Declares the validation error texts and two parameterless texts, now and today, with
 * Instance.get fetching the implementation from ServiceRegistry. Every error method except
 * errorPattern takes the checked value first, followed by the limit or limits it was compared
 * against. The Between and NotBetween methods take a minimum and then a maximum. errorNotAllowed
 * takes the permitted values as a single preformatted string.
 */
package de.dorrevia.mtext.tonic.i18n;

import de.dorrevia.mtext.tonic.utils.shared.service.ServiceRegistry;

public interface ValidationMessagesService
{
    public class Instance
    {
        public static ValidationMessagesService get()
        {
            return ServiceRegistry.getInstance().getService(ValidationMessagesService.class);
        }
    }

    String errorEmptyValue(String value);
    
    String errorInvalidBoolean(String value);
    
    String errorInvalidDateFormat(String value);
    
    String errorInvalidDateTime(String value);
    
    String errorInvalidDecimal(String value);
    
    String errorInvalidInt(String value);
    
    String errorInvalidNumber(String value);
    
    String errorInvalidTimeFormat(String value);
    
    String errorLengthBetween(String value, String minValue, String maxValue);
    
    String errorLengthEqual(String value, String comperativeValue);
    
    String errorLengthGreater(String value, String comperativeValue);
    
    String errorLengthLess(String value, String comperativeValue);
    
    String errorLengthNotBetween(String value, String minValue, String maxValue);
    
    String errorLengthNotEqual(String value, String comperativeValue);
    
    String errorNotAllowed(String value, String valueList);
    
    String errorPattern(String pattern);
    
    String errorValueBetween(String value, String minValue, String maxValue);
    
    String errorValueEqual(String value, String compareValue);
    
    String errorValueGreater(String value, String compareValue);
    
    String errorValueGreaterEqual(String value, String compareValue);
    
    String errorValueLess(String value, String compareValue);
    
    String errorValueLessEqual(String value, String compareValue);
    
    String errorValueNotBetween(String value, String minValue, String maxValue);

    String errorValueNotEqual(String value, String compareValue);

    /**
     * now and today take no arguments and return the localized text without formatting.
     */
    String now();
    
    String today();
}
