/*
 * Reads the attributes that all data row types share. The parent's attributes are read first, then
 * the localizable "name" attribute is converted and stored as the "Name" property for subclasses
 * to build on.
 */
package de.dorrevia.mtext.tonic.charts.serialize.impl;

import de.dorrevia.mtext.tonic.charts.AbstractDataRow;
import de.dorrevia.mtext.tonic.data.serialize.impl.LocalizableConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Abstract deserializer for the {@link AbstractDataRow}.
 */
public abstract class AbstractDataRowDeserializer<T extends AbstractDataRow> extends AbstractPropDeserializer<T> {

  /**
   * Creates the object.
   */
  protected AbstractDataRowDeserializer(String serializedClassName) {
    super(serializedClassName);
  }

  /** {@inheritDoc} */
  @Override
  protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
    super.deserializeAttributes(input, context);
    // The value is kept under the key "Name", so any code that later reads the row's name through
    // getProp must use exactly that key.
    setProp("Name", new LocalizableConverter().deconvert("name", input));
  }

}
