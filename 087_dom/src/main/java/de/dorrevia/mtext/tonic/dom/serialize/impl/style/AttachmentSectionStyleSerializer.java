/*
 * Writes an AttachmentSectionStyle in the dom namespace, under the element name that
 * AttachmentSectionStyleDeserializer reads. The base style elements come first, then a Variants
 * wrapper holding each variant, and finally the child element styles.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.AttachmentSectionStyle;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Serializer for instances of class {@link AttachmentSectionStyle}.
 *
 */
public class AttachmentSectionStyleSerializer extends AbstractStyleSerializer<AttachmentSectionStyle> {

    public static class Factory implements SerializerFactory<AttachmentSectionStyle> {
        @Override
        public AttachmentSectionStyleSerializer createSerializer() {
            return new AttachmentSectionStyleSerializer();
        }
    }

    public AttachmentSectionStyleSerializer() {
        super("AttachmentSectionStyle");
    }

    @Override
    protected void serializeElements(final AttachmentSectionStyle value, final Output output, final SerializerContext context) throws SerializationException {
        super.serializeElements(value, output, context);
        // The Variants name must match the wrapper the deserializer registers, or the written
        // variants would not be read back.
        serializeIterable("Variants", value.getVariants(), output, context);
        serializeChildrenIterable(value.getChildElementsStyles(), output, context);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
