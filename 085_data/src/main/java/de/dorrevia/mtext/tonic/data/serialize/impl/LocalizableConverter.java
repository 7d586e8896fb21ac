/*
 * Maps a Localizable to and from attributes: the value under the given attribute name, and each
 * translation under that name plus "-" and the language. A flag set at construction decides
 * whether the plain value attribute is written and read, so it can be turned off when the value
 * travels elsewhere.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.data.Translation;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.MultiConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.ArrayList;

/**
 * Converter for {@link Localizable} instances.
 *
 */
public class LocalizableConverter implements MultiConverter<Localizable> {

  /**
   * When false, the value attribute is neither written nor read, and deconvert starts from an
   * empty string.
   */
  private final boolean mHandleValue;

  public LocalizableConverter() {
    this(true);
  }

  public LocalizableConverter(boolean handleValue) {
    mHandleValue = handleValue;
  }

  @Override
  public void convert(String attribute, Localizable value, Output output)
      throws SerializationException {
    if (value != null) {
      if (mHandleValue) {
        output.writeAttribute(attribute, value.getValue());
      }
      if (value.hasTranslations()) {
        for (Translation t : value.getTranslations()) {
          // For example, attribute "label" with a translation whose language string is "de" is
          // written as "label-de".
          String lngName = t.getLanguage().toString(true, true);
          output.writeAttribute(attribute + "-" + lngName, t.getValue());
        }
      }
    }
  }

  @Override
  public Localizable deconvert(String attribute, Input input) throws SerializationException {
    String original;
    if (mHandleValue) {
      original = input.getAttributeValue(attribute);
    } else {
      original = "";
    }
    // Only with value handling on can a missing attribute give null. With it off, a Localizable is
    // always returned.
    if (mHandleValue && original == null) {
      // no value for localizable available - simply return null
      return null;
    } else {
      ArrayList<Translation> translations = null;
      String prefix = attribute + "-";
      for (int i = 0; i < input.getAttributeCount(); i++) {
        String attr = input.getAttributeName(i);
        // Every attribute with this prefix counts, and its suffix is parsed as a language. The
        // list stays null when no such attribute has a value.
        if (attr.startsWith(prefix)) {
          String lng = attr.substring(prefix.length());
          String value = input.getAttributeValue(i);
          if (value != null) {
            if (translations == null) {
              translations = new ArrayList<Translation>();
            }
            translations.add(new Translation(Language.fromString(lng), value));
          }
        }
      }
      return new Localizable(original, translations);
    }
  }

}
