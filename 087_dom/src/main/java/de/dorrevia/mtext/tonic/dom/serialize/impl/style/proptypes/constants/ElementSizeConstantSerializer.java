/*
 * Serializes an ElementSizeConstant under the type name ElementSizeConstant in a fixed namespace,
 * pairing with ElementSizeConstantDeserializer.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes.constants;

import de.dorrevia.mtext.tonic.dom.serialize.impl.style.AbstractConstantSerializer;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.ElementSizeConstant;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;

public class ElementSizeConstantSerializer extends AbstractConstantSerializer<ElementSizeConstant> {

  public ElementSizeConstantSerializer() {
    // Must stay equal to the name ElementSizeConstantDeserializer uses.
    super("ElementSizeConstant");
  }

  public static class Factory implements AbstractSerializer.SerializerFactory<ElementSizeConstant> {
    public ElementSizeConstantSerializer createSerializer() {
      // Each call builds its own serializer, so none is shared.
      return new ElementSizeConstantSerializer();
    }
  }

  @Override
  protected String getNamespace() {
    // Each constant serializer in this package returns this same URN.
    return "urn:dorrevia:mtext:tonic:dom";
  }

}
