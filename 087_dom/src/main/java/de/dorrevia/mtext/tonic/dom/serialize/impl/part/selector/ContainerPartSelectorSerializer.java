/*
 * Writes a ContainerPartSelector. The inherited serializers emit its selectorDefault, constraint,
 * title and optional attributes. This subclass then adds the selector's children as nested
 * elements under the dom namespace URN.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part.selector;

import de.dorrevia.mtext.tonic.dom.part.selector.ContainerPartSelector;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class ContainerPartSelectorSerializer extends PartSelectorSerializer<ContainerPartSelector> {
  /**
   * Returns a new serializer on each call.
   */
  public static class Factory implements AbstractSerializer.SerializerFactory<ContainerPartSelector> {
    public ContainerPartSelectorSerializer createSerializer() {
      return new ContainerPartSelectorSerializer();
    }
  }

  /**
   * The name must equal the one ContainerPartSelectorDeserializer uses, or written selectors would
   * not be recognised when read back.
   */
  public ContainerPartSelectorSerializer() {
    // Need to pass serialized class name to super-class constructor
    super("ContainerPartSelector");
  }

  /**
   * The super-class elements are written before the children, so inherited content always comes
   * ahead of the selector children in the output.
   */
  @Override
  protected void serializeElements(ContainerPartSelector value, Output output, SerializerContext context)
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
