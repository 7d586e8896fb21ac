/*
 * Writes a DataNodeValidation in the same shape that DataNodeValidationDeserializer reads. Node
 * path, type, operator, empty-value flag, dialog field and label are written as attributes,
 * followed by a Values wrapper of Value children, then ErrorMessage and Script. While the
 * attributes are written, the validation type is remembered in a field. Each
 * ValidationValueSerializer, given this serializer as its parent, reads that type back to format
 * values. getValidationType therefore reflects the object whose attributes were written most
 * recently.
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
import de.dorrevia.mtext.tonic.serialize.SerializerRegistry;
import de.dorrevia.mtext.tonic.serialize.annotations.ContentType;

public class DataNodeValidationSerializer extends AbstractSerializer<DataNodeValidation>
{
    public static class Factory implements SerializerFactory<DataNodeValidation>
    {
        @Override
        public DataNodeValidationSerializer createSerializer()
        {
            return new DataNodeValidationSerializer();
        }
    }

    /**
     * Overwritten by every serializeAttributes call, so it holds only the current object's type.
     */
    private DataNodeValidation.ValidationType mValidationType;

    public DataNodeValidationSerializer()
    {
        super("DataNodeValidation");
    }

    @Override
    protected void serializeAttributes(DataNodeValidation value, Output output, SerializerContext context) throws SerializationException
    {
        super.serializeAttributes(value, output, context);

        serializeAttribute("datamodel-node-name", value.getDataNodePath(), output);

        // Stored before the elements are written so that the value serializers can query it
        // through getValidationType while writing each Value.
        mValidationType = value.getValidationType();
        serializeAttribute("validation-type", new ValidationTypeConverter(), value.getValidationType(), output);

        serializeAttribute("operator", new ValidationOperatorConverter(), value.getValidationOperator(), output);
        serializeAttribute("allow-empty-value", new BooleanConverter(), value.isEmptyValueAllowed(), output);
        serializeAttribute("dialog-field", new DataNodeFieldTypeConverter(), value.getDialogField(), output);

        // The label is always written through LocalizableConverter, matching the non-legacy read
        // path of the deserializer.
        new LocalizableConverter().convert("label", value.getLabel(), output);
    }

    @Override
    protected void serializeElements(DataNodeValidation value, Output output, SerializerContext context) throws SerializationException
    {
        super.serializeElements(value, output, context);

        // The Values wrapper is always written, so an empty list still produces an empty Values
        // element.
        serializeValidationValues("Values", value.getValidationValues(), output, context);
        serializeElement("ErrorMessage", value.getErrorMessage(), output, context);
        serializeElement("Script", value.getScriptObject(), output, context);
    }

    private void serializeValidationValues(String propertyName, Iterable<ValidationValue> validationValues, Output output,
        SerializerContext context) throws SerializationException
    {
        // The start element here and the end element below bracket all Value children, so every
        // path through the loop must leave the output balanced.
        output.writeStartElement(propertyName);
        for (ValidationValue child : validationValues)
        {
            if (shouldSerializeChild(child, context))
            {
                // The registry result is cast to ValidationValueSerializer and given this parent
                // for every child, so the value serializer always sees the current validation
                // type.
                ValidationValueSerializer serializer =
                    (ValidationValueSerializer) SerializerRegistry.getInstance().needSerializer(ValidationValue.class);
                serializer.setParentSerializer(this);
                // Each value is written as a Value element with text content, the name the
                // deserializer's Value processor expects.
                callElementSerializer("Value", child, output, context, serializer, ContentType.TEXT);
            }
        }
        output.writeEndElement();
    }

    @Override
    protected String getNamespace()
    {
        return "urn:dorrevia:mtext:tonic:dom";
    }

    public DataNodeValidation.ValidationType getValidationType()
    {
        return mValidationType;
    }
}
