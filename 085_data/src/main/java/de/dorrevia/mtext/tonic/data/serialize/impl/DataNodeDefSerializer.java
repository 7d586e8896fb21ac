/*
 * Writes a DataNodeDef as an XML element named DataNodeDef by extending the shared
 * data-node-definition serializer with one flag attribute and two kinds of child content. The
 * superclass output comes first at both the attribute and the element stage, and this class's
 * additions follow.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl;

import de.dorrevia.mtext.tonic.data.DataNodeDef;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class DataNodeDefSerializer extends AbstractDataNodeDefSerializer<DataNodeDef> {

    @SuppressWarnings("WeakerAccess")
    public static class Factory implements AbstractSerializer.SerializerFactory<DataNodeDef> {
        @Override
        public DataNodeDefSerializer createSerializer() {
            return new DataNodeDefSerializer();
        }
    }

    public DataNodeDefSerializer() {
        super("DataNodeDef");
    }

    @Override
    protected void serializeAttributes(DataNodeDef value, Output output, SerializerContext ctx) throws SerializationException {
        super.serializeAttributes(value, output, ctx);
        // The published attribute is written only when the flag is true, so a false value leaves
        // no trace in the output.
        if (value.isPublished()) {
            serializeAttribute("published", new BooleanConverter(), value.isPublished(), output);
        }
    }

    @Override
    protected void serializeElements(DataNodeDef value, Output output, SerializerContext ctx) throws SerializationException {
        super.serializeElements(value, output, ctx);
        // The ResolvedParams list, with one Param entry per item, is emitted only when the
        // definition reports resolved params; otherwise no empty wrapper element appears.
        if (value.hasResolvedParams()) {
            serializeList("ResolvedParams", "Param", null, value.getResolvedParams(), output, ctx);
        }
        // Children come after ResolvedParams, so in the output they always follow that list.
        serializeChildrenIterable(value.getSerializedChildren(), output, ctx);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
