/*
 * Adds the inline-field attributes fieldId, formId and a localizable description to the output of
 * the non-leaf content-element serializer. These are the names AbstractInlineFieldDeserializer
 * reads back.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.data.serialize.impl.LocalizableConverter;
import de.dorrevia.mtext.tonic.dom.AbstractInlineField;
import de.dorrevia.mtext.tonic.serialize.MultiConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Base class for serializers of AbstractInlineField objects.
 *
 * @param <T> Type of AbstractInlineField object to serialize
 */
public abstract class AbstractInlineFieldSerializer<T extends AbstractInlineField>
    extends NonLeafContentElementSerializer<T>
{
    protected AbstractInlineFieldSerializer(String serializedClassName)
    {
        super(serializedClassName);
    }


    @Override
    protected void serializeAttributes(T value, Output output, SerializerContext context)
            throws SerializationException
    {
        super.serializeAttributes(value, output, context);
        serializeAttribute("fieldId", value.getFieldId(), output);
        serializeAttribute("formId", value.getFormId(), output);
        // The description goes through LocalizableConverter as a multi-attribute. The deserializer
        // restores it with the same converter from the "description" name, so both sides must use
        // this converter.
        serializeMultiAttribute("description", (MultiConverter) new LocalizableConverter(), value.getDescription(), output);
    }


    @Override
    protected String getNamespace()
    {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
