/*
 * Rebuilds a SpanDeleteText operation from serialized input. The attribute step first runs the
 * inherited step, then stores the length and backspace attribute values as named props.
 * createDeserializedObject later reads those props, along with Inverted, Position and Instance
 * props that this class does not set itself, and passes them to the SpanDeleteText constructor.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.operation.data;

import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.data.SpanDeleteText;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class SpanDeleteTextDeserializer extends AbstractOperationDataDeserializer<SpanDeleteText> {

    public static class Factory implements AbstractDeserializer.DeserializerFactory<SpanDeleteText> {

        @Override
        public SpanDeleteTextDeserializer createDeserializer() {
            // Each call returns a new deserializer, because one instance gathers props for the
            // element it is reading.
            return new SpanDeleteTextDeserializer();
        }
    }

    public SpanDeleteTextDeserializer() {
        super("SpanDeleteText");
    }

    @Override
    protected void deserializeAttributes(Input input,
                                         DeserializerContext context)
            throws SerializationException {

        super.deserializeAttributes(input, context);

        // The prop keys must match the keys read in createDeserializedObject, and the attribute
        // names must match the ones SpanDeleteTextSerializer writes.
        setProp("Length", new IntegerConverter().deconvert(input.getAttributeValue("length")));
        setProp("Backspace", new BooleanConverter().deconvert(input.getAttributeValue("backspace")));
    }

    @Override
    protected SpanDeleteText createDeserializedObject() {
        // Argument order follows the SpanDeleteText constructor, and each cast throws
        // ClassCastException if a prop holds another type.
        return new SpanDeleteText(
                (Boolean) getProp("Inverted"),
                        (TreePosition) getProp("Position"),
                        (TreePosition) getProp("Instance"),
                        (Integer) getProp("Length"),
                        (Boolean) getProp("Backspace")
        );
    }
}
