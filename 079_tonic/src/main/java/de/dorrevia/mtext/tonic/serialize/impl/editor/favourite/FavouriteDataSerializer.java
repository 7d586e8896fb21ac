/*
 * Writes a FavouriteData as a FavouriteData element whose SerializedDom and RootType values become
 * child elements, the names FavouriteDataDeserializer looks for. The base elements are written
 * first, then the two strings in a fixed order.
 */
package de.dorrevia.mtext.tonic.serialize.impl.editor.favourite;

import de.dorrevia.mtext.tonic.editor.favourite.FavouriteData;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class FavouriteDataSerializer extends AbstractSerializer<FavouriteData> {
  public static class Factory implements AbstractSerializer.SerializerFactory<FavouriteData> {

    @Override
    public FavouriteDataSerializer createSerializer() {
      return new FavouriteDataSerializer();
    }
  }

  public FavouriteDataSerializer() {
    super("FavouriteData");
  }

  protected void serializeElements(FavouriteData value, Output output, SerializerContext context)
      throws SerializationException {

    super.serializeElements(value, output, context);
    serializeElement("SerializedDom", value.getSerializedDom(), output, context);
    serializeElement("RootType", value.getRootType(), output, context);
  }
}
