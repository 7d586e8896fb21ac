/*
 * Writes a TablePartRef as the shared part reference attributes and elements, followed by its
 * params.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part.ref;

import de.dorrevia.mtext.tonic.dom.part.ref.TablePartRef;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class TablePartRefSerializer extends PartRefSerializer<TablePartRef> {
    public static class Factory implements AbstractSerializer.SerializerFactory<TablePartRef> {
        @Override
        public TablePartRefSerializer createSerializer() {
            return new TablePartRefSerializer();
        }
    }

    public TablePartRefSerializer() {
        // This must match the name TablePartRefDeserializer uses, so that written tables can be
        // read back.
        super("TablePartRef");
    }

    @Override
    protected void serializeElements(final TablePartRef value, final Output output, final SerializerContext context) throws SerializationException {
        super.serializeElements(value, output, context);

        // Params are written last and without a wrapper name, matching the deserializer's
        // processor for direct Param children.
        serializeChildrenIterable(value.getParams(), output, context);
    }

    @Override
    protected String getNamespace() {
        // Returns the same literal as the base class; this override takes precedence for
        // TablePartRef output.
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
