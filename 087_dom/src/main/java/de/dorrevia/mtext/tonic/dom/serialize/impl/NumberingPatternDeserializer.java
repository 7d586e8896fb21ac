/*
 * Rebuilds a NumberingPattern from an element named "Localizable", not "NumberingPattern". It
 * collects its pieces as named props: translations from the "translation" attributes and the
 * default value from the element text. createDeserializedObject then combines "Value" and
 * "Translations" into a Localizable and wraps it in a NumberingPattern.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.data.serialize.impl.LocalizableConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingPattern;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class NumberingPatternDeserializer extends AbstractPropDeserializer<NumberingPattern> {

  public static class Factory implements AbstractDeserializer.DeserializerFactory<NumberingPattern> {
    public NumberingPatternDeserializer createDeserializer() {
      return new NumberingPatternDeserializer();
    }
  }

  public NumberingPatternDeserializer() {
    super("Localizable");
  }

  @Override
  protected void deserializeAttributes(Input input, DeserializerContext ctx) throws SerializationException {
    // The superclass attributes are not read. When the converter returns null, the Translations
    // prop is never set.
    Localizable localizable = new LocalizableConverter(false).deconvert("translation", input);
    if (localizable != null) {
      setProp("Translations", localizable.getTranslations());
    }
  }

  @Override
  protected void deserializeElementText(Input input, DeserializerContext ctx) throws SerializationException {
    // The whole element text becomes the untranslated value of the pattern.
    setProp("Value", input.getElementText());
  }

  @Override
  protected NumberingPattern createDeserializedObject() {
    // Reads both props back under the same names used by the setters above, so renaming one side
    // breaks the pairing.
    Localizable localized = new Localizable((String) getProp("Value"), (Iterable) getProp("Translations"));
    return new NumberingPattern(localized);
  }

}
