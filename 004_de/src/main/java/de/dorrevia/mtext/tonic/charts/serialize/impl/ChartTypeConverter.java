/*
 * Maps ChartType constants to and from text using the lowercased constant name, so a constant
 * named FOO becomes "foo". Reading accepts any letter case, and an unknown name raises a
 * SerializationException.
 */
package de.dorrevia.mtext.tonic.charts.serialize.impl;

import de.dorrevia.mtext.tonic.charts.ChartType;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.Locale;

/**
 * Converter for {@link ChartType}.
 */
public class ChartTypeConverter implements Converter<ChartType> {

  /**
   * Creates the object.
   */
  public ChartTypeConverter() {
    super();
  }

  /** {@inheritDoc} */
  @Override
  public String convert(ChartType value) throws SerializationException {
    return value == null ? null : value.name().toLowerCase(Locale.ROOT);
  }

  /** {@inheritDoc} */
  @Override
  public ChartType deconvert(String convertedValue) throws SerializationException {
    // Null and empty text both give null instead of an error.
    if ((convertedValue == null) || convertedValue.isEmpty()) {
      return null;
    }

    try {
      // Uppercasing first makes the lookup case-insensitive, so "Foo", "foo" and "FOO" all match
      // FOO.
      return ChartType.valueOf(convertedValue.toUpperCase(Locale.ROOT));
    } catch (IllegalArgumentException e) {
      // The IllegalArgumentException from valueOf is replaced by a SerializationException that
      // quotes the rejected text but does not keep the original cause.
      throw new SerializationException("Invalid ChartType value '" + convertedValue + "'");
    }
  }
}
