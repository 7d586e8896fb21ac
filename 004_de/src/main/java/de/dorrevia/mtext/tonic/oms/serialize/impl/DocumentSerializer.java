/*
 * Writes a Document as an element in the input-descriptor namespace, with its id as an attribute
 * and its pages under a Pages wrapper, each written after the base class's output.
 */
package de.dorrevia.mtext.tonic.oms.serialize.impl;

import de.dorrevia.mtext.tonic.oms.Document;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class DocumentSerializer extends AbstractSerializer<Document> {

    public static class Factory implements AbstractSerializer.SerializerFactory<Document> {
        @Override
        public DocumentSerializer createSerializer() {
            return new DocumentSerializer();
        }
    }

    public DocumentSerializer() {
        super("Document");
    }

    @Override
    protected void serializeAttributes(Document value, Output output, SerializerContext context) throws SerializationException {
        super.serializeAttributes(value, output, context);
        serializeAttribute("id", value.getId(), output);
    }

    @Override
    protected void serializeElements(Document value, Output output, SerializerContext context) throws SerializationException {
        super.serializeElements(value, output, context);
        // Pages are written in list order under the wrapper name that DocumentDeserializer
        // expects.
        serializeIterable("Pages", value.getPages(), output, context);
    }

    @Override
    protected String getNamespace() {
        // This is the same namespace string that DeserializerRegistrar maps to OMSInputDescriptor;
        // changing it in one place without the others breaks the match.
        return "urn:dorrevia:oms:input-descriptor";
    }
}
