/*
 * Writes a Comment directly on AbstractSerializer rather than on the content-element bases. Its
 * type and priority go out as attributes through dedicated converters. Its text is written as a
 * Value element in CDATA form, so markup characters in the comment need no escaping.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.Comment;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;
import de.dorrevia.mtext.tonic.serialize.annotations.ContentType;

/**
 * Serializer class for {@link Comment}
 *
 */
public class CommentSerializer extends AbstractSerializer<Comment> {

  /**
   * Factory for creating a {@link CommentSerializer}
   *
   */
  static public class Factory implements SerializerFactory<Comment> {

    @Override
    public CommentSerializer createSerializer() {
      return new CommentSerializer();
    }
  }

  /**
   * Constructs a CommentSerializer
   */
  public CommentSerializer() {
    super("Comment");
  }

  @Override
  protected void serializeAttributes(Comment value,
                                     Output output,
                                     SerializerContext context)
      throws SerializationException {
    super.serializeAttributes(value, output, context);

    // The enum-like type and priority values are turned into attribute text by their own
    // converters, and nothing here formats them directly.
    serializeAttribute("type", new CommentTypeConverter(), value.getType(), output);
    serializeAttribute("priority",
        new CommentPriorityConverter(),
        value.getPriority(),
        output);
  }

  @Override
  protected void serializeElements(Comment value, Output output, SerializerContext context)
      throws SerializationException {
    super.serializeElements(value, output, context);

    // ContentType.CDATA makes the value go out as character data instead of escaped text.
    serializeElement("Value", value.getValue(), output, context, ContentType.CDATA);
  }

  @Override
  protected String getNamespace() {
    return "urn:dorrevia:mtext:tonic:dom";
  }

}
