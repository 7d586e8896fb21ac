/*
 * Writes a SectionPartSelector. The inherited serializers handle its attributes, and this subclass
 * adds the selector's children as nested elements under the dom namespace URN.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part.selector;

import de.dorrevia.mtext.tonic.dom.part.selector.SectionPartSelector;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class SectionPartSelectorSerializer extends PartSelectorSerializer<SectionPartSelector> {
  /**
   * Yields a new serializer each time.
   */
  public static class Factory implements AbstractSerializer.SerializerFactory<SectionPartSelector> {
    public SectionPartSelectorSerializer createSerializer() {
      return new SectionPartSelectorSerializer();
    }
  }

  /**
   * Must equal the name SectionPartSelectorDeserializer registers, or the written element would
   * not be matched on reading.
   */
  public SectionPartSelectorSerializer() {
    // Need to pass serialized class name to super-class constructor
    super("SectionPartSelector");
  }

  /**
   * Super-class elements first, then the selector children, so the children always follow the
   * inherited content.
   */
  @Override
  protected void serializeElements(SectionPartSelector value, Output output, SerializerContext context)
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
