/*
 * Serialises an EditorAreaCategory to and from its constant name.
 */
package de.dorrevia.mtext.tonic.ui.common;

import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class EditorAreaCategoryConverter implements Converter<EditorAreaCategory> {

  @Override
  public String convert(final EditorAreaCategory value) throws SerializationException {
    // Writes the constant name, so THUMBS becomes "THUMBS".
    return value.name();
  }

  @Override
  public EditorAreaCategory deconvert(final String convertedValue) throws SerializationException {
    // valueOf needs the exact, case-sensitive name. An unknown name throws
    // IllegalArgumentException and null throws NullPointerException, not SerializationException.
    return EditorAreaCategory.valueOf(convertedValue);
  }

}
