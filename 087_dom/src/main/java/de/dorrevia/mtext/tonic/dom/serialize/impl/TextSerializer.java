/*
 * Writes a Text as a "Text" element in the dom namespace, with the text value as its content. The
 * raw string is not written directly: it goes through the serializer context first, and only the
 * string the context returns reaches the output.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.Text;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Serializer for texts
 * 
 */

public class TextSerializer extends AbstractSerializer<Text>
{

  @SuppressWarnings("javadoc")
  public static class Factory implements AbstractSerializer.SerializerFactory<Text>
  {
    @Override
    public TextSerializer createSerializer()
    {
      return new TextSerializer();
    }
  }

  /**
   * Constructor.
   */
  public TextSerializer()
  {
    super("Text");
  }

  @Override
  protected void serializeElementText(Text value, Output output, SerializerContext context)
      throws SerializationException
  {
    super.serializeElementText(value, output, context);

    // The context receives the Text node as well as its string. Its result is written after
    // whatever the base class writes for the element text.
    serializeText(context.getSerializedText(value, value.getText()), output);
  }

  protected String getNamespace()
  {
    return "urn:dorrevia:mtext:tonic:dom";
  }
}
