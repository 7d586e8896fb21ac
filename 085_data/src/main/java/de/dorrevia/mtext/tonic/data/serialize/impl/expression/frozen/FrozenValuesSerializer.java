/*
 * Writes a FrozenValues collection as a "FrozenValues" element in the tonic DOM namespace. Each
 * entry returned by getValues is written as a child element through serializeChildrenIterable.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl.expression.frozen;

import de.dorrevia.mtext.tonic.data.expression.frozen.FrozenValues;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class FrozenValuesSerializer extends AbstractSerializer<FrozenValues> {
  public static class Factory implements SerializerFactory<FrozenValues> {
    @Override
    public FrozenValuesSerializer createSerializer() {
      return new FrozenValuesSerializer();
    }
  }

  public FrozenValuesSerializer() {
    super("FrozenValues");
  }

  @Override
  protected void serializeElements(FrozenValues frozenValues, Output output,
      SerializerContext context) throws SerializationException {
    super.serializeElements(frozenValues, output, context);

    // This runs after the superclass call, so any elements that call writes come before the
    // values. An empty collection gives an element with no value children.
    serializeChildrenIterable(frozenValues.getValues(), output, context);
  }

  protected String getNamespace() {
    return "urn:dorrevia:mtext:tonic:dom";
  }
}
