/*
 * Rebuilds a Localizable from an element whose text is the value and whose
 * "translation-<language>" attributes are its translations. Both are collected as props before the
 * object is created, mirroring what LocalizableSerializer writes.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl;

import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class LocalizableDeserializer extends AbstractPropDeserializer<Localizable> {

  public static class Factory implements AbstractDeserializer.DeserializerFactory<Localizable> {

    @Override
    public LocalizableDeserializer createDeserializer() {
      return new LocalizableDeserializer();
    }

  }

  public LocalizableDeserializer() {
    super("Localizable");
  }

  @Override
  protected void deserializeAttributes(Input input, DeserializerContext context)
      throws SerializationException {
    // Value handling is off because the value comes from the element text, not from an attribute.
    Localizable deconverted = new LocalizableConverter(false).deconvert("translation", input);
    if (deconverted != null) {
      setProp("Translations", deconverted.getTranslations());
    }
  }

  @Override
  protected void deserializeElementText(Input input, DeserializerContext context)
      throws SerializationException {
    setProp("Value", input.getElementText());
  }

  @Override
  protected Localizable createDeserializedObject() {
    // Either prop is null if its part was missing from the element.
    return new Localizable((String) getProp("Value"), (Iterable) getProp("Translations"));
  }

}
