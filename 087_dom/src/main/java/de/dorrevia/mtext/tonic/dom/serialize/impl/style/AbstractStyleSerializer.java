/*
 * Base for serializers of AbstractStyle subtypes and the write side of AbstractStyleDeserializer.
 * It writes name, title, parentName and hideInEditor as attributes after the inherited attributes.
 * The style properties are handled by a StylePropertiesSerializer, which is installed as the
 * delegate at construction. Subclasses provide only the element name.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.data.serialize.impl.LocalizableConverter;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
import de.dorrevia.mtext.tonic.dom.style.StylePropertiesSerializer;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.MultiConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Common base class for AbstractStyle serializers. Part of Tonic - mTextEditor.
 *
 * @see AbstractStyle.Builder
 */
public abstract class AbstractStyleSerializer<T extends AbstractStyle> extends AbstractSerializer<T>
{
    protected AbstractStyleSerializer (String serializedClassName)
    {
        super(serializedClassName);

        // The delegate is assigned in the constructor, so each subclass serializer writes its
        // style properties through it unless the subclass replaces mDelegate.
        mDelegate  = new StylePropertiesSerializer<>();
    }

    @Override
    protected void serializeAttributes (T value, Output output, SerializerContext context) throws SerializationException
    {
        super.serializeAttributes(value, output, context);

        serializeAttribute("name", value.getName(), output);
        // The title is written through serializeMultiAttribute with LocalizableConverter, and the
        // deserializer reads it back with deconvert("title", input) on the same converter class.
        serializeMultiAttribute("title", (MultiConverter)new LocalizableConverter(), value.getTitle(), output);
        serializeAttribute("parentName", value.getParentName(), output);
        // The flag is turned into text by BooleanConverter, and the deserializer parses it back
        // with the same class.
        serializeAttribute("hideInEditor", (Converter)new BooleanConverter(), value.getHideInEditor(), output);
    }

    @Override
    protected String getNamespace()
    {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
