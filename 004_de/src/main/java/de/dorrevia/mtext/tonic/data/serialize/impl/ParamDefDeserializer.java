/*
 * Reads a ParamDef element into a ParamDef.Builder held in mBuilder. The base class reads the
 * shared DataNodeDef attributes first, and this class then reads the ParamDef attribute names that
 * ParamDefSerializer writes. Each nested DataNodeDef element is deserialized and passed to the
 * builder as a serialized child. No parent check is made, so a ParamDef can appear under any
 * parent object.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl;

import de.dorrevia.mtext.tonic.data.DataNodeDef;
import de.dorrevia.mtext.tonic.data.ParamDef;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class ParamDefDeserializer
        extends AbstractDataNodeDefDeserializer<ParamDef, ParamDef.Builder>
{
    public static class Factory implements AbstractDeserializer.DeserializerFactory<ParamDef> {
        @Override
        public ParamDefDeserializer createDeserializer() {
            return new ParamDefDeserializer();
        }
    }

    public ParamDefDeserializer() {
        super("ParamDef");
    }

    @Override
    protected boolean checkParentObject(Object parent) {
        // Any parent is accepted, including one of any class.
        return true;
    }

    @Override
    protected ParamDef.Builder createBuilder(Object parent) {
        // Each element gets a new builder, whatever its parent.
        return ParamDef.builder();
    }

    @Override
    protected Class<?> getParentObjectClass() {
        return null;
    }

    @Override
    protected void deserializeAttributes(Input input,
                                         DeserializerContext context) throws SerializationException {
        // The base class call comes first, so the inherited attributes are on mBuilder before the
        // ParamDef-specific ones are set.
        super.deserializeAttributes(input, context);

        // Each reference attribute is passed to the builder exactly as getAttributeValue returns
        // it, with no default when the attribute is absent.
        mBuilder.setDataSourceName(input.getAttributeValue("dataSourceName"));
        mBuilder.setDataSourceDefinitionRef(input.getAttributeValue("dataSourceDefinitionRef"));
        mBuilder.setDataMappingRef(input.getAttributeValue("dataMappingRef"));
        // Both flags go through BooleanConverter. The serializer omits provided when it is false
        // and omits optional when it is null, so an absent attribute here stands for those cases.
        mBuilder.setProvided(new BooleanConverter().deconvert(input.getAttributeValue("provided")));
        mBuilder.setOptional(new BooleanConverter().deconvert(input.getAttributeValue("optional")));
        mBuilder.setConstantDataRef(input.getAttributeValue("constantDataRef"));
    }

    @Override
    protected void initChildElementProcessors() {
        super.initChildElementProcessors();

        // Each DataNodeDef child element, once deserialized, is appended with
        // addSerializedChildren. This is the inverse of serializeChildrenIterable over
        // getSerializedChildren in ParamDefSerializer.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<DataNodeDef>("DataNodeDef",
                DataNodeDef.class)
        {
            @Override
            public void processDeserializedChild(DataNodeDef child) throws SerializationException {
                mBuilder.addSerializedChildren(child);
            }
        });
    }
}
