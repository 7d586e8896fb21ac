/*
 * Writes a DocumentVersions as an element with a path attribute followed by its versions as
 * children. DocumentVersionsDeserializer reads the path under the same attribute name and picks up
 * the children as DocumentVersionInfo elements.
 */
package de.dorrevia.mtext.tonic.resource.serialize.impl;

import de.dorrevia.mtext.tonic.resource.DocumentVersions;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class DocumentVersionsSerializer extends AbstractSerializer<DocumentVersions> {

    public static class Factory implements AbstractSerializer.SerializerFactory<DocumentVersions> {
        @Override
        public DocumentVersionsSerializer createSerializer() {
            return new DocumentVersionsSerializer();
        }
    }

    public DocumentVersionsSerializer() {
        super("DocumentVersions");
    }

    @Override
    protected void serializeAttributes(DocumentVersions value, Output output, SerializerContext context) throws SerializationException {
        super.serializeAttributes(value, output, context);

        serializeAttribute("path", value.getPath(), output);
    }

    @Override
    protected void serializeElements(DocumentVersions value, Output output, SerializerContext context) throws SerializationException {
        super.serializeElements(value, output, context);

        // Uses serializeChildrenIterable with no group name, so the versions sit directly under
        // DocumentVersions rather than in a wrapper; the deserializer relies on that layout.
        serializeChildrenIterable(value.getVersions(), output, context);
    }
}
