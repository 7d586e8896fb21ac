/*
 * Writes a DataNodeDef as a DataNodeDef element in the tonic dom namespace. To the base class's
 * output it adds a published attribute, an optional ResolvedParams list and the serialized
 * children, in that order. The Factory returns a new instance on each call.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl;

import de.dorrevia.mtext.tonic.data.DataNodeDef;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class DataNodeDefSerializer extends AbstractDataNodeDefSerializer<DataNodeDef>
{
    public DataNodeDefSerializer()
    {
        super("DataNodeDef");
    }

    public static class Factory implements SerializerFactory<DataNodeDef>
    {
        @Override
        public DataNodeDefSerializer createSerializer()
        {
            return new DataNodeDefSerializer();
        }
    }

    @Override
    protected void serializeAttributes(DataNodeDef value, Output output, SerializerContext context) throws SerializationException
    {
        super.serializeAttributes(value, output, context);

        // published is written only when true. DataNodeDefDeserializer sets the flag only when the
        // attribute is present, so false round-trips as an absent attribute.
        if (value.isPublished())
            serializeAttribute("published", new BooleanConverter(), value.isPublished(), output);
    }

    @Override
    protected void serializeElements(DataNodeDef value, Output output, SerializerContext context) throws SerializationException
    {
        super.serializeElements(value, output, context);

        // Without resolved params, no empty ResolvedParams wrapper is emitted. Each param becomes
        // a Param element, the name DataNodeDefDeserializer looks for inside the wrapper.
        if (value.hasResolvedParams())
            serializeList("ResolvedParams", "Param", null,
                value.getResolvedParams(), output, context);

        // Children are taken from getSerializedChildren rather than from any other child accessor,
        // and they come after the ResolvedParams list.
        serializeChildrenIterable(value.getSerializedChildren(), output, context);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
