/*
 * Rebuilds a SpanItemVerticalMove operation. The originalIndex and moveUp attributes are converted
 * to an integer and a boolean, and the OriginalParent element is captured as a TreePosition. All
 * of these are held as props until createDeserializedObject passes them to the constructor,
 * together with the Inverted, Position and Instance props that this class never sets itself. These
 * names must stay in step with SpanItemVerticalMoveSerializer.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.operation.data;

import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.data.SpanItemVerticalMove;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class SpanItemVerticalMoveDeserializer extends AbstractOperationDataDeserializer<SpanItemVerticalMove> {

    public static class Factory implements AbstractDeserializer.DeserializerFactory<SpanItemVerticalMove> {

        public SpanItemVerticalMoveDeserializer createDeserializer() {
            return new SpanItemVerticalMoveDeserializer();
        }

    }

    public SpanItemVerticalMoveDeserializer() {
        super("SpanItemVerticalMove");
    }

    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
        // The inherited attributes are read before the two that belong to this operation. The
        // converted values are stored under OriginalIndex and MoveUp, the keys
        // createDeserializedObject casts back to Integer and Boolean.
        super.deserializeAttributes(input, context);
        setProp("OriginalIndex", new IntegerConverter().deconvert(input.getAttributeValue("originalIndex")));
        setProp("MoveUp", new BooleanConverter().deconvert(input.getAttributeValue("moveUp")));
    }

    @Override
    protected void initChildElementProcessors() {
        super.initChildElementProcessors();
        // Only the original parent arrives as a nested element here; unlike
        // SpanItemMoveDeserializer, there is no target parent.
        registerChildElementProcessor(new ChildElementProcessor<TreePosition>("OriginalParent", TreePosition.class) {

            @Override
            public void processDeserializedChild(TreePosition deserializedChild) throws SerializationException {
                setProp("OriginalParent", deserializedChild);
            }
        });
    }

    @Override
    protected SpanItemVerticalMove createDeserializedObject() {
        // The arguments follow the constructor order of SpanItemVerticalMove.
        return new SpanItemVerticalMove(
            (Boolean)getProp("Inverted"),
            (TreePosition)getProp("Position"),
            (TreePosition)getProp("Instance"),
            (TreePosition)getProp("OriginalParent"),
            (Integer)getProp("OriginalIndex"),
            (Boolean)getProp("MoveUp")
        );
    }
}
