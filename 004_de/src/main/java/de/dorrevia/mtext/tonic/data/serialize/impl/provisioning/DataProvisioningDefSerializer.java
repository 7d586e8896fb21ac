/*
 * Writes a DataProvisioningDef as a DataProvisioningDef element in the tonic dom namespace. Name
 * and data mapping become attributes, and the two parameter lists become child elements. This is
 * the exact shape that DataProvisioningDefDeserializer reads back.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl.provisioning;

import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioningDef;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class DataProvisioningDefSerializer extends AbstractSerializer<DataProvisioningDef> {

    public static class Factory implements SerializerFactory<DataProvisioningDef> {

        @Override
        public DataProvisioningDefSerializer createSerializer() {
            return new DataProvisioningDefSerializer();
        }
    }

    public DataProvisioningDefSerializer() {
        super("DataProvisioningDef");
    }

    @Override
    protected void serializeAttributes(DataProvisioningDef value, Output output, SerializerContext context)
            throws SerializationException {
        super.serializeAttributes(value, output, context);

        // These attribute names are the ones the deserializer looks up with getAttributeValue.
        serializeAttribute("name", value.getName(), output);
        serializeAttribute("dataMapping", value.getDataMapping(), output);
    }

    @Override
    protected void serializeElements(DataProvisioningDef value, Output output, SerializerContext context)
            throws SerializationException {
        super.serializeElements(value, output, context);

        // serializeIterable wraps each list in an element named after its first argument. The
        // names Parameters and DataMappingParameters must match the wrapper processors on the
        // deserializing side.
        serializeIterable("Parameters", value.getParameters(), output, context);
        serializeIterable("DataMappingParameters", value.getDataMappingParameters(), output, context);
    }

    @Override
    protected String getNamespace() {
        // The same namespace is returned by the other provisioning serializers, so their elements
        // share one vocabulary.
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
