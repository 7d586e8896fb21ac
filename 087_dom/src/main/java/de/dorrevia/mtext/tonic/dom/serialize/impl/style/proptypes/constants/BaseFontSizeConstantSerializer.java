/*
 * Serializes a BaseFontSizeConstant under the type name BaseFontSizeConstant in a fixed namespace,
 * pairing with BaseFontSizeConstantDeserializer.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes.constants;

import de.dorrevia.mtext.tonic.dom.serialize.impl.style.AbstractConstantSerializer;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.BaseFontSizeConstant;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;

public class BaseFontSizeConstantSerializer extends AbstractConstantSerializer<BaseFontSizeConstant> {

  public BaseFontSizeConstantSerializer() {
    // Keep this equal to the name BaseFontSizeConstantDeserializer uses.
    super("BaseFontSizeConstant");
  }

  public static class Factory implements AbstractSerializer.SerializerFactory<BaseFontSizeConstant> {
    public BaseFontSizeConstantSerializer createSerializer() {
      // Returns a new serializer on every call, so callers never share one.
      return new BaseFontSizeConstantSerializer();
    }
  }

  @Override
  protected String getNamespace() {
    // Every constant serializer in this package returns this same URN, so they all write into one
    // namespace.
    return "urn:dorrevia:mtext:tonic:dom";
  }

}
