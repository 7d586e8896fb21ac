/*
 * Writes a Numbering as a "Numbering" element in the dom namespace. It adds the numbering style as
 * a "Style" child after the content-element elements, and NumberingDeserializer reads that child
 * back.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.Numbering;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class NumberingSerializer extends ContentElementSerializer<Numbering> {

  public static class Factory implements AbstractSerializer.SerializerFactory<Numbering> {
    public NumberingSerializer createSerializer() {
      return new NumberingSerializer();
    }
  }

  public NumberingSerializer() {
    super("Numbering");
  }

  @Override
  protected void serializeElements(Numbering value, Output output, SerializerContext ctx) throws SerializationException {
    super.serializeElements(value, output, ctx);
    // A style of type NumberingStyle is what the deserializer's "Style" processor expects.
    serializeElement("Style", value.getStyle(), output, ctx);
  }

  @Override
  protected String getNamespace() {
    return "urn:dorrevia:mtext:tonic:dom";
  }

}
