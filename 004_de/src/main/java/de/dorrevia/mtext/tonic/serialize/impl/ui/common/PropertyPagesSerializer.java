/*
 * Writes PropertyPages as a "PropertyPages" element in the UI namespace, extending the container
 * serializer with a visible attribute and the pages' child elements. Each override calls the
 * superclass before adding its own output.
 */
package de.dorrevia.mtext.tonic.serialize.impl.ui.common;

import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;
import de.dorrevia.mtext.tonic.ui.common.PropertyPages;

public class PropertyPagesSerializer extends UIElementContainerSerializer<PropertyPages>
{
    public static class Factory implements AbstractSerializer.SerializerFactory<PropertyPages>
    {
        @Override
        public PropertyPagesSerializer createSerializer()
        {
            return new PropertyPagesSerializer();
        }
    }

    public PropertyPagesSerializer()
    {
        super("PropertyPages");
    }

    @Override
    protected void serializeAttributes(PropertyPages value, Output output, SerializerContext context) throws SerializationException
    {
        super.serializeAttributes(value, output, context);
        
        // The identity check against Boolean.TRUE drops visible only for that instance; false and
        // null values reach the BooleanConverter.
        if (value.getVisible() != Boolean.TRUE)
            serializeAttribute("visible", new BooleanConverter(), value.getVisible(), output);
    }

    @Override
    protected void serializeElements(PropertyPages value, Output output, SerializerContext context) throws SerializationException
    {
        super.serializeElements(value, output, context);
        
        // Child pages follow the superclass elements and are written through
        // serializeChildrenIterable.
        serializeChildrenIterable(value.getChildren(), output, context);
    }

    @Override
    protected String getNamespace()
    {
        return "urn:dorrevia:mtext:tonic:ui";
    }
}
