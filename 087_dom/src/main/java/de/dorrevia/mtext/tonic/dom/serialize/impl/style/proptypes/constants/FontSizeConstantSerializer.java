/*
 * Serializes a FontSizeConstant under the type name FontSizeConstant in a fixed namespace, pairing
 * with FontSizeConstantDeserializer.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes.constants;

import de.dorrevia.mtext.tonic.dom.serialize.impl.style.AbstractConstantSerializer;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.FontSizeConstant;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;

public class FontSizeConstantSerializer extends AbstractConstantSerializer<FontSizeConstant> {

  public FontSizeConstantSerializer() {
    // Keep this equal to the name FontSizeConstantDeserializer uses.
    super("FontSizeConstant");
  }

  public static class Factory implements AbstractSerializer.SerializerFactory<FontSizeConstant> {
    public FontSizeConstantSerializer createSerializer() {
      // Every call yields a separate serializer instance.
      return new FontSizeConstantSerializer();
    }
  }

  @Override
  protected String getNamespace() {
    // This is the same URN that the other constant serializers here return.
    return "urn:dorrevia:mtext:tonic:dom";
  }

}
