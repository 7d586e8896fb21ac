/*
 * Serializes a CharHeightConstant under the type name CharHeightConstant in a fixed namespace,
 * pairing with CharHeightConstantDeserializer.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes.constants;

import de.dorrevia.mtext.tonic.dom.serialize.impl.style.AbstractConstantSerializer;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.CharHeightConstant;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;

public class CharHeightConstantSerializer extends AbstractConstantSerializer<CharHeightConstant> {

  public CharHeightConstantSerializer() {
    // Must stay equal to the name CharHeightConstantDeserializer uses.
    super("CharHeightConstant");
  }

  public static class Factory implements AbstractSerializer.SerializerFactory<CharHeightConstant> {
    public CharHeightConstantSerializer createSerializer() {
      // Every call yields a separate serializer instance.
      return new CharHeightConstantSerializer();
    }
  }

  @Override
  protected String getNamespace() {
    // This is the same URN that the other constant serializers here return.
    return "urn:dorrevia:mtext:tonic:dom";
  }

}
