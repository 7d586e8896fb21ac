package de.dorrevia.mtext.tonic.dom.serialize.impl.part;

import de.dorrevia.mtext.tonic.dom.part.RowPart;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Custom serializer implementation for the corresponding DOM class.
 */
public class RowPartSerializer extends PartSerializer<RowPart> {

    /**
     * The class provides the serialize method for the corresponding object.
     */
    public static class Factory implements SerializerFactory<RowPart> {

        @Override
        public RowPartSerializer createSerializer() {
            return new RowPartSerializer();
        }

    }

    public RowPartSerializer() {
        super("RowPart");
    }


    /**
     * Base elements come first and the child parts last. The deserializer relies on these child
     * element names matching its registered processors.
     */
    protected void serializeElements(final RowPart rowPart, final Output output, SerializerContext context) throws SerializationException {
        super.serializeElements(rowPart, output, context);

        // delegate for serialization of the child objects to the parent class
        serializeChildrenIterable(rowPart.getChildren(), output, context);
    }

    /**
     * This namespace is kept equal to the other part serializers.
     */
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }

}
