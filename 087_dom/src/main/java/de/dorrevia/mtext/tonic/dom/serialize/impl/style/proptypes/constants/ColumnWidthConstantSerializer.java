/*
 * Serializes a ColumnWidthConstant under the type name ColumnWidthConstant in a fixed namespace,
 * pairing with ColumnWidthConstantDeserializer.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes.constants;

import de.dorrevia.mtext.tonic.dom.serialize.impl.style.AbstractConstantSerializer;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.ColumnWidthConstant;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;

public class ColumnWidthConstantSerializer extends AbstractConstantSerializer<ColumnWidthConstant> {

  public ColumnWidthConstantSerializer() {
    // Keep this equal to the name ColumnWidthConstantDeserializer uses.
    super("ColumnWidthConstant");
  }

  public static class Factory implements AbstractSerializer.SerializerFactory<ColumnWidthConstant> {
    public ColumnWidthConstantSerializer createSerializer() {
      // Returns a new serializer per call, so callers never share one.
      return new ColumnWidthConstantSerializer();
    }
  }

  @Override
  protected String getNamespace() {
    // This URN is identical across all constant serializers here, so they write into one
    // namespace.
    return "urn:dorrevia:mtext:tonic:dom";
  }

}
