/*
 * Writes a StaticContainerStyleVariant under the element name and namespace that the matching
 * deserializer reads, and leaves property output to AbstractStyleVariantSerializer.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.StaticContainerStyleVariant;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;

public class StaticContainerStyleVariantSerializer extends AbstractStyleVariantSerializer<StaticContainerStyleVariant> {

    /**
     * Returns a new serializer on every call.
     */
    public static class Factory implements AbstractSerializer.SerializerFactory<StaticContainerStyleVariant> {
        @Override
        public StaticContainerStyleVariantSerializer createSerializer() {
            return new StaticContainerStyleVariantSerializer();
        }
    }

    public StaticContainerStyleVariantSerializer() {
        super("StaticContainerStyleVariant");
    }

    /**
     * The namespace URN is fixed here instead of being inherited.
     */
    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
