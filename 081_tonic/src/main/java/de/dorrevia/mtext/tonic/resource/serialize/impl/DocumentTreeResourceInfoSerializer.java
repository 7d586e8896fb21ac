/*
 * Writes a DocumentTreeResourceInfo as a DocumentTreeResourceInfo element whose scalar fields
 * become attributes and whose metadata strings become a nested Metadata group. The attribute names
 * are the ones DocumentTreeResourceInfoDeserializer reads back, so renaming one here needs the
 * same change there.
 */
package de.dorrevia.mtext.tonic.resource.serialize.impl;

import de.dorrevia.mtext.tonic.resource.DocumentTreeResourceInfo;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class DocumentTreeResourceInfoSerializer extends AbstractSerializer<DocumentTreeResourceInfo> {

    public static class Factory implements AbstractSerializer.SerializerFactory<DocumentTreeResourceInfo> {
        @Override
        public DocumentTreeResourceInfoSerializer createSerializer() {
            return new DocumentTreeResourceInfoSerializer();
        }
    }

    public DocumentTreeResourceInfoSerializer() {
        // The name given to the base constructor is the same one the deserializer passes, which
        // ties the two together.
        super("DocumentTreeResourceInfo");
    }

    @Override
    protected void serializeAttributes(DocumentTreeResourceInfo value, Output output, SerializerContext context) throws SerializationException {
        super.serializeAttributes(value, output, context);

        serializeAttribute("name", value.getName(), output);
        serializeAttribute("path", value.getPath(), output);
        serializeAttribute("description", value.getDescription(), output);
        // The three times pass through TimestampConverter, the same converter the deserializer
        // uses to turn them back into Timestamp values; the other attributes are plain strings.
        serializeAttribute("creationTime", new TimestampConverter(), value.getCreationTime(), output);
        serializeAttribute("creationUser", value.getCreationUser(), output);
        serializeAttribute("lastModificationTime", new TimestampConverter(), value.getLastModificationTime(), output);
        serializeAttribute("lastModificationUser", value.getLastModificationUser(), output);
        serializeAttribute("printedTime", new TimestampConverter(), value.getPrintedTime(), output);
        serializeAttribute("printedUser", value.getPrintedUser(), output);
    }

    @Override
    protected void serializeElements(DocumentTreeResourceInfo value, Output output, SerializerContext context) throws SerializationException {
        super.serializeElements(value, output, context);
        
        // Named Metadata so it matches the wrapper processor that the deserializer registers under
        // the same name.
        serializeIterable("Metadata", value.getMetadata(), output, context);
    }
}
