/*
 * Rebuilds an ElementDelete from the inherited Inverted, Position and Instance props only, and
 * adds no processors of its own.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.operation.data;

import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.data.ElementDelete;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;

public class ElementDeleteDeserializer extends AbstractOperationDataDeserializer<ElementDelete> {

    public static class Factory implements AbstractDeserializer.DeserializerFactory<ElementDelete> {

        @Override
        public ElementDeleteDeserializer createDeserializer() {
            return new ElementDeleteDeserializer();
        }

    }

    public ElementDeleteDeserializer() {
        super("ElementDelete");
    }

    @Override
    protected ElementDelete createDeserializedObject() {
        // The arguments follow the constructor's order, with inverted first. Position and Instance
        // are both TreePosition, so swapping them would still compile but would mix the two values
        // up.
        return new ElementDelete((Boolean) getProp("Inverted"),
                (TreePosition) getProp("Position"),
                (TreePosition) getProp("Instance"));
    }

}
