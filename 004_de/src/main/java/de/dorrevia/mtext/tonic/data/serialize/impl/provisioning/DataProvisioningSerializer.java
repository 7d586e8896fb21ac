/*
 * Writes a DataProvisioning as a DataProvisioning element that has no attributes of its own. Its
 * parameters follow as direct child elements.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl.provisioning;

import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioning;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class DataProvisioningSerializer extends AbstractSerializer<DataProvisioning> {

    public static class Factory implements SerializerFactory<DataProvisioning> {

        @Override
        public DataProvisioningSerializer createSerializer() {
            return new DataProvisioningSerializer();
        }
    }

    public DataProvisioningSerializer() {
        super("DataProvisioning");
    }

    @Override
    protected void serializeElements(DataProvisioning value, Output output, SerializerContext context)
            throws SerializationException {
        super.serializeElements(value, output, context);

        // Unlike DataProvisioningDefSerializer, which calls serializeIterable with a wrapper name,
        // this places each parameter straight under the DataProvisioning element.
        serializeChildrenIterable(value.getParameters(), output, context);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
