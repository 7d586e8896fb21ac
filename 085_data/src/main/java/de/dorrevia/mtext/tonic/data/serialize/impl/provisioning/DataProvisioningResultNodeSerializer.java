/*
 * Writes a DataProvisioningResultNode as an element in the tonic dom namespace. Name and value
 * become attributes, and the node's children are written as nested elements, mirroring what
 * DataProvisioningResultNodeDeserializer reads back.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl.provisioning;

import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioningResultNode;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class DataProvisioningResultNodeSerializer extends AbstractSerializer<DataProvisioningResultNode> {
  public DataProvisioningResultNodeSerializer() {
    super("DataProvisioningResultNode");
  }

  protected void serializeAttributes(DataProvisioningResultNode value, Output output, SerializerContext context)
      throws SerializationException {
    super.serializeAttributes(value, output, context);

    // These attribute names must match the ones the deserializer reads ("name", "value");
    // otherwise a round trip drops them.
    serializeAttribute("name", value.getName(), output);
    serializeAttribute("value", value.getValue(), output);
  }

  protected void serializeElements(DataProvisioningResultNode value, Output output, SerializerContext context)
      throws SerializationException {
    super.serializeElements(value, output, context);

    // Children are written after whatever elements the base class emits, one nested element per
    // entry of the iterable.
    serializeChildrenIterable(value.getChildren(), output, context);
  }

  protected String getNamespace() {
    return "urn:dorrevia:mtext:tonic:dom";
  }

  public static class Factory implements SerializerFactory<DataProvisioningResultNode> {
    public DataProvisioningResultNodeSerializer createSerializer() {
      return new DataProvisioningResultNodeSerializer();
    }
  }
}
