/*
 * Converts java.sql.Timestamp values to and from text using Timestamp.toString and
 * Timestamp.valueOf. A null value converts to null in both directions.
 */
package de.dorrevia.mtext.tonic.resource.serialize.impl;

import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.sql.Timestamp;

/**
 * A Converter for timestamps.
 * 
 */
public class TimestampConverter implements Converter<Timestamp> {
  @Override
  public String convert(
      final Timestamp value) throws SerializationException 
  {
    if (value != null) {
      return value.toString();
    }
    return null;
  }
  
  @Override
  public Timestamp deconvert(
      final String convertedValue) throws SerializationException 
  {
    // An empty string is treated like null. Without this check, Timestamp.valueOf would throw
    // IllegalArgumentException, because it only accepts text of the form yyyy-mm-dd
    // hh:mm:ss[.f...].
    if ((convertedValue != null) && (!convertedValue.isEmpty())) {
      return Timestamp.valueOf(convertedValue);
    }
    return null;
  }
}
