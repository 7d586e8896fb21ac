/*
 * Writes a ParamDef as a "ParamDef" element in the tonic DOM namespace, using the attribute names
 * that ParamDefDeserializer reads. Inherited attributes and elements are written first, followed
 * by this class's reference attributes, flags and serialized children.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl;

import de.dorrevia.mtext.tonic.data.ParamDef;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class ParamDefSerializer
        extends AbstractDataNodeDefSerializer<ParamDef>
{
    public static class Factory implements AbstractSerializer.SerializerFactory<ParamDef> {
        @Override
        public ParamDefSerializer createSerializer() {
            return new ParamDefSerializer();
        }
    }

    public ParamDefSerializer() {
        super("ParamDef");
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }

    @Override
    protected void serializeAttributes(ParamDef value, Output output,
                                       SerializerContext context) throws SerializationException {
        // The base call comes first, so the shared DataNodeDef attributes come before the
        // ParamDef-specific ones.
        super.serializeAttributes(value, output, context);

        serializeAttribute("dataSourceName", value.getDataSourceName(), output);
        serializeAttribute("dataSourceDefinitionRef", value.getDataSourceDefinitionRef(), output);
        serializeAttribute("dataMappingRef", value.getDataMappingRef(), output);
        // provided is written only when it is true, so a false value leaves no attribute at all.
        if (value.isProvided()) {
            serializeAttribute("provided", new BooleanConverter(), value.isProvided(), output);
        }
        // isOptional is checked against null, so optional is written whenever it is set, including
        // false. It is omitted only when unset.
        if (value.isOptional() != null) {
            serializeAttribute("optional", new BooleanConverter(), value.isOptional(), output);
        }
        serializeAttribute("constantDataRef", value.getConstantDataRef(), output);
    }

    @Override
    protected void serializeElements(ParamDef value, Output output,
                                     SerializerContext context) throws SerializationException {
        super.serializeElements(value, output, context);

        // Serialized children are written after the base elements and read back through the
        // DataNodeDef child processor.
        serializeChildrenIterable(value.getSerializedChildren(), output, context);
    }
}
