/*
 * Rebuilds an ElementMoveToPositionOrAdd. It reads the same four props as ElementMoveDeserializer
 * (Inverted, Position, Instance and NewPosition) and differs only in the type it constructs.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.operation.data;

import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.data.ElementMoveToPositionOrAdd;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class ElementMoveToPositionOrAddDeserializer extends AbstractOperationDataDeserializer<ElementMoveToPositionOrAdd> {

    public static class Factory implements AbstractDeserializer.DeserializerFactory<ElementMoveToPositionOrAdd> {

        @Override
        public ElementMoveToPositionOrAddDeserializer createDeserializer() {
            return new ElementMoveToPositionOrAddDeserializer();
        }

    }

    public ElementMoveToPositionOrAddDeserializer() {
        super("ElementMoveToPositionOrAdd");
    }

    @Override
    protected void initChildElementProcessors() {
        super.initChildElementProcessors();
        // Uses the same NewPosition element name as ElementMoveDeserializer, so both types share
        // one child-element layout.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<TreePosition>("NewPosition", TreePosition.class) {
            @Override
            public void processDeserializedChild(TreePosition child) throws SerializationException {
                setProp("NewPosition", child);
            }
        });
    }

    @Override
    protected ElementMoveToPositionOrAdd createDeserializedObject() {
        // The argument order is inverted, position, instance, new position. The three TreePosition
        // arguments share one type, so a wrong order would still compile.
        return new ElementMoveToPositionOrAdd((Boolean) getProp("Inverted"),
                (TreePosition) getProp("Position"),
                (TreePosition) getProp("Instance"),
                (TreePosition) getProp("NewPosition"));
    }

}
