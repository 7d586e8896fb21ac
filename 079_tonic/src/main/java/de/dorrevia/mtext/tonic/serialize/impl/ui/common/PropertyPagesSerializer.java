/*
 * Writes a PropertyPages. After the container serializer's attributes, it writes visible only when
 * needed; after the base elements, it writes each child. Everything goes under the tonic ui
 * namespace.
 */
package de.dorrevia.mtext.tonic.serialize.impl.ui.common;

import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;
import de.dorrevia.mtext.tonic.ui.common.PropertyPages;

/**
 * Serializes a {@link de.dorrevia.mtext.tonic.ui.common.PropertyPages}.
 */
public class PropertyPagesSerializer extends UIElementContainerSerializer<PropertyPages> {
  @SuppressWarnings("UnusedDeclaration")
  public static class Factory implements SerializerFactory<PropertyPages> {
    public PropertyPagesSerializer createSerializer() {
      return new PropertyPagesSerializer();
    }
  }

  public PropertyPagesSerializer() {
    super("PropertyPages");
  }

  @Override
  protected void serializeAttributes(PropertyPages propertyPages, Output output, SerializerContext context) throws
          SerializationException {
    super.serializeAttributes(propertyPages, output, context);

    // The check compares references with Boolean.TRUE. When getVisible returns TRUE the attribute
    // is skipped, while FALSE and null both pass the check and are handed to the converter.
    if (propertyPages.getVisible() != Boolean.TRUE) {
      // serialize only if not true, as true is the assumed value when the attribute is missing
      serializeAttribute("visible", (Converter) new BooleanConverter(), propertyPages.getVisible(), output);
    }
  }

  @Override
  protected void serializeElements(PropertyPages propertyPages, Output output, SerializerContext context) throws
          SerializationException {
    super.serializeElements(propertyPages, output, context);

    // When these children are read back, PropertyPagesDeserializer accepts only PropertyArea
    // elements among them.
    serializeChildrenIterable(propertyPages.getChildren(), output, context);
  }

  @Override
  protected String getNamespace() {
    return "urn:dorrevia:mtext:tonic:ui";
  }
}
