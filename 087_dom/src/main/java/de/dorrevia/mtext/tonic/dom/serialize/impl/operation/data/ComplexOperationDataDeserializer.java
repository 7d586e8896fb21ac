/*
 * Rebuilds a ComplexOperationData, which holds a list of other operation data, from serialized
 * input. On top of the inherited Inverted, Position and Instance props, it registers one processor
 * per accepted child element name. Each of these processors appends the decoded child to the
 * Children prop. createDeserializedObject then passes all four props to the ComplexOperationData
 * constructor. Because ComplexOperationData is itself one of the accepted names, composites can
 * contain composites.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.operation.data;

import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.data.ComplexOperationData;
import de.dorrevia.mtext.tonic.dom.operation.data.ElementDelete;
import de.dorrevia.mtext.tonic.dom.operation.data.ElementInsert;
import de.dorrevia.mtext.tonic.dom.operation.data.ElementMove;
import de.dorrevia.mtext.tonic.dom.operation.data.ElementMoveOut;
import de.dorrevia.mtext.tonic.dom.operation.data.ElementMoveToPositionOrAdd;
import de.dorrevia.mtext.tonic.dom.operation.data.ReplaceParamDef;
import de.dorrevia.mtext.tonic.dom.operation.data.ReplacePartRef;
import de.dorrevia.mtext.tonic.dom.operation.data.SetProperty;
import de.dorrevia.mtext.tonic.dom.operation.data.SpanDataResolve;
import de.dorrevia.mtext.tonic.dom.operation.data.SpanDeleteEnd;
import de.dorrevia.mtext.tonic.dom.operation.data.SpanDeleteText;
import de.dorrevia.mtext.tonic.dom.operation.data.SpanItemCopy;
import de.dorrevia.mtext.tonic.dom.operation.data.SpanItemInsert;
import de.dorrevia.mtext.tonic.dom.operation.data.SpanItemMove;
import de.dorrevia.mtext.tonic.dom.operation.data.SpanItemVerticalMove;
import de.dorrevia.mtext.tonic.dom.operation.data.SpanItemWrapToMarker;
import de.dorrevia.mtext.tonic.dom.operation.data.SpanModifyText;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.List;

public class ComplexOperationDataDeserializer extends AbstractOperationDataDeserializer<ComplexOperationData> {

    /**
     * Returns a new deserializer on each call, so props gathered while reading one composite stay
     * with that instance.
     */
    public static class Factory implements AbstractDeserializer.DeserializerFactory<ComplexOperationData> {

        @Override
        public ComplexOperationDataDeserializer createDeserializer() {
            return new ComplexOperationDataDeserializer();
        }

    }

    /**
     * The name matches the one ComplexOperationDataSerializer uses, which pairs the two sides.
     */
    public ComplexOperationDataDeserializer() {
        super("ComplexOperationData");
    }

    @Override
    protected void initChildElementProcessors() {
        // Calling super first keeps the Position and Instance processors. Without it those props
        // would never be set, and the constructor would receive whatever getProp yields for them.
        super.initChildElementProcessors();

        // A nested composite is added as one child, not merged into this list. Its own children
        // stay inside it, so the nesting written by the serializer is preserved.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<ComplexOperationData>("ComplexOperationData", ComplexOperationData.class) {
            @Override
            public void processDeserializedChild(ComplexOperationData child) throws SerializationException {
                // Unlike setProp, addProp is called once per child under the same key.
                // createDeserializedObject reads the collected values back as a List.
                addProp("Children", child);
            }
        });

        // The element-level operations follow. Each registration pairs an element name with the
        // class the decoded child is typed as, and all of them feed the same Children prop.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<ElementDelete>("ElementDelete", ElementDelete.class) {
            @Override
            public void processDeserializedChild(ElementDelete child) throws SerializationException {
                addProp("Children", child);
            }
        });
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<ElementInsert>("ElementInsert", ElementInsert.class) {
            @Override
            public void processDeserializedChild(ElementInsert child) throws SerializationException {
                addProp("Children", child);
            }
        });
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<ElementMove>("ElementMove", ElementMove.class) {
            @Override
            public void processDeserializedChild(ElementMove child) throws SerializationException {
                addProp("Children", child);
            }
        });
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<ElementMoveOut>("ElementMoveOut", ElementMoveOut.class) {
            @Override
            public void processDeserializedChild(ElementMoveOut child) throws SerializationException {
                addProp("Children", child);
            }
        });
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<ElementMoveToPositionOrAdd>("ElementMoveToPositionOrAdd", ElementMoveToPositionOrAdd.class) {
            @Override
            public void processDeserializedChild(ElementMoveToPositionOrAdd child) throws SerializationException {
                addProp("Children", child);
            }
        });
        // The replace operations and SetProperty go into the same Children list as the element
        // operations. No separate prop tells the kinds apart; only the child's class does.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<ReplaceParamDef>("ReplaceParamDef", ReplaceParamDef.class) {
            @Override
            public void processDeserializedChild(ReplaceParamDef child) throws SerializationException {
                addProp("Children", child);
            }
        });
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<ReplacePartRef>("ReplacePartRef", ReplacePartRef.class) {
            @Override
            public void processDeserializedChild(ReplacePartRef child) throws SerializationException {
                addProp("Children", child);
            }
        });
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<SetProperty>("SetProperty", SetProperty.class) {
            @Override
            public void processDeserializedChild(SetProperty child) throws SerializationException {
                addProp("Children", child);
            }
        });
        // The span operations from here to the end are registered the same way. To accept another
        // operation type, add a processor with its element name and class and keep addProp with
        // Children as the target.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<SpanDataResolve>("SpanDataResolve", SpanDataResolve.class) {
            @Override
            public void processDeserializedChild(SpanDataResolve child) throws SerializationException {
                addProp("Children", child);
            }
        });
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<SpanDeleteEnd>("SpanDeleteEnd", SpanDeleteEnd.class) {
            @Override
            public void processDeserializedChild(SpanDeleteEnd child) throws SerializationException {
                addProp("Children", child);
            }
        });
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<SpanDeleteText>("SpanDeleteText", SpanDeleteText.class) {
            @Override
            public void processDeserializedChild(SpanDeleteText child) throws SerializationException {
                addProp("Children", child);
            }
        });
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<SpanItemCopy>("SpanItemCopy", SpanItemCopy.class) {
            @Override
            public void processDeserializedChild(SpanItemCopy child) throws SerializationException {
                addProp("Children", child);
            }
        });
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<SpanItemInsert>("SpanItemInsert", SpanItemInsert.class) {
            @Override
            public void processDeserializedChild(SpanItemInsert child) throws SerializationException {
                addProp("Children", child);
            }
        });
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<SpanItemMove>("SpanItemMove", SpanItemMove.class) {
            @Override
            public void processDeserializedChild(SpanItemMove child) throws SerializationException {
                addProp("Children", child);
            }
        });
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<SpanItemVerticalMove>("SpanItemVerticalMove", SpanItemVerticalMove.class) {
            @Override
            public void processDeserializedChild(SpanItemVerticalMove child) throws SerializationException {
                addProp("Children", child);
            }
        });
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<SpanItemWrapToMarker>("SpanItemWrapToMarker", SpanItemWrapToMarker.class) {
            @Override
            public void processDeserializedChild(SpanItemWrapToMarker child) throws SerializationException {
                addProp("Children", child);
            }
        });
        // This is the last registration. A child element name not listed in this method has no
        // processor here that adds it to Children.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<SpanModifyText>("SpanModifyText", SpanModifyText.class) {
            @Override
            public void processDeserializedChild(SpanModifyText child) throws SerializationException {
                addProp("Children", child);
            }
        });
    }

    /**
     * Builds the result only from the collected props. The casts rely on each processor above
     * storing a value of the type it was registered with.
     */
    @Override
    protected ComplexOperationData createDeserializedObject() {
        // The raw List passed as children can hold a mix of operation-data types. No default is
        // supplied here, so with no child operations the constructor gets whatever getProp returns
        // for an unset Children prop.
        return new ComplexOperationData((Boolean) getProp("Inverted"),
                (TreePosition) getProp("Position"),
                (TreePosition) getProp("Instance"),
                (List) getProp("Children"));
    }

}
