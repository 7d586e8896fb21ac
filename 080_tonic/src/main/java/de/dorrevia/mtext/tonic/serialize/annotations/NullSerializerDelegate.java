package de.dorrevia.mtext.tonic.serialize.annotations;

import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;

/**
 * Dummy used as default value for the serializer.
 */
public final class NullSerializerDelegate extends AbstractSerializer {

    protected NullSerializerDelegate() {
        // Passes null upward; the class only serves as the Serialized default marker.
        super(null);
    }

}
