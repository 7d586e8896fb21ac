package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.data.serialize.impl.LocalizableConverter;
import de.dorrevia.mtext.tonic.dom.AbstractInlineField;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Base class for deserializers of AbstractInlineField objects.
 *
 * @param <T> Type of AbstractInlineField object to deserialize
 * @param <B> Builder of AbstractInlineField object
 */
public abstract class AbstractInlineFieldDeserializer<T extends AbstractInlineField<?, ?, ?>,
    B extends AbstractInlineField.Builder<T, B>> extends NonLeafContentElementDeserializer<T, B>
{
    /**
     * Constructor.
     *
     * @param serializedClassName The name to use for class T in XML serialization
     */
    protected AbstractInlineFieldDeserializer(String serializedClassName)
    {
        super(serializedClassName);
    }


    /**
     * fieldId and formId are taken as plain strings. LocalizableConverter rebuilds description
     * from the input under the name "description". This mirrors serializeMultiAttribute in
     * AbstractInlineFieldSerializer.
     */
    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context)
            throws SerializationException
    {
        super.deserializeAttributes(input, context);

        mBuilder.setFieldId(input.getAttributeValue("fieldId"));
        mBuilder.setFormId(input.getAttributeValue("formId"));
        LocalizableConverter converter = new LocalizableConverter();
        mBuilder.setDescription(converter.deconvert("description", input));
    }
}
