/*
 * Writes a ResponsiveLayouts object as a ResponsiveLayouts element whose children are its layouts,
 * matching what ResponsiveLayoutsDeserializer reads. SerializerRegistrar maps
 * ResponsiveLayouts.class to this serializer's factory.
 */
package de.dorrevia.mtext.tonic.responsive.serialize.impl;

import de.dorrevia.mtext.tonic.responsive.ResponsiveLayouts;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class ResponsiveLayoutsSerializer extends AbstractSerializer<ResponsiveLayouts>
{
    public static class Factory implements SerializerFactory<ResponsiveLayouts>
    {
        public ResponsiveLayoutsSerializer createSerializer()
        {
            return new ResponsiveLayoutsSerializer();
        }
    }

    public ResponsiveLayoutsSerializer()
    {
        super("ResponsiveLayouts");
    }

    protected void serializeElements(ResponsiveLayouts value, Output output, SerializerContext context)
            throws SerializationException
    {
        // Whatever elements the superclass writes come first, so the layouts follow them in the
        // output.
        super.serializeElements(value, output, context);

        // Each layout becomes a child element, which the deserializer's ResponsiveLayout processor
        // adds back to the builder.
        serializeChildrenIterable(value.getLayouts(), output, context);
    }

    protected String getNamespace()
    {
        // Same namespace as the Region serializer in this package.
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
