/*
 * Shared reading step for UI modification deserializers that fill a builder rather than props:
 * after the inherited attributes are read, it copies the raw visibleIf and name attribute strings
 * into mBuilder. Subclasses supply the builder type B and add their own attributes to the same
 * builder.
 */
package de.dorrevia.mtext.tonic.serialize.impl.ui.common;

import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.ui.common.AbstractUIModification;

public abstract class AbstractUIModificationDeserializer<T extends AbstractUIModification, B extends AbstractUIModification.Builder<T>>
    extends AbstractBuilderDeserializer<T, B> {

  protected AbstractUIModificationDeserializer(String serializedClassName) {
    super(serializedClassName);
  }

  @Override
  protected void deserializeAttributes(Input input, DeserializerContext context)
      throws SerializationException {
    super.deserializeAttributes(input, context);

    mBuilder.setVisibleIf(input.getAttributeValue("visibleIf"));
    mBuilder.setName(input.getAttributeValue("name"));
  }
}
