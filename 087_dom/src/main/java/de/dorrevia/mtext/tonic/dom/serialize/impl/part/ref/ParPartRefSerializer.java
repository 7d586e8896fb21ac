/*
 * Writes a ParPartRef as a "ParPartRef" element. The inherited part-reference content comes first,
 * then a "DataContent" element holding the data-content script, then one child per parameter.
 * ParPartRefDeserializer has processors for exactly these children.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part.ref;

import de.dorrevia.mtext.tonic.dom.part.ref.ParPartRef;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class ParPartRefSerializer extends PartRefSerializer<ParPartRef> {

    public static class Factory implements
            AbstractSerializer.SerializerFactory<ParPartRef> {
        @Override
        public ParPartRefSerializer createSerializer() {
            return new ParPartRefSerializer();
        }
    }

    public ParPartRefSerializer() {
        super("ParPartRef");
    }

    @Override
    protected void serializeElements(ParPartRef value, Output output,
            SerializerContext context) throws SerializationException {
        // The base elements come first, so DataContent and the params always follow the shared
        // part-reference content.
        super.serializeElements(value, output, context);
        serializeElement("DataContent",
                value.getDataContentScript(), output, context);
        serializeChildrenIterable(value.getParams(), output, context);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
