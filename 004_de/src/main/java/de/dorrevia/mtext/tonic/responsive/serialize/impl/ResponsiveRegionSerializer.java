/*
 * Writes a ResponsiveRegion as a Region element with its name as an attribute, the inverse of
 * ResponsiveRegionDeserializer. The element name and namespace passed here must stay in step with
 * that deserializer for round trips to work.
 */
package de.dorrevia.mtext.tonic.responsive.serialize.impl;

import de.dorrevia.mtext.tonic.responsive.ResponsiveRegion;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class ResponsiveRegionSerializer extends AbstractSerializer<ResponsiveRegion>
{
    public static class Factory implements SerializerFactory<ResponsiveRegion>
    {
        public ResponsiveRegionSerializer createSerializer()
        {
            return new ResponsiveRegionSerializer();
        }
    }

    public ResponsiveRegionSerializer()
    {
        super("Region");
    }

    // ======================================================================
    // Attribute Serializing
    // ======================================================================

    protected void serializeAttributes(ResponsiveRegion value, Output output, SerializerContext context)
            throws SerializationException
    {
        // Attributes written by the superclass come first, and the name attribute follows them.
        super.serializeAttributes(value, output, context);

        // Attribute key "name" must match the key ResponsiveRegionDeserializer reads with
        // getAttributeValue.
        serializeAttribute("name", value.getName(), output);
    }

    protected String getNamespace()
    {
        // Same namespace as ResponsiveLayoutsSerializer, so both element types share one
        // namespace.
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
