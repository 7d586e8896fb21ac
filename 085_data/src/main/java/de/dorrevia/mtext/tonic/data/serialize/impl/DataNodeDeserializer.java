/*
 * Rebuilds a DataNode from its XML element through a DataNode.Builder owned by the builder-based
 * base deserializer. Attributes are read into the builder first, and registered child-element
 * processors then feed it a Value, a Provisioning and nested DataNode or DataNodeRef elements. The
 * builder is created from the parent object, which must be a DataNodeParent. The attribute names
 * match the ones DataNodeSerializer writes, so both classes must change together.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl;

import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.DataNodeParent;
import de.dorrevia.mtext.tonic.data.DataNodeRef;
import de.dorrevia.mtext.tonic.data.DataNodeValueChangedConverter;
import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioning;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.ConverterDeserializer;
import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

@SuppressWarnings("WeakerAccess")
public class DataNodeDeserializer extends AbstractBuilderDeserializer<DataNode, DataNode.Builder> {
    public static class Factory implements AbstractDeserializer.DeserializerFactory<DataNode> {
        @Override
        public DataNodeDeserializer createDeserializer() {
            return new DataNodeDeserializer();
        }
    }
    
    public DataNodeDeserializer() {
        super("DataNode");
    }

    @Override
    protected void deserializeAttributes(Input input, DeserializerContext ctx) throws SerializationException {
        super.deserializeAttributes(input, ctx);
        // Each attribute is read whether or not the serializer wrote it; the serializer leaves out
        // flags that are false and a valueChanged state of NOT_CHANGED.
        mBuilder.setName(input.getAttributeValue("name"));
        // Unlike the other converters, this one is given the attribute name and the whole input,
        // because valueDescription is written as a multi-attribute and may span several
        // attributes.
        mBuilder.setValueDescription(new LocalizableConverter().deconvert("valueDescription", input));
        // The raw value can come from a value attribute here or from a Value child element below;
        // both call setRawValue, so whichever is processed last wins.
        mBuilder.setRawValue(new DataNodeValueConverter().deconvert(input.getAttributeValue("value")));
        mBuilder.setValueChangedState(new DataNodeValueChangedConverter().deconvert(input.getAttributeValue("valueChanged")));
        mBuilder.setAlreadyComputed(new BooleanConverter().deconvert(input.getAttributeValue("alreadyComputed")));
        mBuilder.setAccessingPublishedData(new BooleanConverter().deconvert(input.getAttributeValue("accessingPublishedData")));
        mBuilder.setAddedBySelf(new BooleanConverter().deconvert(input.getAttributeValue("addedBySelf")));
    }

    @Override
    protected void initChildElementProcessors() {
        super.initChildElementProcessors();
        // A Value child is decoded by wrapping DataNodeValueConverter in a ConverterDeserializer,
        // which matches the serializer writing Value through that same converter as CDATA.
        registerChildElementProcessor(new ChildElementProcessor<Object>("Value", Object.class) {
            @Override
            public void processDeserializedChild(Object value) throws SerializationException {
                mBuilder.setRawValue(value);
            }

            @Override
            public Deserializer<Object> createDeserializer(DeserializerContext ctx) throws SerializationException {
                return new ConverterDeserializer(new DataNodeValueConverter());
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<DataProvisioning>("Provisioning", DataProvisioning.class) {
            @Override
            public void processDeserializedChild(DataProvisioning value) throws SerializationException {
                mBuilder.setProvisioning(value);
            }
        });
        // Nested DataNode and DataNodeRef processors have no processDeserializedChild override, so
        // how those children are attached rests on the base ChildElementProcessor behaviour.
        registerChildElementProcessor(new ChildElementProcessor("DataNode", DataNode.class));
        registerChildElementProcessor(new ChildElementProcessor("DataNodeRef", DataNodeRef.class));
    }

    @Override
    protected DataNode.Builder createBuilder(Object parentObject) {
        // The cast assumes the parent is a DataNodeParent, which is the type getParentObjectClass
        // and checkParentObject declare.
        return DataNode.builder((DataNodeParent)parentObject);
    }

    @Override
    protected Class<?> getParentObjectClass() {
        return DataNodeParent.class;
    }

    @Override
    protected boolean checkParentObject(Object parentObject) {
        return parentObject instanceof DataNodeParent;
    }
}
