/*
 * Rebuilds a SpanItemMove operation from its serialized form. Attribute values are converted into
 * integers and booleans and stored as named props. The two nested tree positions are captured by
 * child element processors, and createDeserializedObject then reads every prop back to call the
 * constructor. The prop keys written while reading must match the keys read in
 * createDeserializedObject, and the attribute and element names must match those that
 * SpanItemMoveSerializer writes.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.operation.data;

import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.data.SpanItemMove;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class SpanItemMoveDeserializer extends AbstractOperationDataDeserializer<SpanItemMove> {

    /**
     * Returns a new deserializer on every call, because each instance gathers its props on itself
     * while it reads one element.
     */
    public static class Factory implements AbstractDeserializer.DeserializerFactory<SpanItemMove> {

        public SpanItemMoveDeserializer createDeserializer() {
            return new SpanItemMoveDeserializer();
        }

    }

    public SpanItemMoveDeserializer() {
        // The name passed to the superclass is the same one SpanItemMoveSerializer passes to its
        // own superclass.
        super("SpanItemMove");
    }

    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
        // The inherited attributes are read first, and the four attributes below add the move's
        // indexes and marker flags. Each converted value is stored under a prop key that
        // createDeserializedObject later casts back to Integer or Boolean.
        super.deserializeAttributes(input, context);
        setProp("TargetIndex", new IntegerConverter().deconvert(input.getAttributeValue("targetIndex")));
        setProp("TargetParentIsMarker", new BooleanConverter().deconvert(input.getAttributeValue("targetParentIsMarker")));
        setProp("OriginalIndex", new IntegerConverter().deconvert(input.getAttributeValue("originalIndex")));
        // The serializer writes the attribute as originaParentIsMarker, and
        // createDeserializedObject reads the prop as OriginaParentIsMarker. These spellings are
        // used identically on both sides, so changing only one of them would lose this flag on
        // read.
        setProp("OriginaParentIsMarker", new BooleanConverter().deconvert(input.getAttributeValue("originaParentIsMarker")));
    }

    @Override
    protected void initChildElementProcessors() {
        super.initChildElementProcessors();
        // Each nested TreePosition element is routed by its name. TargetParent and OriginalParent
        // are the element names the serializer writes, and each processor stores its child under
        // the prop key of the same name.
        registerChildElementProcessor(new ChildElementProcessor<TreePosition>("TargetParent", TreePosition.class) {

            @Override
            public void processDeserializedChild(TreePosition deserializedChild) throws SerializationException {
                setProp("TargetParent", deserializedChild);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<TreePosition>("OriginalParent", TreePosition.class) {

            @Override
            public void processDeserializedChild(TreePosition deserializedChild) throws SerializationException {
                setProp("OriginalParent", deserializedChild);
            }
        });
    }

    @Override
    protected SpanItemMove createDeserializedObject() {
        // The arguments follow the SpanItemMove constructor order. Inverted, Position and Instance
        // are never set in this class, so they come from whatever the inherited steps stored.
        return new SpanItemMove(
            (Boolean)getProp("Inverted"),
            (TreePosition)getProp("Position"),
            (TreePosition)getProp("Instance"),
            (TreePosition)getProp("TargetParent"),
            (Integer)getProp("TargetIndex"),
            (Boolean)getProp("TargetParentIsMarker"),
            (TreePosition)getProp("OriginalParent"),
            (Integer)getProp("OriginalIndex"),
            (Boolean)getProp("OriginaParentIsMarker")
        );
    }
}
