/*
 * Reads a DataProvisioning element whose Parameter children sit directly inside it, with no
 * wrapper element. Each child is read as a DataProvisioningParam and appended to the Parameters
 * list property. createDeserializedObject builds the DataProvisioning from that list alone.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl.provisioning;

import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioning;
import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioningParam;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class DataProvisioningDeserializer extends AbstractPropDeserializer<DataProvisioning> {

    public static class Factory implements DeserializerFactory<DataProvisioning> {

        @Override
        public DataProvisioningDeserializer createDeserializer() {
            return new DataProvisioningDeserializer();
        }
    }

    public DataProvisioningDeserializer() {
        super("DataProvisioning");
    }

    @Override
    protected void initChildElementProcessors() {
        super.initChildElementProcessors();
        registerChildElementProcessor(new ChildElementProcessor<DataProvisioningParam>("Parameter",
                DataProvisioningParam.class) {

            @Override
            public void processDeserializedChild(final DataProvisioningParam child) throws SerializationException {
                // addProp appends, so each Parameter child adds one entry; two children give a
                // list of two in reading order.
                addProp("Parameters", child);
            }
        });
    }

    @Override
    protected DataProvisioning createDeserializedObject() {
        return new DataProvisioning((Iterable<DataProvisioningParam>) getProp("Parameters"));
    }
}
