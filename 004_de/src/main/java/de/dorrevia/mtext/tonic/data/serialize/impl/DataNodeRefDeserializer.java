/*
 * Reads a DataNodeRef element into a DataNodeRef.Builder. Handle, loop flag, name and value
 * description come from attributes, and a Provisioning comes from a child element. An adopted
 * Script, written by DataNodeRefSerializer into this same element, becomes the serialized ref. The
 * override rules are taken from that serializer, so both directions shape the Script the same way.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl;

import de.dorrevia.mtext.tonic.data.DataNodeRef;
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.data.expression.frozen.DataNodeHandleConverter;
import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioning;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.override.OverrideRules;

public class DataNodeRefDeserializer extends AbstractBuilderDeserializer<DataNodeRef, DataNodeRef.Builder>
{
    public static class Factory implements DeserializerFactory<DataNodeRef>
    {
        @Override
        public DataNodeRefDeserializer createDeserializer()
        {
            return new DataNodeRefDeserializer();
        }
    }

    public DataNodeRefDeserializer()
    {
        super("DataNodeRef");
    }

    @Override
    protected OverrideRules getOverrideRules() {
        // Reusing the serializer's OVERRIDE_RULES keeps reading and writing of the adopted Script
        // in step.
        return DataNodeRefSerializer.OVERRIDE_RULES;
    }

    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException
    {
        super.deserializeAttributes(input, context);

        // All four values are read without a presence check, so a missing attribute reaches its
        // converter or setName as null.
        mBuilder.setHandle(new DataNodeHandleConverter().deconvert(input.getAttributeValue("handle")));
        mBuilder.setLoopNode(new BooleanConverter().deconvert(input.getAttributeValue("loopNode")));
        mBuilder.setName(input.getAttributeValue("name"));
        mBuilder.setValueDescription(new LocalizableConverter().deconvert("valueDescription", input));
    }

    @Override
    protected void initChildElementProcessors() {
        super.initChildElementProcessors();

        registerChildElementProcessor(new ChildElementProcessor<DataProvisioning>("Provisioning", DataProvisioning.class) {
            @Override
            public void processDeserializedChild(DataProvisioning child) throws SerializationException {
                mBuilder.setProvisioning(child);
            }
        });
        // The Script is adopted: its content lives on this DataNodeRef element itself rather than
        // in its own child element. The resulting Script is stored as the serialized ref.
        registerAdoptedProcessor(new AdoptedProcessor<Script>(Script.class) {
            @Override
            public void processDeserializedAdopted(Script adopted) throws SerializationException {
                mBuilder.setSerializedRef(adopted);
            }
        });
    }

    @Override
    protected DataNodeRef.Builder createBuilder(Object parent)
    {
        // The parent is passed to the builder as-is, with no type narrowing.
        return DataNodeRef.builder(parent);
    }

    @Override
    protected Class<?> getParentObjectClass()
    {
        return Object.class;
    }

    @Override
    protected boolean checkParentObject(Object parent)
    {
        // instanceof Object is false only for null, so every non-null parent is accepted.
        return parent instanceof Object;
    }
}
