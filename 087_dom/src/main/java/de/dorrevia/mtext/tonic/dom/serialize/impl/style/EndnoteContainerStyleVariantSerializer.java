package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.EndnoteContainerStyleVariant;

/**
 * Serializer for {@link de.dorrevia.mtext.tonic.dom.style.EndnoteContainerStyleVariant} objects.
 */
public class EndnoteContainerStyleVariantSerializer extends AbstractStyleVariantSerializer<EndnoteContainerStyleVariant> {

    /**
     * Factory to create an instance of this class.
     */
    public static class Factory implements SerializerFactory<EndnoteContainerStyleVariant> {
        @Override
        public EndnoteContainerStyleVariantSerializer createSerializer() {
            return new EndnoteContainerStyleVariantSerializer();
        }
    }

    /**
     * Create an instance of this.
     */
    public EndnoteContainerStyleVariantSerializer() {
        // The element name must stay identical to the one used by
        // EndnoteContainerStyleVariantDeserializer.
        super("EndnoteContainerStyleVariant");
    }

    @Override
    protected String getNamespace() {
        // Variants are written in this fixed namespace URN.
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
