/*
 * Writes a DataProvisioningParam as a Parameter element in the tonic dom namespace, with its name
 * and value as string attributes and no child elements. DataProvisioningParamDeserializer reads
 * the same two attributes back.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl.provisioning;

import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioningParam;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class DataProvisioningParamSerializer extends AbstractSerializer<DataProvisioningParam> {

    public static class Factory implements SerializerFactory<DataProvisioningParam> {

        public DataProvisioningParamSerializer createSerializer() {
            return new DataProvisioningParamSerializer();
        }
    }

    public DataProvisioningParamSerializer() {
        super("Parameter");
    }

    @Override
    protected void serializeAttributes(final DataProvisioningParam value, final Output output,
                                       final SerializerContext context)
            throws SerializationException {
        super.serializeAttributes(value, output, context);
        serializeAttribute("name", value.getName(), output);
        // The value is written as plain text with no converter, and the deserializer reads it raw,
        // so it returns as the same string.
        serializeAttribute("value", value.getValue(), output);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
