/*
 * Rebuilds a SpanModifyText operation, whose only field of its own is the value attribute. That
 * attribute is read as a raw string and passed, along with the inherited Inverted, Position and
 * Instance props, to the SpanModifyText constructor.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.operation.data;

import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.data.SpanModifyText;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class SpanModifyTextDeserializer extends AbstractOperationDataDeserializer<SpanModifyText> {

    public static class Factory implements AbstractDeserializer.DeserializerFactory<SpanModifyText> {

        public SpanModifyTextDeserializer createDeserializer() {
            return new SpanModifyTextDeserializer();
        }

    }

    public SpanModifyTextDeserializer() {
        super("SpanModifyText");
    }

    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
        super.deserializeAttributes(input, context);
        // No converter is applied, so the attribute text is stored unchanged under Value and cast
        // back to String in createDeserializedObject.
        setProp("Value", input.getAttributeValue("value"));
    }

    @Override
    protected SpanModifyText createDeserializedObject() {
        // The arguments follow the SpanModifyText constructor order.
        return new SpanModifyText(
            (Boolean)getProp("Inverted"),
            (TreePosition)getProp("Position"),
            (TreePosition)getProp("Instance"),
            (String)getProp("Value")
        );
    }
}
