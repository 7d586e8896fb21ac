/*
 * Turns a single validation value into an XML attribute and back. convert chooses the format by
 * the Java type of the value, and deconvert chooses the parse by the validation type, plus the
 * data type for LIST validations. Dates and times go through the shared date-time formatter with
 * the same language and style arguments in both directions, so a written value parses back with
 * the same settings. Localizable values bypass the plain attribute path and are written and read
 * by LocalizableConverter.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl.validation;

import de.dorrevia.mtext.tonic.data.DataType;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.data.format.DataNodeValueSerializer;
import de.dorrevia.mtext.tonic.data.format.DateValueFormat;
import de.dorrevia.mtext.tonic.data.format.IDateTimeValueFormatter;
import de.dorrevia.mtext.tonic.data.serialize.impl.LocalizableConverter;
import de.dorrevia.mtext.tonic.data.utils.DataUtils;
import de.dorrevia.mtext.tonic.data.validation.DataNodeValidation;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.MultiConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.Date;

public class ValidationValueConverter implements MultiConverter<Object>
{
    private DataNodeValidation.ValidationType mValidationType;
    /**
     * Only deconvert reads this, to decide how LIST values are parsed.
     */
    private DataType mDataType;

    public ValidationValueConverter(DataNodeValidation.ValidationType validationType, DataType dataType)
    {
        mValidationType = validationType;
        mDataType = dataType;
    }

    @Override
    public void convert(String attribute, Object object, Output output) throws SerializationException
    {
        // A null value writes nothing, so the attribute is absent and deconvert later returns null
        // for it.
        if (object != null)
        {
            String stringValue = null;
            if (object instanceof Date)
            {
                IDateTimeValueFormatter formatter = DataUtils.getDateTimeFormatter();
                // Only the TIME validation type formats a Date as a time. Every other type,
                // including a Date under LIST, is formatted as a date.
                if (DataNodeValidation.ValidationType.TIME.equals(mValidationType))
                {
                    stringValue = formatter.format((Date) object, Language.US, DateValueFormat.DateValueType.TIME, 2);
                } else
                {
                    stringValue = formatter.format((Date) object, Language.US, DateValueFormat.DateValueType.DATE, 2);
                }
            } else if (object instanceof DataNodeValidation.CurrentDateTimeValue)
            {
                // the current date/time value is written as an empty value
                stringValue = "";
            } else if (object instanceof Localizable)
            {
                // The localizable writes its own output, and stringValue stays null so no extra
                // plain attribute is written below.
                new LocalizableConverter().convert(attribute, (Localizable) object, output);
            } else
            {
                // Any other value, such as a number or string, goes through the generic node value
                // serializer.
                stringValue = DataNodeValueSerializer.serialize(object);
            }
            if (stringValue != null)
            {
                output.writeAttribute(attribute, stringValue);
            }
        }
    }

    @Override
    public Object deconvert(String attribute, Input input) throws SerializationException
    {
        // PATTERN values are always read as a localizable, even when the plain attribute is
        // missing.
        if (DataNodeValidation.ValidationType.PATTERN.equals(mValidationType))
        {
            return new LocalizableConverter().deconvert(attribute, input);
        }

        String stringValue = input.getAttributeValue(attribute);
        // A missing attribute skips the switch and returns null from the final return.
        if (stringValue != null)
        {
            switch (mValidationType)
            {
                // Text length limits are whole numbers too, so both types share one parse.
                case WHOLE_NUMBER:
                case TEXT_LENGTH:
                    return DataNodeValueSerializer.deserializeWholeNumber(stringValue);
                case DECIMAL_NUMBER:
                    return DataNodeValueSerializer.deserializeNumber(stringValue);
                // A date that fails to parse with IllegalArgumentException yields null instead of
                // an error, so the value is dropped without a failure.
                case DATE:
                    try
                    {
                        IDateTimeValueFormatter formatter = DataUtils.getDateTimeFormatter();
                        return formatter.parse(stringValue, Language.US, DateValueFormat.DateValueType.DATE, 2);
                    } catch (IllegalArgumentException e)
                    {
                        // ignore exception
                    }
                    return null;
                case TIME:
                    try
                    {
                        IDateTimeValueFormatter formatter = DataUtils.getDateTimeFormatter();
                        return formatter.parse(stringValue, Language.US, DateValueFormat.DateValueType.TIME, 2);
                    } catch (IllegalArgumentException e)
                    {
                        // ignore exception
                    }
                    return null;
                // NUMBER data becomes a number and TEXT data becomes a localizable. Any other data
                // type falls through to default and returns the raw string.
                case LIST:
                    if (DataType.NUMBER.equals(mDataType))
                    {
                        return DataNodeValueSerializer.deserializeNumber(stringValue);
                    } else if (DataType.TEXT.equals(mDataType))
                    {
                        return new LocalizableConverter().deconvert(attribute, input);
                    }
                default:
                    return stringValue;
            }
        }

        return stringValue;
    }
}
