/*
 * Writes an InlineSignature as an "InlineSignature" element in the dom namespace, on top of the
 * shared inline-field output. The reasonOptional attribute and the Reasons list are written only
 * when they differ from their empty or default form, and InlineSignatureDeserializer reads these
 * names back.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.InlineSignature;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;


public class InlineSignatureSerializer extends AbstractInlineFieldSerializer<InlineSignature> {

  public static class Factory implements AbstractSerializer.SerializerFactory<InlineSignature> {
    public InlineSignatureSerializer createSerializer() {
      return new InlineSignatureSerializer();
    }
  }

  public InlineSignatureSerializer() {
    super("InlineSignature");
  }

  @Override
  protected void serializeAttributes(InlineSignature value, Output output, SerializerContext ctx) throws SerializationException {
    super.serializeAttributes(value, output, ctx);
    // The attribute is left out when the flag is true, so a written attribute always carries
    // false.
    if (!value.isReasonOptional()) {
      serializeAttribute("reasonOptional", new BooleanConverter(), value.isReasonOptional(), output);
    }
  }

  @Override
  protected void serializeElements(InlineSignature value, Output output, SerializerContext ctx) throws SerializationException {
    super.serializeElements(value, output, ctx);
    serializeElement("Style", value.getStyle(), output, ctx);
    if (value.hasReasons()) {
      // Produces a "Reasons" wrapper with one "Reason" element per entry. The hasReasons check
      // leaves out an empty wrapper.
      serializeList("Reasons", "Reason", null, value.getReasons(), output, ctx);
    }
    // Children come after the style and reasons, so they follow those elements in the output.
    serializeChildrenIterable(value.getChildren(), output, ctx);
  }

  @Override
  protected String getNamespace() {
    return "urn:dorrevia:mtext:tonic:dom";
  }
}
