/*
 * Writes a PropertyArea on top of the shared container serializer: the base class writes its
 * common attributes and elements first, then this class adds a category attribute and the area's
 * children, all under the tonic ui namespace.
 */
package de.dorrevia.mtext.tonic.serialize.impl.ui.common;

import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;
import de.dorrevia.mtext.tonic.ui.common.PropertyArea;
import de.dorrevia.mtext.tonic.ui.common.PropertyAreaCategoryConverter;

/**
 * Serializes a {@link PropertyArea}.
 */
public class PropertyAreaSerializer extends UIElementContainerSerializer<PropertyArea> {
  @SuppressWarnings("UnusedDeclaration")
  public static class Factory implements SerializerFactory<PropertyArea> {
    public PropertyAreaSerializer createSerializer() {
      return new PropertyAreaSerializer();
    }
  }

  public PropertyAreaSerializer() {
    super("PropertyArea");
  }

  @Override
  protected void serializeAttributes(PropertyArea propertyArea, Output output, SerializerContext context) throws
          SerializationException {
    super.serializeAttributes(propertyArea, output, context);

    // The category value is turned into attribute text by PropertyAreaCategoryConverter, and it is
    // written after the super call, so the inherited attributes are handled first.
    serializeAttribute("category", new PropertyAreaCategoryConverter(), propertyArea.getCategory(), output);
  }

  @Override
  protected void serializeElements(PropertyArea propertyArea, Output output, SerializerContext context) throws
          SerializationException {
    super.serializeElements(propertyArea, output, context);

    // The children are emitted only after the base class has written its own elements.
    serializeChildrenIterable(propertyArea.getChildren(), output, context);
  }

  @Override
  protected String getNamespace() {
    return "urn:dorrevia:mtext:tonic:ui";
  }
}
