/*
 * Writes a ParPartSelector. The inherited serializers handle its attributes, and this subclass
 * adds the selector's children as nested elements under the dom namespace URN.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part.selector;

import de.dorrevia.mtext.tonic.dom.part.selector.ParPartSelector;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class ParPartSelectorSerializer extends PartSelectorSerializer<ParPartSelector> {
  /**
   * Each call produces a new serializer.
   */
  public static class Factory implements AbstractSerializer.SerializerFactory<ParPartSelector> {
    public ParPartSelectorSerializer createSerializer() {
      return new ParPartSelectorSerializer();
    }
  }

  /**
   * Has to match the name ParPartSelectorDeserializer uses, so the element is recognised on
   * reading.
   */
  public ParPartSelectorSerializer() {
    // Need to pass serialized class name to super-class constructor
    super("ParPartSelector");
  }

  /**
   * The super-class elements go out first, followed by the selector children, so the children
   * never precede inherited content.
   */
  @Override
  protected void serializeElements(ParPartSelector value, Output output, SerializerContext context)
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
