package de.dorrevia.mtext.tonic.serialize.annotations;

import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;

/**
 * Dummy used as default value for the deserializer.
 */
public final class NullDeserializerDelegate extends AbstractDeserializer {

    protected NullDeserializerDelegate() {
        // Passes null upward; the class only serves as the Serialized default marker.
        super(null);
    }

    /**
     * Always returns null.
     */
    @Override
    protected Object createDeserializedObject() {
        /*
         * Only for compatibility of AbstractDeserializer
         */
        return null;
    }

}
