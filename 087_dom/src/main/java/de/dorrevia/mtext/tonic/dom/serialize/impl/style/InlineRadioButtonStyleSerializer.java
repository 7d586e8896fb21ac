/*
 * Writes an InlineRadioButtonStyle as an element of that name in the dom namespace. The base style
 * serializer first writes the shared elements, then the variants are written under a Variants
 * wrapper, followed by the child element styles.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.InlineRadioButtonStyle;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class InlineRadioButtonStyleSerializer extends AbstractStyleSerializer<InlineRadioButtonStyle> {
  public static class Factory implements AbstractSerializer.SerializerFactory<InlineRadioButtonStyle> {
    @Override
    public InlineRadioButtonStyleSerializer createSerializer() {
      return new InlineRadioButtonStyleSerializer();
    }
  }

  public InlineRadioButtonStyleSerializer() {
    super("InlineRadioButtonStyle");
  }

  @Override
  protected void serializeElements(InlineRadioButtonStyle value, Output output,
                                   SerializerContext context) throws SerializationException {
    super.serializeElements(value, output, context);

    serializeIterable("Variants", value.getVariants(), output, context);
    // Child element styles are written after the variants, without a wrapper of their own, using
    // the serializer chosen for each style's type.
    serializeChildrenIterable(value.getChildElementsStyles(), output, context);
  }

  @Override
  protected String getNamespace() {
    return "urn:dorrevia:mtext:tonic:dom";
  }
}
