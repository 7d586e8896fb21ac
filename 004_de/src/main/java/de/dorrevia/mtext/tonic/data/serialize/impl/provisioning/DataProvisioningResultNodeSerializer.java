/*
 * Writes a DataProvisioningResultNode as a DataProvisioningResultNode element with name and value
 * attributes, followed by its child nodes. Because the children are written inside the node's
 * element, a whole result tree comes out as nested elements.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl.provisioning;

import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioningResultNode;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class DataProvisioningResultNodeSerializer extends AbstractSerializer<DataProvisioningResultNode> {

    public static class Factory implements SerializerFactory<DataProvisioningResultNode> {

        @Override
        public DataProvisioningResultNodeSerializer createSerializer() {
            return new DataProvisioningResultNodeSerializer();
        }
    }

    public DataProvisioningResultNodeSerializer() {
        super("DataProvisioningResultNode");
    }

    @Override
    protected void serializeAttributes(DataProvisioningResultNode value, Output output, SerializerContext context)
            throws SerializationException {
        super.serializeAttributes(value, output, context);

        serializeAttribute("name", value.getName(), output);
        // The value is written as an attribute, just like name.
        serializeAttribute("value", value.getValue(), output);
    }

    @Override
    protected void serializeElements(DataProvisioningResultNode value, Output output, SerializerContext context)
            throws SerializationException {
        super.serializeElements(value, output, context);

        // The children go in without a wrapper element. Each one is written in turn by
        // serializeChildrenIterable, so nesting depth follows the depth of the result tree.
        serializeChildrenIterable(value.getChildren(), output, context);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
