/*
 * Reads a Parameter element holding a plain name and value, both taken as raw attribute strings
 * with no converter, and builds a DataProvisioningParam from them. It is the reading side of
 * DataProvisioningParamSerializer.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl.provisioning;

import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioningParam;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class DataProvisioningParamDeserializer extends AbstractPropDeserializer<DataProvisioningParam> {

    public static class Factory implements DeserializerFactory<DataProvisioningParam> {

        @Override
        public DataProvisioningParamDeserializer createDeserializer() {
            return new DataProvisioningParamDeserializer();
        }
    }

    public DataProvisioningParamDeserializer() {
        super("Parameter");
    }

    @Override
    protected void deserializeAttributes(final Input input, final DeserializerContext context) throws
            SerializationException {
        super.deserializeAttributes(input, context);

        setProp("Name", input.getAttributeValue("name"));
        // The value is kept as text; no type conversion happens on read, so any typing is left to
        // the code that uses the parameter.
        setProp("Value", input.getAttributeValue("value"));
    }

    @Override
    protected DataProvisioningParam createDeserializedObject() {
        return new DataProvisioningParam((String) getProp("Name"), (String) getProp("Value"));
    }
}
