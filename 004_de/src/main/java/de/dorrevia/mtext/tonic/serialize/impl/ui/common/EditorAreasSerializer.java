/*
 * Writes EditorAreas as an "EditorAreas" element in the UI namespace, extending the container
 * serializer with a visible attribute and the areas' child elements. Attributes are written before
 * elements, and each step first delegates to the superclass.
 */
package de.dorrevia.mtext.tonic.serialize.impl.ui.common;

import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;
import de.dorrevia.mtext.tonic.ui.common.EditorAreas;

public class EditorAreasSerializer extends UIElementContainerSerializer<EditorAreas>
{
    public static class Factory implements AbstractSerializer.SerializerFactory<EditorAreas>
    {
        @Override
        public EditorAreasSerializer createSerializer()
        {
            return new EditorAreasSerializer();
        }
    }

    public EditorAreasSerializer()
    {
        super("EditorAreas");
    }

    @Override
    protected void serializeAttributes(EditorAreas value, Output output, SerializerContext context) throws SerializationException
    {
        super.serializeAttributes(value, output, context);
        
        // This is an identity check against Boolean.TRUE, so visible is left out only when
        // getVisible returns that instance; false and null values are passed on to the
        // BooleanConverter.
        if (value.getVisible() != Boolean.TRUE)
            serializeAttribute("visible", new BooleanConverter(), value.getVisible(), output);
    }

    @Override
    protected void serializeElements(EditorAreas value, Output output, SerializerContext context) throws SerializationException
    {
        super.serializeElements(value, output, context);
        
        // Children are written after whatever the superclass emits, through
        // serializeChildrenIterable.
        serializeChildrenIterable(value.getChildren(), output, context);
    }

    @Override
    protected String getNamespace()
    {
        return "urn:dorrevia:mtext:tonic:ui";
    }
}
