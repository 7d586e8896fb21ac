/*
 * Serializes a ColorConstant under the type name ColorConstant in a fixed namespace, pairing with
 * ColorConstantDeserializer.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes.constants;

import de.dorrevia.mtext.tonic.dom.serialize.impl.style.AbstractConstantSerializer;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.ColorConstant;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;

public class ColorConstantSerializer extends AbstractConstantSerializer<ColorConstant> {

  public ColorConstantSerializer() {
    // Must stay equal to the name ColorConstantDeserializer uses.
    super("ColorConstant");
  }

  public static class Factory implements AbstractSerializer.SerializerFactory<ColorConstant> {
    public ColorConstantSerializer createSerializer() {
      // Builds a separate serializer for each caller.
      return new ColorConstantSerializer();
    }
  }

  @Override
  protected String getNamespace() {
    // The same URN is returned by each constant serializer in this package.
    return "urn:dorrevia:mtext:tonic:dom";
  }

}
