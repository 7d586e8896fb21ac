package de.dorrevia.mtext.tonic.dom.serialize.impl.part;

import de.dorrevia.mtext.tonic.dom.part.RowPartInstance;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Custom serializer implementation for the corresponding DOM class.
 */
public class RowPartInstanceSerializer extends AbstractPartInstanceSerializer<RowPartInstance> {

    /**
     * The class provides the serialize method for the corresponding object.
     */
    public static class Factory implements SerializerFactory<RowPartInstance> {

        @Override
        public RowPartInstanceSerializer createSerializer() {
            return new RowPartInstanceSerializer();
        }

    }

    public RowPartInstanceSerializer() {
        super("RowPartInstance");
    }

    /**
     * A row instance adds no attributes or named elements of its own. Only the base elements and
     * the child instances are written, in that order.
     */
    protected void serializeElements(final RowPartInstance rowPartInstance, final Output output, SerializerContext context) throws SerializationException {
        super.serializeElements(rowPartInstance, output, context);

        // delegate for serialization of the child objects to the parent class
        serializeChildrenIterable(rowPartInstance.getChildren(), output, context);
    }

    /**
     * This namespace must match the other part serializers.
     */
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }

}
