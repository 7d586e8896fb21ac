/*
 * Writes a DataProvisioningParam as a Parameter element with two plain attributes, name and value,
 * and no child elements. It uses the same tonic dom namespace as the other provisioning
 * serializers.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl.provisioning;

import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioningParam;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class DataProvisioningParamSerializer extends AbstractSerializer<DataProvisioningParam> {

    public static class Factory implements SerializerFactory<DataProvisioningParam> {

        @Override
        public DataProvisioningParamSerializer createSerializer() {
            return new DataProvisioningParamSerializer();
        }
    }

    public DataProvisioningParamSerializer() {
        // This is the same element name that DataProvisioningParamDefSerializer uses, so the two
        // parameter types differ only in their content, not in their tag.
        super("Parameter");
    }

    @Override
    protected void serializeAttributes(DataProvisioningParam value, Output output, SerializerContext context)
            throws SerializationException {
        super.serializeAttributes(value, output, context);

        serializeAttribute("name", value.getName(), output);
        serializeAttribute("value", value.getValue(), output);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
