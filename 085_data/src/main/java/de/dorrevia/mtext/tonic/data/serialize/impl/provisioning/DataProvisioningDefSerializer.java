/*
 * Writes a DataProvisioningDef as a DataProvisioningDef element in the tonic dom namespace. The
 * name and dataMapping values become attributes, and the parameters and data-mapping parameters
 * become two wrapped child collections. The wrapper names are the ones
 * DataProvisioningDefDeserializer registers, so it can read the output back.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl.provisioning;

import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioningDef;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class DataProvisioningDefSerializer extends AbstractSerializer<DataProvisioningDef> {

    public static class Factory implements SerializerFactory<DataProvisioningDef> {

        public DataProvisioningDefSerializer createSerializer() {
            return new DataProvisioningDefSerializer();
        }
    }

    public DataProvisioningDefSerializer() {
        super("DataProvisioningDef");
    }

    @Override
    protected void serializeAttributes(final DataProvisioningDef value, final Output output,
                                       final SerializerContext context)
            throws SerializationException {
        super.serializeAttributes(value, output, context);
        serializeAttribute("name", value.getName(), output);
        serializeAttribute("dataMapping", value.getDataMapping(), output);
    }

    @Override
    protected void serializeElements(final DataProvisioningDef value, final Output output,
                                     final SerializerContext context)
            throws SerializationException {
        super.serializeElements(value, output, context);
        // Parameters come before DataMappingParameters, each as its own wrapper element holding
        // the entries of that iterable.
        serializeIterable("Parameters", value.getParameters(), output, context);
        serializeIterable("DataMappingParameters", value.getDataMappingParameters(), output, context);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
