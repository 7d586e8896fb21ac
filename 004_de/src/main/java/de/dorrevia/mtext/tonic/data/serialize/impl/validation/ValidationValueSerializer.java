/*
 * Writes one ValidationValue as attributes: its content, formatted by ValidationValueConverter
 * according to the parent's validation type, its localizable description, and a currentDateTime
 * flag when the value is the current date/time marker. The parent serializer must be set before
 * serializing, because the content format depends on it. The constructor is protected, so
 * instances come from the Factory.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl.validation;

import de.dorrevia.mtext.tonic.data.serialize.impl.LocalizableConverter;
import de.dorrevia.mtext.tonic.data.validation.DataNodeValidation;
import de.dorrevia.mtext.tonic.data.validation.ValidationValue;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class ValidationValueSerializer extends AbstractSerializer<ValidationValue>
{
    public static class Factory implements SerializerFactory<ValidationValue>
    {
        @Override
        public ValidationValueSerializer createSerializer()
        {
            return new ValidationValueSerializer();
        }
    }

    /**
     * Set by DataNodeValidationSerializer before each value is written, and read for the
     * validation type.
     */
    private DataNodeValidationSerializer mParentSerializer;

    protected ValidationValueSerializer()
    {
        super("ValidationValue");
    }

    public void setParentSerializer(DataNodeValidationSerializer parentSerializer)
    {
        mParentSerializer = parentSerializer;
    }

    @Override
    protected void serializeAttributes(ValidationValue value, Output output, SerializerContext context) throws SerializationException
    {
        super.serializeAttributes(value, output, context);

        // The data type is passed as null because convert uses only the validation type.
        ValidationValueConverter converter = new ValidationValueConverter(mParentSerializer.getValidationType(), null);
        converter.convert("content", value.getValue(), output);

        new LocalizableConverter().convert("description", value.getDescription(), output);

        // The converter writes this marker as empty content, so the explicit currentDateTime
        // attribute is what marks it.
        if (value.getValue() instanceof DataNodeValidation.CurrentDateTimeValue)
        {
            serializeAttribute("currentDateTime", new BooleanConverter(), true, output);
        }
    }
}
