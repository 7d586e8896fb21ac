/*
 * Reads a FavouriteData element by collecting its SerializedDom and RootType child elements as
 * strings into named props, then builds the object from them. The Factory returns a new
 * deserializer on each call. createDeserializedObject reads the props back under the same key
 * strings the child processors wrote, so the keys in both places must stay identical.
 */
package de.dorrevia.mtext.tonic.serialize.impl.editor.favourite;

import de.dorrevia.mtext.tonic.editor.favourite.FavouriteData;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class FavouriteDataDeserializer extends AbstractPropDeserializer<FavouriteData> {
  public static class Factory implements AbstractDeserializer.DeserializerFactory<FavouriteData> {
    @Override
    public FavouriteDataDeserializer createDeserializer() {
      return new FavouriteDataDeserializer();
    }
  }

  public FavouriteDataDeserializer() {
    super("FavouriteData");
  }

  @Override
  protected void initChildElementProcessors() {
    // Calls the base registration first so any processors it adds are kept before the two string
    // children are added.
    super.initChildElementProcessors();

    registerChildElementProcessor(
        new ChildElementProcessor<String>("SerializedDom", String.class) {
          public void processDeserializedChild(String child) throws SerializationException {
            setProp("SerializedDom", child);
          }
        });

    registerChildElementProcessor(
        new ChildElementProcessor<String>("RootType", String.class) {
          public void processDeserializedChild(String child) throws SerializationException {
            setProp("RootType", child);
          }
        });
  }

  @Override
  protected FavouriteData createDeserializedObject() {
    return new FavouriteData((String) getProp("SerializedDom"), (String) getProp("RootType"));
  }
}
