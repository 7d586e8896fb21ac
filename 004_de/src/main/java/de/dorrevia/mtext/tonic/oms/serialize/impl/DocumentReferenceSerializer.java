/*
 * Writes a DocumentReference as an element in the input-descriptor namespace: the id as an
 * attribute, followed by a Parameters list and an InternalCopies element. Attributes and elements
 * are each written after the base class's own output, and the element order in this method is the
 * order in the output.
 */
package de.dorrevia.mtext.tonic.oms.serialize.impl;

import de.dorrevia.mtext.tonic.oms.DocumentReference;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class DocumentReferenceSerializer extends AbstractSerializer<DocumentReference> {

    public static class Factory implements AbstractSerializer.SerializerFactory<DocumentReference> {
        @Override
        public DocumentReferenceSerializer createSerializer() {
            return new DocumentReferenceSerializer();
        }
    }

    public DocumentReferenceSerializer() {
        super("DocumentReference");
    }

    @Override
    protected void serializeAttributes(DocumentReference value, Output output, SerializerContext context) throws SerializationException {
        super.serializeAttributes(value, output, context);
        serializeAttribute("id", value.getId(), output);
    }

    @Override
    protected void serializeElements(DocumentReference value, Output output, SerializerContext context) throws SerializationException {
        super.serializeElements(value, output, context);

        // This wrapper name must stay the same as the one DocumentReferenceDeserializer registers,
        // so written parameters can be read back.
        serializeIterable("Parameters", value.getParameters(), output, context);

        serializeElement("InternalCopies", value.getInternalCopies(), output, context);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:oms:input-descriptor";
    }
}
