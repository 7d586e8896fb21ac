/*
 * Writes an AttachmentSectionStyleVariant under the element name the variant deserializer reads,
 * in the same dom namespace as the style serializer. All element content comes from
 * AbstractStyleVariantSerializer, since nothing else is overridden.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.AttachmentSectionStyleVariant;

/**
 * Serializer for instances of class {@link AttachmentSectionStyleVariant}.
 *
 */
public class AttachmentSectionStyleVariantSerializer extends AbstractStyleVariantSerializer<AttachmentSectionStyleVariant> {

    public static class Factory implements SerializerFactory<AttachmentSectionStyleVariant> {
        @Override
        public AttachmentSectionStyleVariantSerializer createSerializer() {
            return new AttachmentSectionStyleVariantSerializer();
        }
    }

    public AttachmentSectionStyleVariantSerializer() {
        super("AttachmentSectionStyleVariant");
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
