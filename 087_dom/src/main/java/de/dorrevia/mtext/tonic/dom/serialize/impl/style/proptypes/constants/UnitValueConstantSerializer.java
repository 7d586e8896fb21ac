/*
 * Serializes a UnitValueConstant under the type name UnitValueConstant in a fixed namespace,
 * pairing with UnitValueConstantDeserializer.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes.constants;

import de.dorrevia.mtext.tonic.dom.serialize.impl.style.AbstractConstantSerializer;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.UnitValueConstant;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;

public class UnitValueConstantSerializer extends AbstractConstantSerializer<UnitValueConstant> {

  public UnitValueConstantSerializer() {
    // Keep this equal to the name UnitValueConstantDeserializer uses.
    super("UnitValueConstant");
  }

  public static class Factory implements AbstractSerializer.SerializerFactory<UnitValueConstant> {
    public UnitValueConstantSerializer createSerializer() {
      // Builds a separate serializer for each caller.
      return new UnitValueConstantSerializer();
    }
  }

  @Override
  protected String getNamespace() {
    // This URN is shared by all constant serializers in this package.
    return "urn:dorrevia:mtext:tonic:dom";
  }

}
