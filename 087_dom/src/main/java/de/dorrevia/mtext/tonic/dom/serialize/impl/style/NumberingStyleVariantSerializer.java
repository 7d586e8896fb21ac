package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.NumberingStyleVariant;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;

/**
 * Implements the serialization of {@link NumberingStyleVariant} objects.
 */
public class NumberingStyleVariantSerializer extends AbstractStyleVariantSerializer<NumberingStyleVariant> {

    /**
     * Factory class for creating the serializer for the content model object type.
     */
    public static class Factory implements AbstractSerializer.SerializerFactory<NumberingStyleVariant> {
        @Override
        public NumberingStyleVariantSerializer createSerializer() {
            return new NumberingStyleVariantSerializer();
        }
    }

    public NumberingStyleVariantSerializer() {
        // Element name passed to the base class. The variant deserializer registers the same name.
        super("NumberingStyleVariant");
    }

    @Override
    protected String getNamespace() {
        // Same namespace URI that the other style serializers in this package write.
        return "urn:dorrevia:mtext:tonic:dom";
    }

}
