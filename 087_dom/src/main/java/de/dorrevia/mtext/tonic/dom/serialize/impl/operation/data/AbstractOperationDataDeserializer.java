/*
 * Reads back the fields that every operation-data type shares: the inverted attribute and the
 * Position and Instance child elements, each stored as a named prop. Subclasses call super in both
 * overrides, so these props are set before their own createDeserializedObject reads them with
 * getProp. The attribute and element names match what AbstractOperationDataSerializer writes, so
 * renaming one side means renaming the other.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.operation.data;

import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.data.AbstractOperationData;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public abstract class AbstractOperationDataDeserializer<T extends AbstractOperationData> extends AbstractPropDeserializer<T> {

    /**
     * Subclasses pass the same name as their matching serializer, for example ElementDelete, which
     * pairs reading with writing.
     */
    protected AbstractOperationDataDeserializer(String serializedClassName) {
        super(serializedClassName);
    }

    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
        // Base attributes are read first. Then the inverted text is converted to a Boolean with
        // the same converter type the serializer uses, and stored under Inverted, which
        // createDeserializedObject casts back.
        super.deserializeAttributes(input, context);
        setProp("Inverted", new BooleanConverter().deconvert(input.getAttributeValue("inverted")));
    }

    @Override
    protected void initChildElementProcessors() {
        // Calling super keeps the processors the base class registers. Position and Instance are
        // added on top of them.
        super.initChildElementProcessors();

        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<TreePosition>("Position", TreePosition.class) {
            @Override
            public void processDeserializedChild(TreePosition child) throws SerializationException {
                setProp("Position", child);
            }
        });

        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<TreePosition>("Instance", TreePosition.class) {
            @Override
            public void processDeserializedChild(TreePosition child) throws SerializationException {
                setProp("Instance", child);
            }
        });
    }

}
