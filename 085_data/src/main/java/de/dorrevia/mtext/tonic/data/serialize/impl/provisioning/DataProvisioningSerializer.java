/*
 * Writes a DataProvisioning as an element in the tonic dom namespace. Its only content of its own
 * is its parameters, each written as a child element after the base class's elements. It adds no
 * attributes.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl.provisioning;

import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioning;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class DataProvisioningSerializer extends AbstractSerializer<DataProvisioning> {
  public DataProvisioningSerializer() {
    super("DataProvisioning");
  }

  protected void serializeElements(DataProvisioning value, Output output, SerializerContext context)
      throws SerializationException {
    super.serializeElements(value, output, context);

    serializeChildrenIterable(value.getParameters(), output, context);
  }

  protected String getNamespace() {
    return "urn:dorrevia:mtext:tonic:dom";
  }

  public static class Factory implements SerializerFactory<DataProvisioning> {
    public DataProvisioningSerializer createSerializer() {
      // A new serializer is returned on every call.
      return new DataProvisioningSerializer();
    }
  }
}
