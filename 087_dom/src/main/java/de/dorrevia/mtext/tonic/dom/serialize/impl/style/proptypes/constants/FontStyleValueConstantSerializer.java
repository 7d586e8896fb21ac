/*
 * Serializes a FontStyleValueConstant under the type name FontStyleValueConstant in a fixed
 * namespace, pairing with FontStyleValueConstantDeserializer.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes.constants;

import de.dorrevia.mtext.tonic.dom.serialize.impl.style.AbstractConstantSerializer;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.FontStyleValueConstant;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;

public class FontStyleValueConstantSerializer extends AbstractConstantSerializer<FontStyleValueConstant> {

  public FontStyleValueConstantSerializer() {
    // Must stay equal to the name FontStyleValueConstantDeserializer uses.
    super("FontStyleValueConstant");
  }

  public static class Factory implements AbstractSerializer.SerializerFactory<FontStyleValueConstant> {
    public FontStyleValueConstantSerializer createSerializer() {
      // Returns a new serializer on every call, so callers never share one.
      return new FontStyleValueConstantSerializer();
    }
  }

  @Override
  protected String getNamespace() {
    // Every constant serializer in this package returns this URN, so they all share one namespace.
    return "urn:dorrevia:mtext:tonic:dom";
  }

}
