/*
 * Writes a BooleanValueFormat as a "BooleanValueFormat" element. The superclass adds the Script
 * child, and this class writes the texts for true and false as the "true-value" and "false-value"
 * attributes. These are the names BooleanValueFormatDeserializer reads back.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl.format;

import de.dorrevia.mtext.tonic.data.format.BooleanValueFormat;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class BooleanValueFormatSerializer extends AbstractValueFormatSerializer<BooleanValueFormat> {
  public static class Factory implements SerializerFactory<BooleanValueFormat> {
    @Override
    public BooleanValueFormatSerializer createSerializer() {
      return new BooleanValueFormatSerializer();
    }
  }

  public BooleanValueFormatSerializer() {
    super("BooleanValueFormat");
  }

  @Override
  protected void serializeAttributes(BooleanValueFormat valueFormat, Output output,
      SerializerContext context) throws SerializationException {
    super.serializeAttributes(valueFormat, output, context);

    // The attributes are written as plain strings without a converter, which matches the
    // deserializer storing them as raw strings.
    serializeAttribute("true-value", valueFormat.getTrueValue(), output);
    serializeAttribute("false-value", valueFormat.getFalseValue(), output);
  }

  @Override
  protected String getNamespace() {
    return "urn:dorrevia:mtext:tonic:dom";
  }
}
