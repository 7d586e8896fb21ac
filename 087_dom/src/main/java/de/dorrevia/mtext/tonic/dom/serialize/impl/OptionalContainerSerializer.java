/*
 * Writes an OptionalContainer as an "OptionalContainer" element in the dom namespace. It adds a
 * groupId attribute, then the style and the children after the non-leaf elements such as
 * "Language". OptionalContainerDeserializer reads these names back.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.OptionalContainer;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;


public class OptionalContainerSerializer extends NonLeafContentElementSerializer<OptionalContainer> {

  public static class Factory implements AbstractSerializer.SerializerFactory<OptionalContainer> {
    public OptionalContainerSerializer createSerializer() {
      return new OptionalContainerSerializer();
    }
  }

  public OptionalContainerSerializer() {
    super("OptionalContainer");
  }

  @Override
  protected void serializeAttributes(OptionalContainer value, Output output, SerializerContext ctx) throws SerializationException {
    super.serializeAttributes(value, output, ctx);
    // The group id is written with the plain string overload and read back unconverted.
    serializeAttribute("groupId", value.getGroupId(), output);
  }

  @Override
  protected void serializeElements(OptionalContainer value, Output output, SerializerContext ctx) throws SerializationException {
    super.serializeElements(value, output, ctx);
    // The style comes before the children, and the child element names must match the processors
    // registered in the deserializer.
    serializeElement("Style", value.getStyle(), output, ctx);
    serializeChildrenIterable(value.getChildren(), output, ctx);
  }

  @Override
  protected String getNamespace() {
    return "urn:dorrevia:mtext:tonic:dom";
  }

}
