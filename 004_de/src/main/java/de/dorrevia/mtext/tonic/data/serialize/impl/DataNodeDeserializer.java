/*
 * Reads a DataNode element into a DataNode.Builder created for its parent, which must be a
 * DataNodeParent. Attributes supply the name, value description, raw value, value-changed state
 * and three boolean flags. Child elements can supply a Value, a Provisioning and nested DataNode
 * or DataNodeRef elements. createBuilder, getParentObjectClass and checkParentObject all name the
 * same parent type, DataNodeParent.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl;

import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.DataNodeParent;
import de.dorrevia.mtext.tonic.data.DataNodeRef;
import de.dorrevia.mtext.tonic.data.DataNodeValueChangedConverter;
import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioning;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.ConverterDeserializer;
import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class DataNodeDeserializer extends AbstractBuilderDeserializer<DataNode, DataNode.Builder>
{
    public static class Factory implements DeserializerFactory<DataNode>
    {
        @Override
        public DataNodeDeserializer createDeserializer()
        {
            return new DataNodeDeserializer();
        }
    }

    public DataNodeDeserializer() {
        super("DataNode");
    }

    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException
    {
        super.deserializeAttributes(input, context);

        // Every attribute below goes to its converter or setter even when absent, so each
        // converter decides what a missing value, passed as null, turns into.
        mBuilder.setName(input.getAttributeValue("name"));
        mBuilder.setValueDescription(new LocalizableConverter().deconvert("valueDescription", input));
        // A Value child element also calls setRawValue. When both the attribute and the element
        // are present, the one processed last determines the raw value.
        mBuilder.setRawValue(new DataNodeValueConverter().deconvert(input.getAttributeValue("value")));
        mBuilder.setValueChangedState(new DataNodeValueChangedConverter().deconvert(input.getAttributeValue("valueChanged")));
        mBuilder.setAlreadyComputed(new BooleanConverter().deconvert(input.getAttributeValue("alreadyComputed")));
        mBuilder.setAccessingPublishedData(new BooleanConverter().deconvert(input.getAttributeValue("accessingPublishedData")));
        mBuilder.setAddedBySelf(new BooleanConverter().deconvert(input.getAttributeValue("addedBySelf")));
    }

    @Override
    protected void initChildElementProcessors() {
        super.initChildElementProcessors();

        // Value content is parsed by DataNodeValueConverter, wrapped in a ConverterDeserializer,
        // instead of by a deserializer chosen from Object.class. This matches the converter
        // DataNodeSerializer uses to write it.
        registerChildElementProcessor(new ChildElementProcessor<Object>("Value", Object.class) {
            @Override
            public void processDeserializedChild(Object child) throws SerializationException {
                mBuilder.setRawValue(child);
            }

            @Override
            public Deserializer<Object> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<Object>(new DataNodeValueConverter());
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<DataProvisioning>("Provisioning", DataProvisioning.class) {
            @Override
            public void processDeserializedChild(DataProvisioning child) throws SerializationException {
                mBuilder.setProvisioning(child);
            }
        });
        // Nested DataNode and DataNodeRef elements get plain processors that override no callback
        // here.
        registerChildElementProcessor(new ChildElementProcessor<DataNode>("DataNode", DataNode.class));
        registerChildElementProcessor(new ChildElementProcessor<DataNodeRef>("DataNodeRef", DataNodeRef.class));
    }

    @Override
    protected DataNode.Builder createBuilder(Object parent)
    {
        // The cast throws ClassCastException for any parent that is not a DataNodeParent.
        // checkParentObject tests the same type.
        return DataNode.builder((DataNodeParent) parent);
    }

    @Override
    protected Class<?> getParentObjectClass()
    {
        return DataNodeParent.class;
    }

    @Override
    protected boolean checkParentObject(Object parent)
    {
        // A null parent fails the instanceof test, so only actual DataNodeParent instances are
        // accepted.
        return parent instanceof DataNodeParent;
    }
}
