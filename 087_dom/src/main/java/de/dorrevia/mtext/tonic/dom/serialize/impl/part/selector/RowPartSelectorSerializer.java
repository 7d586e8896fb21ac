/*
 * Writes a RowPartSelector. Its attributes come from the inherited serializers, and this subclass
 * adds the selector's children as nested elements under the dom namespace URN.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part.selector;

import de.dorrevia.mtext.tonic.dom.part.selector.RowPartSelector;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class RowPartSelectorSerializer extends PartSelectorSerializer<RowPartSelector> {
  /**
   * Returns a new serializer per call.
   */
  public static class Factory implements AbstractSerializer.SerializerFactory<RowPartSelector> {
    public RowPartSelectorSerializer createSerializer() {
      return new RowPartSelectorSerializer();
    }
  }

  /**
   * Has to match the name in RowPartSelectorDeserializer so written selectors are read back as
   * RowPartSelector.
   */
  public RowPartSelectorSerializer() {
    // Need to pass serialized class name to super-class constructor
    super("RowPartSelector");
  }

  /**
   * Inherited elements are written before the children, so the children always come last in the
   * output.
   */
  @Override
  protected void serializeElements(RowPartSelector value, Output output, SerializerContext context)
      throws SerializationException {
    // Serialize elements of super-class
    super.serializeElements(value, output, context);

    // Serialize all selector children as elements
    serializeChildrenIterable(value.getChildren(), output, context);
  }

  @Override
  protected String getNamespace() {
    return "urn:dorrevia:mtext:tonic:dom";
  }
}
