/*
 * Base for builder-based deserializers of AbstractStyle subtypes. It reads four shared attributes
 * into the builder: name, a localizable title, the parent style name and the hideInEditor flag.
 * The style properties themselves are left to a MultipleStyleDelegateDeserializer, which is
 * installed as the delegate at construction.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.data.serialize.impl.LocalizableConverter;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
import de.dorrevia.mtext.tonic.dom.style.MultipleStyleDelegateDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Common base class for AbstractStyle deserializers. Part of Tonic - mTextEditor.
 *
 * @see AbstractStyle.Builder
 */
public abstract class AbstractStyleDeserializer<T extends AbstractStyle<?>, B extends AbstractStyle.Builder<T, B, ?>> extends AbstractBuilderDeserializer<T, B>
{
    protected AbstractStyleDeserializer (String serializedClassName)
    {
        super(serializedClassName);

        // The delegate is set in the constructor, so every subclass instance gets it without any
        // extra code. A subclass that assigns mDelegate after calling super would replace it.
        mDelegate = new MultipleStyleDelegateDeserializer<>();
    }

    @Override
    protected void deserializeAttributes (Input input, DeserializerContext context) throws SerializationException
    {
        super.deserializeAttributes(input, context);

        mBuilder.setName(input.getAttributeValue("name"));
        // The title is decoded from the whole input under the "title" name, matching the
        // multi-attribute form the serializer writes.
        mBuilder.setTitle(new LocalizableConverter().deconvert("title", input));
        mBuilder.setParentName(input.getAttributeValue("parentName"));
        // The attribute text is turned into a flag by BooleanConverter, the same converter class
        // the serializer uses to write it.
        mBuilder.setHideInEditor(new BooleanConverter().deconvert(input.getAttributeValue("hideInEditor")));
    }
}
