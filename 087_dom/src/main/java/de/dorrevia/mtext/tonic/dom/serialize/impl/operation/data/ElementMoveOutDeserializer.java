/*
 * Rebuilds an ElementMoveOut from the inherited Inverted, Position and Instance props only. It has
 * the same shape as ElementDeleteDeserializer but constructs a different type.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.operation.data;

import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.data.ElementMoveOut;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;

public class ElementMoveOutDeserializer extends AbstractOperationDataDeserializer<ElementMoveOut> {

    public static class Factory implements AbstractDeserializer.DeserializerFactory<ElementMoveOut> {

        @Override
        public ElementMoveOutDeserializer createDeserializer() {
            return new ElementMoveOutDeserializer();
        }

    }

    public ElementMoveOutDeserializer() {
        // The name must match the one ElementMoveOutSerializer passes, since both sides use
        // ElementMoveOut.
        super("ElementMoveOut");
    }

    @Override
    protected ElementMoveOut createDeserializedObject() {
        return new ElementMoveOut((Boolean) getProp("Inverted"),
                (TreePosition) getProp("Position"),
                (TreePosition) getProp("Instance"));
    }

}
