/*
 * Writes a DocumentPartRef as a "DocumentPartRef" element. The inherited part-reference content
 * comes first, then one child per parameter. Unlike the container and paragraph serializers, it
 * writes no DataContent element, which matches what DocumentPartRefDeserializer reads.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part.ref;

import de.dorrevia.mtext.tonic.dom.part.ref.DocumentPartRef;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class DocumentPartRefSerializer extends
        PartRefSerializer<DocumentPartRef> {

    public static class Factory implements
            AbstractSerializer.SerializerFactory<DocumentPartRef> {
        @Override
        public DocumentPartRefSerializer createSerializer() {
            return new DocumentPartRefSerializer();
        }
    }

    public DocumentPartRefSerializer() {
        super("DocumentPartRef");
    }

    @Override
    protected void serializeElements(DocumentPartRef value, Output output,
            SerializerContext context) throws SerializationException {
        super.serializeElements(value, output, context);
        // Parameters follow the base content, so they are written after the shared part-reference
        // elements.
        serializeChildrenIterable(value.getParams(), output, context);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
