/*
 * Reads a Region element into a ResponsiveRegion through its builder. The inherited deserialize
 * creates the builder, and this class copies the name attribute into it. The base class then
 * builds the result via createDeserializedObject. The parent check accepts any parent or none.
 */
package de.dorrevia.mtext.tonic.responsive.serialize.impl;

import de.dorrevia.mtext.tonic.responsive.ResponsiveRegion;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class ResponsiveRegionDeserializer
        extends AbstractBuilderDeserializer<ResponsiveRegion, ResponsiveRegion.Builder>
{
    public static class Factory implements AbstractDeserializer.DeserializerFactory<ResponsiveRegion>
    {
        public ResponsiveRegionDeserializer createDeserializer()
        {
            return new ResponsiveRegionDeserializer();
        }
    }

    public ResponsiveRegionDeserializer()
    {
        super("Region");
    }

    // ======================================================================
    // Attribute Deserializing
    // ======================================================================

    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException
    {
        // Attributes handled by the superclass are read first, before the region's own attribute.
        super.deserializeAttributes(input, context);

        // Reads the attribute that ResponsiveRegionSerializer writes under the same key, so a
        // serialize/deserialize round trip keeps the region name.
        mBuilder.setName(input.getAttributeValue("name"));
    }

    protected ResponsiveRegion.Builder createBuilder(Object parent)
    {
        // The parent is ignored, and a fresh builder is made for every deserialize call.
        return ResponsiveRegion.builder();
    }

    protected Class<?> getParentObjectClass()
    {
        // Only used in the rejection message, which never happens because checkParentObject always
        // returns true.
        return null;
    }

    protected boolean checkParentObject(Object parent)
    {
        // Places no restriction on where a Region element may be nested.
        return true;
    }
}
