/*
 * Converts one validation value attribute between its stored text and a Java object, with the
 * format chosen by the validation type given at construction. Writing looks at the runtime class
 * of the value, while reading relies on the validation type and, for LIST, also on the data type.
 * Dates and times use the shared date-time formatter with US language and medium style in both
 * directions, so text written here parses back with the same settings. Localizable values are
 * handed to LocalizableConverter, which writes and reads them itself.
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

import java.text.DateFormat;
import java.util.Date;

public class ValidationValueConverter implements MultiConverter<Object> {
    private DataNodeValidation.ValidationType mValidationType;
    private DataType mDataType;

    public ValidationValueConverter(DataNodeValidation.ValidationType validationType, DataType dataType) {
        mValidationType = validationType;
        mDataType = dataType;
    }

    /**
     * A null value writes nothing, so the attribute is absent.
     */
    public void convert(String attributeName, Object value,
            Output output) throws SerializationException {
        if (value != null) {
            String targetValue = null;
            
            if (value instanceof Date) {
                IDateTimeValueFormatter formatter = DataUtils.getDateTimeFormatter();
                if (DataNodeValidation.ValidationType.TIME.equals(mValidationType)) {
                    // Only a TIME validation formats the date as a time; every other type, DATE
                    // included, formats it as a date.
                    targetValue = formatter.format((Date)value, Language.US, DateValueFormat.DateValueType.TIME, DateFormat.MEDIUM);
                } else {
                    targetValue = formatter.format((Date)value, Language.US, DateValueFormat.DateValueType.DATE, DateFormat.MEDIUM);
                }
            } else if (value instanceof DataNodeValidation.CurrentDateTimeValue) {
                // The current-date-time marker has no fixed value, so an empty attribute is
                // written; the serializer adds a separate flag for it.
                targetValue = "";
            } else if (value instanceof Localizable) {
                // targetValue stays null here, so only LocalizableConverter writes output for this
                // attribute.
                new LocalizableConverter().convert(attributeName, (Localizable)value, output);
            } else {
                targetValue = DataNodeValueSerializer.serialize(value);
            }
            
            if (targetValue != null) {
                output.writeAttribute(attributeName, targetValue);
            }
        }
    }

    public Object deconvert(String attributeName, Input input)
            throws SerializationException {
        // PATTERN values are always read as localizable, before the plain attribute lookup.
        if (DataNodeValidation.ValidationType.PATTERN.equals(mValidationType)) {
            return new LocalizableConverter().deconvert(attributeName, input);
        }
        
        String value = input.getAttributeValue(attributeName);
        
        if (value != null) {
            switch (mValidationType) {
                case DECIMAL_NUMBER:
                    return DataNodeValueSerializer.deserializeNumber(value);
                case WHOLE_NUMBER:
                case TEXT_LENGTH:
                    return DataNodeValueSerializer.deserializeWholeNumber(value);
                case DATE:
                    try {
                        IDateTimeValueFormatter formatter = DataUtils.getDateTimeFormatter();
                        // Text that the formatter rejects with IllegalArgumentException yields
                        // null rather than an exception.
                        return formatter.parse(value, Language.US, DateValueFormat.DateValueType.DATE, DateFormat.MEDIUM);
                    } catch (IllegalArgumentException iae) {
                        return null;
                    }
                case TIME:
                    try {
                        IDateTimeValueFormatter formatter = DataUtils.getDateTimeFormatter();
                        return formatter.parse(value, Language.US, DateValueFormat.DateValueType.TIME, DateFormat.MEDIUM);
                    } catch (IllegalArgumentException iae) {
                        return null;
                    }
                case LIST:
                    // A LIST reads a number or localizable text depending on the data type; for
                    // any other data type the break leads to returning the raw string.
                    if (DataType.NUMBER.equals(mDataType)) {
                        return DataNodeValueSerializer.deserializeNumber(value);
                    } else if (DataType.TEXT.equals(mDataType)) {
                        return new LocalizableConverter().deconvert(attributeName, input);
                    }
                    break;
                default:
                    return value;
            }
        }
        
        // Reached for a missing attribute, which returns null, and for a LIST whose data type is
        // neither NUMBER nor TEXT.
        return value;
    }
}
