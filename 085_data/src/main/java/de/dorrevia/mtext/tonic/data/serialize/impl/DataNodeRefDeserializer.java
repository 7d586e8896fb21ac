/*
 * Rebuilds a DataNodeRef from XML through a DataNodeRef.Builder. Plain attributes set the handle,
 * loop flag, name and value description. A Provisioning child element is also read. A Script that
 * the override rules adopt into this element is passed to the builder as the serialized ref. The
 * override rules are the same instance the serializer uses, which keeps both directions agreed on
 * how the Script is mapped.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl;

import de.dorrevia.mtext.tonic.data.DataNodeRef;
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.data.expression.frozen.DataNodeHandleConverter;
import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioning;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.override.OverrideRules;

@SuppressWarnings("WeakerAccess")
public class DataNodeRefDeserializer extends AbstractBuilderDeserializer<DataNodeRef, DataNodeRef.Builder> {
    public static class Factory implements AbstractDeserializer.DeserializerFactory<DataNodeRef> {
        @Override
        public DataNodeRefDeserializer createDeserializer() {
            return new DataNodeRefDeserializer();
        }
    }

    public DataNodeRefDeserializer() {
        super("DataNodeRef");
    }

    @Override
    protected OverrideRules getOverrideRules() {
        // The rules are shared from DataNodeRefSerializer rather than duplicated, so a change to
        // the mapping of Script to its ref attribute applies to reading and writing alike.
        return DataNodeRefSerializer.OVERRIDE_RULES;
    }

    @Override
    protected void deserializeAttributes(Input input, DeserializerContext ctx) throws SerializationException {
        super.deserializeAttributes(input, ctx);
        mBuilder.setHandle(new DataNodeHandleConverter().deconvert(input.getAttributeValue("handle")));
        // The serializer writes loopNode only when it is true, so this attribute is often absent.
        mBuilder.setLoopNode(new BooleanConverter().deconvert(input.getAttributeValue("loopNode")));
        mBuilder.setName(input.getAttributeValue("name"));
        // valueDescription is read from the input as a multi-attribute, mirroring
        // serializeMultiAttribute on the writing side.
        mBuilder.setValueDescription(new LocalizableConverter().deconvert("valueDescription", input));
    }

    @Override
    protected void initChildElementProcessors() {
        super.initChildElementProcessors();
        registerChildElementProcessor(new ChildElementProcessor<DataProvisioning>("Provisioning", DataProvisioning.class) {
            @Override
            public void processDeserializedChild(DataProvisioning value) throws SerializationException {
                mBuilder.setProvisioning(value);
            }
        });

        // The Script is not a child element of its own; it arrives through the adopted-processor
        // path, which the override rules enable, and is stored as the serialized ref.
        registerAdoptedProcessor(new AdoptedProcessor<Script>(Script.class) {
            @Override
            public void processDeserializedAdopted(Script script) throws SerializationException {
                mBuilder.setSerializedRef(script);
            }
        });
    }

    @Override
    protected DataNodeRef.Builder createBuilder(Object parentObject) {
        // The builder takes the parent unchecked, because any object may own a DataNodeRef.
        return DataNodeRef.builder(parentObject);
    }

    @Override
    protected Class<?> getParentObjectClass() {
        return Object.class;
    }

    @Override
    protected boolean checkParentObject(Object parentObject) {
        // By Java semantics, instanceof Object is false only for null, so this check accepts any
        // non-null parent and rejects a missing one.
        return parentObject instanceof Object;
    }
}
