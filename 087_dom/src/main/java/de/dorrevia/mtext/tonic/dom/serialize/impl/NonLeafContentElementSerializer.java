/*
 * Base serializer for content elements with children. After the content-element elements it writes
 * the element's language as a "Language" child, in the dom namespace.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.NonLeafContentElement;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;


public abstract class NonLeafContentElementSerializer<T extends NonLeafContentElement> extends ContentElementSerializer<T> {

  protected NonLeafContentElementSerializer(String serializedClassName) {
    super(serializedClassName);
  }

  @Override
  protected void serializeElements(T value, Output output, SerializerContext ctx) throws SerializationException {
    super.serializeElements(value, output, ctx);
    // Runs after the superclass elements, so in subclasses that call super first the language
    // comes before their own style and children.
    serializeElement("Language", value.getLanguage(), output, ctx);
  }

  @Override
  protected String getNamespace() {
    return "urn:dorrevia:mtext:tonic:dom";
  }

}
