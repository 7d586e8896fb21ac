/*
 * Writes ParStyleVariant objects through the shared style-variant serializer base, supplying only
 * the element name and the XML namespace.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.ParStyleVariant;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;

/**
 * Serializer for the {@link ParStyleVariant} object.
 */
public class ParStyleVariantSerializer extends AbstractStyleVariantSerializer<ParStyleVariant> {
    public static class Factory implements
            AbstractSerializer.SerializerFactory<ParStyleVariant> {
        @Override
        public ParStyleVariantSerializer createSerializer() {
            return new ParStyleVariantSerializer();
        }
    }

    public ParStyleVariantSerializer() {
        // Must match the name used by ParStyleVariantDeserializer so that written elements can be
        // read back.
        super("ParStyleVariant");
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
