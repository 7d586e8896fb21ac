package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.NoteStyleVariant;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;

/**
 * Implements the serialization of {@link NoteStyleVariant} objects.
 */
public class NoteStyleVariantSerializer extends AbstractStyleVariantSerializer<NoteStyleVariant> {

    /**
     * Factory class for creating the serializer for the content model object type.
     */
    public static class Factory implements AbstractSerializer.SerializerFactory<NoteStyleVariant> {
        @Override
        public NoteStyleVariantSerializer createSerializer() {
            return new NoteStyleVariantSerializer();
        }
    }

    public NoteStyleVariantSerializer() {
        // Element name for this type. It is passed to the base class, so renaming it changes the
        // serialized form.
        super("NoteStyleVariant");
    }

    @Override
    protected String getNamespace() {
        // Same namespace URI that the other style serializers in this package write.
        return "urn:dorrevia:mtext:tonic:dom";
    }

}
