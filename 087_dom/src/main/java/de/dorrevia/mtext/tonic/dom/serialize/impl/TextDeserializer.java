/*
 * Reads a "Text" element into a Text through a Text.Builder bound to the parent, which must be a
 * SpanItemParent. The element's character content is the only value taken from the input. It is
 * copied to the builder after the base class has handled the element text.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.SpanItemParent;
import de.dorrevia.mtext.tonic.dom.Text;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Deserializer for texts.
 * 
 */
public class TextDeserializer extends AbstractBuilderDeserializer<Text, Text.Builder>
{

  @SuppressWarnings("javadoc")
  public static class Factory implements AbstractDeserializer.DeserializerFactory<Text>
  {
    @Override
    public TextDeserializer createDeserializer()
    {
      return new TextDeserializer();
    }
  }

  /**
   * Constructor.
   */
  public TextDeserializer()
  {
    super("Text");
  }

  @Override
  protected void deserializeElementText(Input input, DeserializerContext context) throws SerializationException
  {
    super.deserializeElementText(input, context);

    // The string from getElementText is passed to the builder as is; this method does no trimming
    // or conversion.
    mBuilder.setText(input.getElementText());
  }

  @Override
  protected Text.Builder createBuilder(Object parent)
  {
    // The cast throws ClassCastException when the parent is not a SpanItemParent;
    // checkParentObject tests the same type.
    return Text.builder((SpanItemParent) parent);
  }

  protected Class<?> getParentObjectClass()
  {
    return SpanItemParent.class;
  }

  protected boolean checkParentObject(Object parent)
  {
    return parent instanceof SpanItemParent;
  }
}
