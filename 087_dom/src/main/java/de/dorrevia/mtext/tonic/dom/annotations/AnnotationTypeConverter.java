/*
 * Serializes AnnotationType as its lower-case name and parses it back case-insensitively. null
 * maps to null, and an unknown name raises SerializationException.
 */
package de.dorrevia.mtext.tonic.dom.annotations;

import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class AnnotationTypeConverter implements Converter<AnnotationType> {

  @Override
  public String convert(AnnotationType value) throws SerializationException {
    return value.toString().toLowerCase();
  }

  @Override
  public AnnotationType deconvert(String convertedValue) throws SerializationException {
    try {
      return convertedValue == null ? null : AnnotationType.valueOf(convertedValue.toUpperCase());
    } catch (IllegalArgumentException e) {
      throw new SerializationException("Invalid annotation type: " + convertedValue);
    }
  }
}
