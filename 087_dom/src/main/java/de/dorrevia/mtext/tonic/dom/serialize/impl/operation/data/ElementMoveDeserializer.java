/*
 * Rebuilds an ElementMove. Besides the inherited props, it reads a NewPosition child element into
 * its own prop and passes all four props to the ElementMove constructor.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.operation.data;

import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.data.ElementMove;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class ElementMoveDeserializer extends AbstractOperationDataDeserializer<ElementMove> {

    public static class Factory implements AbstractDeserializer.DeserializerFactory<ElementMove> {

        @Override
        public ElementMoveDeserializer createDeserializer() {
            return new ElementMoveDeserializer();
        }

    }

    public ElementMoveDeserializer() {
        super("ElementMove");
    }

    @Override
    protected void initChildElementProcessors() {
        // Calling super first keeps Position and Instance registered next to NewPosition. The
        // element name must match the one ElementMoveSerializer writes.
        super.initChildElementProcessors();
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<TreePosition>("NewPosition", TreePosition.class) {
            @Override
            public void processDeserializedChild(TreePosition child) throws SerializationException {
                setProp("NewPosition", child);
            }
        });
    }

    @Override
    protected ElementMove createDeserializedObject() {
        // NewPosition is the last argument. If the input has no NewPosition element, no processor
        // sets it, and the constructor gets whatever getProp returns for an unset prop.
        return new ElementMove((Boolean) getProp("Inverted"),
                (TreePosition) getProp("Position"),
                (TreePosition) getProp("Instance"),
                (TreePosition) getProp("NewPosition"));
    }

}
