/*
 * Writes a PropertyGroup: the container serializer handles the common attributes and elements, and
 * this class only appends the group's children under the tonic ui namespace.
 */
package de.dorrevia.mtext.tonic.serialize.impl.ui.common;

import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;
import de.dorrevia.mtext.tonic.ui.common.PropertyGroup;

/**
 * Serializes a {@link PropertyGroup}.
 */
public class PropertyGroupSerializer extends UIElementContainerSerializer<PropertyGroup> {
  @SuppressWarnings("UnusedDeclaration")
  public static class Factory implements SerializerFactory<PropertyGroup> {
    public PropertyGroupSerializer createSerializer() {
      return new PropertyGroupSerializer();
    }
  }

  public PropertyGroupSerializer() {
    super("PropertyGroup");
  }

  @Override
  protected void serializeElements(PropertyGroup propertyGroup, Output output, SerializerContext context) throws
          SerializationException {
    super.serializeElements(propertyGroup, output, context);

    // No attributes are added beyond the base ones. When these children are read back,
    // PropertyGroupDeserializer collects them from Toolbars elements into its Children prop.
    serializeChildrenIterable(propertyGroup.getChildren(), output, context);
  }

  @Override
  protected String getNamespace() {
    return "urn:dorrevia:mtext:tonic:ui";
  }
}
