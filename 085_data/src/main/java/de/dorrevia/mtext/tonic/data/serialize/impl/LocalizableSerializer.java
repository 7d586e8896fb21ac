/*
 * Writes a Localizable as an element in the dom namespace. Its text is the value and its
 * "translation-<language>" attributes hold the translations, the layout LocalizableDeserializer
 * reads back.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl;

import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class LocalizableSerializer extends AbstractSerializer<Localizable> {

  public static class Factory implements SerializerFactory<Localizable> {

    @Override
    public LocalizableSerializer createSerializer() {
      return new LocalizableSerializer();
    }

  }

  public LocalizableSerializer() {
    super("Localizable");
  }

  @Override
  protected void serializeAttributes(Localizable value, Output output, SerializerContext context)
      throws SerializationException {
    super.serializeAttributes(value, output, context);
    // The converter runs without value handling, so the value is not repeated as an attribute.
    new LocalizableConverter(false).convert("translation", value, output);
  }

  @Override
  protected void serializeElementText(Localizable value, Output output, SerializerContext context)
      throws SerializationException {
    output.writeCharacters(value.getValue());
  }

  @Override
  protected String getNamespace() {
    return "urn:dorrevia:mtext:tonic:dom";
  }

}
