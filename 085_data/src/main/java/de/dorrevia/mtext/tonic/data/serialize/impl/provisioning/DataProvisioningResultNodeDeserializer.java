/*
 * Rebuilds a DataProvisioningResultNode from a serialized element. While attributes are read, name
 * and value are stored as props. Each nested DataProvisioningResultNode element is deserialized as
 * a child and appended to the Children prop. createDeserializedObject then reads only those props,
 * so the attributes and child elements must have been processed before it is called.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl.provisioning;

import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioningResultNode;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class DataProvisioningResultNodeDeserializer extends AbstractPropDeserializer<DataProvisioningResultNode> {
  public DataProvisioningResultNodeDeserializer() {
    super("DataProvisioningResultNode");
  }

  @Override
  protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
    super.deserializeAttributes(input, context);
    setProp("Name", input.getAttributeValue("name"));
    setProp("Value", input.getAttributeValue("value"));
  }


  @Override
  protected void initChildElementProcessors() {
    super.initChildElementProcessors();

    registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<DataProvisioningResultNode>(
        "DataProvisioningResultNode", DataProvisioningResultNode.class) {
      @Override
      public void processDeserializedChild(DataProvisioningResultNode child) throws SerializationException {
        // addProp rather than setProp lets repeated child elements collect under the single
        // Children key, which createDeserializedObject later casts to an Iterable.
        DataProvisioningResultNodeDeserializer.this.addProp("Children", child);
      }
    });
  }

  @Override
  protected DataProvisioningResultNode createDeserializedObject() {
    // The casts rely on the prop keys and types set above, with Name and Value being whatever
    // getAttributeValue returned.
    return new DataProvisioningResultNode(
        (String) getProp("Name"),
        (String) getProp("Value"),
        (Iterable<DataProvisioningResultNode>) getProp("Children")
    );
  }

  /**
   * Each call returns a fresh deserializer, so prop state from one element is never shared with
   * another instance.
   */
  public static class Factory implements AbstractDeserializer.DeserializerFactory<DataProvisioningResultNode> {
    public DataProvisioningResultNodeDeserializer createDeserializer() {
      return new DataProvisioningResultNodeDeserializer();
    }
  }
}
