/*
 * Base for deserializers of AbstractConstant subtypes that fill the result through named
 * properties rather than a builder. After the inherited attribute step, the "name" attribute is
 * stored as property "Name". After the inherited text step, the element text is stored as property
 * "RawValue". Subclasses only pass the serialized element name.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.AbstractConstant;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Abstract deserializer for AbstractConstant objects. Part of Tonic - mTextEditor.
 *
 * @see AbstractConstant
 */
public abstract class AbstractConstantDeserializer<T extends AbstractConstant> extends AbstractPropDeserializer<T>
{
    protected AbstractConstantDeserializer (String serializedClassName)
    {
        super(serializedClassName);
    }

    @Override
    protected void deserializeAttributes (Input input, DeserializerContext context) throws SerializationException
    {
        super.deserializeAttributes(input, context);

        setProp("Name", input.getAttributeValue("name"));
    }

    @Override
    protected void deserializeElementText(Input input, DeserializerContext context) throws SerializationException
    {
        super.deserializeElementText(input, context);

        // The element text is stored unconverted as the raw value, the counterpart of the text
        // that AbstractConstantSerializer writes.
        setProp("RawValue", input.getElementText());
    }
}
