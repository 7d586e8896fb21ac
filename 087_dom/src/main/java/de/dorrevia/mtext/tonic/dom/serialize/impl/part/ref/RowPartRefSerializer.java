/*
 * Writes a RowPartRef with the shared part reference attributes and elements, followed by its
 * params.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part.ref;

import de.dorrevia.mtext.tonic.dom.part.ref.RowPartRef;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class RowPartRefSerializer extends PartRefSerializer<RowPartRef> {
    public static class Factory implements AbstractSerializer.SerializerFactory<RowPartRef> {
        @Override
        public RowPartRefSerializer createSerializer() {
            return new RowPartRefSerializer();
        }
    }

    public RowPartRefSerializer() {
        // This element name must match the one RowPartRefDeserializer passes, so that written
        // output can be read back.
        super("RowPartRef");
    }

    @Override
    protected void serializeElements(final RowPartRef value, final Output output, final SerializerContext context) throws SerializationException {
        super.serializeElements(value, output, context);

        // Params come after Annotations and are written without a wrapper name, while the
        // deserializer expects each one as a direct Param child.
        serializeChildrenIterable(value.getParams(), output, context);
    }

    @Override
    protected String getNamespace() {
        // Returns the same literal as PartRefSerializer; because this override wins, changing only
        // the base value would leave RowPartRef output unchanged.
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
