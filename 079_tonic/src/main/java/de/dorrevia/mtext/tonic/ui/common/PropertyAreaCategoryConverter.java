/*
 * Serialises a PropertyAreaCategory to and from its constant name.
 */
package de.dorrevia.mtext.tonic.ui.common;

import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class PropertyAreaCategoryConverter implements Converter<PropertyAreaCategory> {

  @Override
  public String convert(final PropertyAreaCategory value) throws SerializationException {
    // Writes the constant name, so INLINE_FIELD becomes "INLINE_FIELD".
    return value.name();
  }

  @Override
  public PropertyAreaCategory deconvert(final String convertedValue) throws SerializationException {
    // valueOf needs the exact name. An unknown name throws IllegalArgumentException and null
    // throws NullPointerException, not SerializationException.
    return PropertyAreaCategory.valueOf(convertedValue);
  }

}
