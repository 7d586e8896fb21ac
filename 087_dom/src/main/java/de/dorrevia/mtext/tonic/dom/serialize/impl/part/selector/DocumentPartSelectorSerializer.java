/*
 * Writes a DocumentPartSelector. Its attributes come from the inherited serializers, and this
 * subclass adds the selector's children as nested elements. Everything is written under the dom
 * namespace URN.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part.selector;

import de.dorrevia.mtext.tonic.dom.part.selector.DocumentPartSelector;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class DocumentPartSelectorSerializer extends PartSelectorSerializer<DocumentPartSelector> {
  /**
   * Each call yields a new serializer instance.
   */
  public static class Factory implements AbstractSerializer.SerializerFactory<DocumentPartSelector> {
    public DocumentPartSelectorSerializer createSerializer() {
      return new DocumentPartSelectorSerializer();
    }
  }

  /**
   * Must equal the name DocumentPartSelectorDeserializer registers, so that written output is read
   * back as the same type.
   */
  public DocumentPartSelectorSerializer() {
    // Need to pass serialized class name to super-class constructor
    super("DocumentPartSelector");
  }

  /**
   * Inherited elements are emitted first, then the children from getChildren(), so the children
   * always follow the super-class content.
   */
  @Override
  protected void serializeElements(DocumentPartSelector value, Output output, SerializerContext context)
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
