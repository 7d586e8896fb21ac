/*
 * Writes a DocumentVersionInfo as a DocumentVersionInfo element carrying only attributes: id,
 * description, creationTime and creationUser. Only serializeAttributes is overridden, so any
 * elements come solely from the base class.
 */
package de.dorrevia.mtext.tonic.resource.serialize.impl;

import de.dorrevia.mtext.tonic.resource.DocumentVersionInfo;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.LongConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class DocumentVersionInfoSerializer extends AbstractSerializer<DocumentVersionInfo> {

    public static class Factory implements AbstractSerializer.SerializerFactory<DocumentVersionInfo> {
        @Override
        public DocumentVersionInfoSerializer createSerializer() {
            return new DocumentVersionInfoSerializer();
        }
    }

    public DocumentVersionInfoSerializer() {
        super("DocumentVersionInfo");
    }

    @Override
    protected void serializeAttributes(DocumentVersionInfo value, Output output, SerializerContext context) throws SerializationException {
        super.serializeAttributes(value, output, context);

        // The id goes through LongConverter and the creation time through TimestampConverter, the
        // same converters DocumentVersionInfoDeserializer uses to read them back; the other two
        // values are plain strings.
        serializeAttribute("id", new LongConverter(), value.getId(), output);
        serializeAttribute("description", value.getDescription(), output);
        serializeAttribute("creationTime", new TimestampConverter(), value.getCreationTime(), output);
        serializeAttribute("creationUser", value.getCreationUser(), output);
    }
}
