/*
 * Writes a ValidationValue as attributes: the content through ValidationValueConverter using the
 * parent serializer's validation type, the description through LocalizableConverter, and a
 * currentDateTime flag when the value is the current-date-time marker. setParentSerializer must be
 * called before serialization.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl.validation;

import de.dorrevia.mtext.tonic.data.serialize.impl.LocalizableConverter;
import de.dorrevia.mtext.tonic.data.validation.DataNodeValidation;
import de.dorrevia.mtext.tonic.data.validation.ValidationValue;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class ValidationValueSerializer extends AbstractSerializer<ValidationValue> {
    public static class Factory implements AbstractSerializer.SerializerFactory<ValidationValue> {
        public ValidationValueSerializer createSerializer() {
            return new ValidationValueSerializer();
        }
    }

    private DataNodeValidationSerializer mParentSerializer;

    protected ValidationValueSerializer() {
        super("ValidationValue");
    }

    public void setParentSerializer(DataNodeValidationSerializer parentSerializer) {
        mParentSerializer = parentSerializer;
    }

    @Override
    protected void serializeAttributes(ValidationValue obj, Output output, SerializerContext context) throws SerializationException {
        super.serializeAttributes(obj, output, context);
        
        // No data type is passed because writing picks the format only from the value's class and
        // the validation type.
        ValidationValueConverter converter = new ValidationValueConverter(mParentSerializer.getValidationType(), null);
        converter.convert("content", obj.getValue(), output);
        new LocalizableConverter().convert("description", obj.getDescription(), output);

        // The converter writes an empty content for the marker, so this flag is what lets the
        // deserializer restore it.
        if (obj.getValue() instanceof DataNodeValidation.CurrentDateTimeValue) {
            serializeAttribute("currentDateTime", (Converter) new BooleanConverter(), true, output);
        }
    }
}
